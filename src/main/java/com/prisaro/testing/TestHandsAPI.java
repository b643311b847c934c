/*
 * Starts hand tracking on the instance from HandTrackingSensor.getInstance and registers a
 * listener. The listener prints each hand's id when the hand is created or lost, and its position
 * on every update. Then it calls updateWait in an endless loop.
 */
package com.prisaro.testing;

import com.prisaro.api.hands.Hand;
import com.prisaro.api.hands.HandTrackingSensor;
import com.prisaro.api.hands.HandsListener;
import com.prisaro.api.sensor.SensorException;

/**
 *
 * Tests the Hands API features.
 *
 */
public class TestHandsAPI {

    public static void main(String[] args) throws SensorException {

        HandTrackingSensor ht = HandTrackingSensor.getInstance();
        ht.startTracking(HandTrackingSensor.GESTURE_WAVE, 4);
        ht.addHandsListener(new HandsListener() {

            @Override
            public void onCreateHands(Hand h) {
                System.out.println("Vytvorena ruka " + h.getId());
            }

            @Override
            public void onDestroyHands(Hand h) {
                System.out.println("Zmizela ruka " + h.getId());
            }

            @Override
            public void onUpdateHands(Hand h) {
                System.out.println("Ruka " + h.getId() + " je na pozici: " + h.getPosition().toString());
            }
        });
        // The program never leaves this loop. Because main declares SensorException, any sensor
        // failure ends it.
        while (true) {
            ht.updateWait();
        }

    }
}
