/*
 * Immutable record of an ENTER, EXIT or POS event for a RealUser, stamped with the current
 * millisecond time when create is called; CSVCounterDataSaver writes that stamp.
 */
package com.prisaro.api.peoplecounter;

class UserDefaultEvent {
     
    private final UserDefaultEventType type;
    private final RealUser user;
    private final long timestamp;

    public static UserDefaultEvent create(UserDefaultEventType t, RealUser user){
        return new UserDefaultEvent(t,user);
    }
    private UserDefaultEvent(UserDefaultEventType t, RealUser user) {
        this.type = t;
        this.user = user;
        this.timestamp = System.currentTimeMillis();
    }

    public UserDefaultEventType getType() {
        return type;
    }

    public RealUser getUser() {
        return user;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    
}
