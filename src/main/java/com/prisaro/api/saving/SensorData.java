/*
 * Holds one snapshot of a sensor poll for the save queue: hands and users copied from their arrays
 * or trackers, and a timestamp. Each non-null array passed in is copied into a new array of new
 * Hand objects or cloned User objects. The timestamp is set when data is copied or by the
 * no-argument constructor. If every input is null, hands and users stay null and the timestamp
 * stays 0.
 */
package com.prisaro.api.saving;

import com.prisaro.api.hands.Hand;
import com.prisaro.api.hands.HandTracking;
import com.prisaro.api.sensor.TrackingSensor;
import com.prisaro.api.skeleton.User;
import com.prisaro.api.skeleton.UserTracking;

/**
 * A simple class used in the {@link SynchroList} . It contains the information
 * of a poll from the sensor.
 * 
 */
public class SensorData {

    private Hand[] hands;
    private User[] users;
    private long timestamp;
    
    public SensorData() {
        this.timestamp = System.currentTimeMillis();
    }

    public SensorData(TrackingSensor ts) {
        // Delegates with the sensor's trackers; either tracker may be null, and its data is then
        // left null.
        this(ts.getHandTracking(), ts.getUserTracking());
    }

    public SensorData(HandTracking ht, UserTracking ut) {
        if (ht != null) {
            Hand[] h = ht.getActiveHands();
            addData(h);
        }
        if (ut != null) {
            User[] u = ut.getAllUsers();
            addData(u);

        }
    }

    public SensorData(Hand[] h, User[] u) {
        addData(h);
        addData(u);
    }

    public SensorData(Hand[] h) {
        addData(h);
    }

    public SensorData(Hand h) {
        // Wraps the single hand so it shares the array copy path. A null hand fails with
        // NullPointerException when its id is read.
        Hand[] hh = new Hand[1];
        hh[0] = h;
        addData(hh);
    }

    public SensorData(User[] u) {
        addData(u);
    }

    public SensorData(User u) {
        User[] uu = new User[1];
        uu[0] = u;
        addData(uu);
    }

    private void addData(Hand[] h) {
        if (h != null) {
            hands = new Hand[h.length];
            for (int i = 0; i < h.length; i++) {
                // New Hand objects are built from id, position and last update, so later tracker
                // updates do not change the queued frame.
                hands[i] = new Hand(h[i].getId(), h[i].getPosition(), h[i].getLastUpdate());
            }
            // When both arrays are given, the user copy runs later and its time overwrites this
            // one.
            timestamp = System.currentTimeMillis();
        }

    }

    private void addData(User[] u) {
        if (u != null) {
            users = new User[u.length];
            for (int i = 0; i < u.length; i++) {
                users[i] = u[i].clone();
            }
            timestamp = System.currentTimeMillis();
        }
        
    }

    /**
     * Array of User objects
     */
    public User[] getUsers() {
        // Returns the stored array itself, not a copy; it is null if no user array was supplied.
        return users;
    }

    /**
     * Array of Hand objects
     */
    public Hand[] getHands() {
        return hands;
    }
    
    /**
     * @return The timestamp of the creation
     */
    public long getTimeStamp() {
        return timestamp;
    }
}
