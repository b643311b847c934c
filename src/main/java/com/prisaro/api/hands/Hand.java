package com.prisaro.api.hands;

import com.prisaro.api.math.Vector3D;

/**
 * Hand
 * A tracked hand: its id, its position (real world, mm) and the time of its last update.
 */
public class Hand {

    private final int id;
    private final Vector3D position;
    private final Vector3D prevPosition;
    private long lastUpdate;

    public Hand(int id, Vector3D position, long lastUpdate) {
        this.id = id;
        this.position = new Vector3D(position);
        this.prevPosition = new Vector3D(position);
        this.lastUpdate = lastUpdate;
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized Vector3D getPosition() {
        return position;
    }

    /**
     * @return position of the hand before its last update
     */
    public synchronized Vector3D getPrevPosition() {
        return prevPosition;
    }

    public synchronized long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Moves the hand, the current position becomes the previous one.
     * @param x
     * @param y
     * @param z
     * @param time time of the update in ms
     */
    synchronized void update(float x, float y, float z, long time) {
        prevPosition.setVector(position);
        position.setVector(x, y, z);
        lastUpdate = time;
    }
}
