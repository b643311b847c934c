/*
 * Wraps a tracked User with its own sequential id, a start time and the CounterDataSaver that
 * receives its events. Construction logs ENTER, savePosition logs POS, logEvent logs a named
 * event, and dispose records the end time and logs EXIT. PeopleCounter sets and clears the updated
 * flag on each update to find users that were not seen.
 */
package com.prisaro.api.peoplecounter;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.skeleton.User;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 *  Extends a User object with counting data; it is not a skeleton.
 *
 *
 */
public class RealUser {

    /**
     * Shared by all instances. getNewUser increments it before use, so ids start at 1 and
     * getCounter returns the last id issued.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private static final Logger log = Logger.getLogger(RealUser.class.getSimpleName());

    private final int id;
    private final long startTime;
    private long endTime;
    private final CounterDataSaver cds;
    private boolean updated;
    private final User user;

    private RealUser(int id, User user, CounterDataSaver cds) {
        this.id = id;
        this.startTime = System.currentTimeMillis();
        this.user = user;
        log.info("Created a RealUser: " + id);
        this.cds = cds;
        // Runs last, after cds is set, because the ENTER event is sent to cds.
        userEntered();
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public static RealUser getNewUser(User user, CounterDataSaver cds) {
        return new RealUser(counter.incrementAndGet(), user, cds);
    }

    public static int getCounter() {
        return counter.get();
    }

    public int getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    //Logs a position event
    public void savePosition(Vector3D v) {
        UserDefaultEvent e = UserDefaultEvent.create(UserDefaultEventType.POS, this);
        cds.logDefaultEvent(e);
    }

    /**
     * Accurate only if endTime was set
     *
     * @return
     */
    public long aliveFor() {

        long end;
        // An endTime of 0 means dispose has not run yet, so the current time is used instead.
        if (endTime != 0) {
            end = this.endTime;
        } else {
            end = System.currentTimeMillis();
        }

        return end - this.startTime;
    }

    /**
     * Returns Id of the underlying User
     *
     * @return
     */
    public int getOpenniId() {
        return user.getId();
    }

    public void dispose() {
        // Set before the EXIT event is logged, so the saver's aliveFor call gets a fixed duration.
        // The log below divides by 1000 and truncates, so 3500 ms shows as 3s.
        endTime = System.currentTimeMillis();
        UserDefaultEvent e = UserDefaultEvent.create(UserDefaultEventType.EXIT, this);
        cds.logDefaultEvent(e);
        log.info("Disposed a RealUser: " + id + " after " + (aliveFor() / 1000) + "s");
    }

    public void logEvent(String name) {
        UserEvent e = UserEvent.create(name, this);
        cds.logUserEvent(e);
    }

    private void userEntered() {
        UserDefaultEvent e = UserDefaultEvent.create(UserDefaultEventType.ENTER, this);
        cds.logDefaultEvent(e);
    }

    /**
     * Returns clone of the Position vector.
     *
     * @return world coordinates
     */
    public Vector3D getPosition() {
        return user.getCoM().clone();
    }

    public User getUser() {
        return user;
    }
}
