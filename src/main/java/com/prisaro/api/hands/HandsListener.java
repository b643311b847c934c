package com.prisaro.api.hands;

/**
 * Observer of hands that appear, move and disappear.
 */
public interface HandsListener {

    void onCreateHands(Hand h);

    void onDestroyHands(Hand h);

    void onUpdateHands(Hand h);
}
