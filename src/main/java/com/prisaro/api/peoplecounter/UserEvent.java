/*
 * Immutable named event for a RealUser, created by RealUser.logEvent and stamped with the current
 * millisecond time when it is created.
 */
package com.prisaro.api.peoplecounter;

public class UserEvent {

    private final String name;
    private final RealUser user;
    private final long timestamp;

    public static UserEvent create(String name, RealUser user) {
        return new UserEvent(name, user);
    }

    private UserEvent(String name, RealUser user) {
        this.name = name;
        this.user = user;
        this.timestamp = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public RealUser getUser() {
        return user;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
