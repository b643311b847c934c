package com.prisaro.api.skeleton;

import java.lang.reflect.InvocationTargetException;

/**
 * UserFactory
 * Makes users of the class chosen with SensorBuilder.useSpecificUserClass
 */
public final class UserFactory {

    /**
     * @param userClass User or its subclass with a public (int id) constructor
     * @param id user's id as given by user tracking
     * @return new user of the given class
     */
    public static User produceUser(Class<? extends User> userClass, int id) {
        try {
            return userClass.getConstructor(int.class).newInstance(id);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalArgumentException("Cannot make a user of " + userClass.getName(), ex);
        }
    }
}
