package com.prisaro.api.skeleton;

/**
 * UserListener
 * UserListener listeneres to changes of users
 * 
 */
public interface UserListener {

    /**
     * Called when a new user is detected
     * @param u new user
     */
    public void onNewUser(final User u);

    /**
     * Called to inform about a user being removed (went out of scene, disconnected)
     * @param u lost user
     */
    public void onLostUser(final User u);

    /**
     * Called when a user has been calibrated and its skeleton is tracked
     * @param u
     */
    public void onUserCalibrated(final User u);
}
