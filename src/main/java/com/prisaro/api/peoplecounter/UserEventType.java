/*
 * Enumerates the two states ACTIVE and INACTIVE.
 */
package com.prisaro.api.peoplecounter;

public enum UserEventType {

    ACTIVE,
    INACTIVE,
}
