/*
 * Holds one person's id, centre of mass, last-update time and an optional Skeleton, with every
 * method synchronized on the instance. The skeleton exists only between createSkeleton and
 * deleteSkeleton, and the hasSkeleton flag tracks whether it is set.
 */
package com.prisaro.api.skeleton;

import com.prisaro.api.math.Vector3D;

/**
 * User
 *
 */
public class User {

    private final int id;
    private Skeleton skel;
    private long lastUpdated;
    private boolean hasSkeleton = false;
    /**
     * getCoM returns this same object, so callers see later updateCoM changes.
     */
    private Vector3D com;   //center of mass

    public User(int id) {
        this.id = id;
        com = new Vector3D(0, 0, 0);
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized Skeleton getSkeleton() {
        return skel;
    }

    /**
     * Updates the center of mass
     * @param x
     * @param y
     * @param z 
     */
    public synchronized void updateCoM(float x, float y, float z) {
        com.setVector(x, y, z);
    }

    public synchronized Vector3D getCoM() {
        return com;
    }

    /**
     * 
     * @return time of last update
     */
    public synchronized long getLastUpdate() {
        return lastUpdated;
    }

    public synchronized void setLastUpdate(long time) {
        lastUpdated = time;
    }

    public synchronized boolean hasSkeleton() {
        return hasSkeleton;
    }

    /**
     * Artificially creates a skeleton of the user
     */
    protected synchronized void createSkeleton() {
        // Replaces any earlier skeleton with a fresh one whose joints start at the origin.
        skel = new Skeleton();
        hasSkeleton = true;
    }

    @Override
    public synchronized User clone() {
        User u = new User(getId());
        // Coordinates pass through float because updateCoM takes floats, so the copy may lose
        // double precision.
        u.updateCoM((float) com.getX(), (float) com.getY(), (float) com.getZ());
        u.setLastUpdate(lastUpdated);
        if (hasSkeleton) {
            u.hasSkeleton = true;
            u.skel = skel.clone();
        }
        return u;
    }

    protected synchronized void deleteSkeleton() {
        skel = null;
        hasSkeleton = false;
    }

    @Override
    public synchronized String toString() {
        return "User{" + "id=" + id + ", hasSkeleton=" + hasSkeleton + ", com=" + com + '}';
    }
}
