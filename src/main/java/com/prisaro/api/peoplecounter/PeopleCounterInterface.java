package com.prisaro.api.peoplecounter;

import com.prisaro.api.skeleton.User;

import java.util.Collection;

/**
 * Implementations expect init before the first update and dispose after the last one.
 */
public interface PeopleCounterInterface {
    
    /**
     * Calls the dispose method on containing data saver
     */
    void dispose();
    
    /**
     * Calls the init method on containing data saver
     */
    void init();
    
    /**
     * Main function, goes through user collection and gathers data
     * @param users 
     */
    void update(Collection<User> users);
}
