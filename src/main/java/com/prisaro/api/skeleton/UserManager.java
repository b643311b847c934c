package com.prisaro.api.skeleton;

import java.util.Collection;
import java.util.HashMap;

/**
 * UserManager
 * UserManager keeps track of user in scene
 * 
 */
public class UserManager {

    /**
     * Keyed by user id. The map itself also serves as the lock.
     */
    private final HashMap<Integer, User> users = new HashMap<Integer, User>();

    public User getUser(int userId) {    //gets single user
        synchronized (getLock()) {
            // Null if no user has that id.
            return users.get(userId);
        }

    }

    public void addUser(User u) {
        synchronized (getLock()) {
            // A user with an id already present replaces the earlier one.
            users.put(u.getId(), u);
        }
    }

    /**
     * Removes user of given ID from the list
     * @param userid userId of removing user
     */
    public void removeUser(int userid) {
        synchronized (getLock()) {
            users.remove(userid);
        }
    }

    /**
     * Removes user from the list
     * @param u removing user
     */
    public void removeUser(User u) {
        synchronized (getLock()) {
            users.remove(u.getId());
        }
    }

    /**
     * Gets number of users
     * @return number of users
     */
    public int getNoOfUsers() {
        synchronized (getLock()) {
            return users.size();
        }
    }

    /**
     * Does nothing.
     */
    public void updateUsers() {
    }

    /**
     * Gets all users (in synch)
     * @return array of all users in UserManager
     */
    public User[] getAllUsers() {
        synchronized (getLock()) {
            // A copy. Later adds and removes do not change it.
            return users.values().toArray(new User[0]);
        }
    }

    public Collection<User> getAllUsersCollection() {
        synchronized (getLock()) {
            // A live view. The lock covers only obtaining it, so iterate while holding getLock().
            return users.values();
        }
    }

    /**
     * Serves as multithreading lock
     * @return 
     */
    public Object getLock() {
        // Synchronize on this to make several calls act as one step.
        return users;
    }
}
