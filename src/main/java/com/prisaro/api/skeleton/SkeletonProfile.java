/*
 * Maps each tracking profile to a fixed integer code and back again, where fromNative checks every
 * constant in turn and throws NoSuchElementException for an unknown code.
 */
package com.prisaro.api.skeleton;

import java.util.NoSuchElementException;

/**
 * SkeletonProfile
 * List of points to be tracked
 */
public enum SkeletonProfile {

    NONE(1),
    ALL(2),
    UPPER_BODY(3),
    LOWER_BODY(4),
    HEAD_HANDS(5);

    private final int val;

    private SkeletonProfile(int val) {
        this.val = val;
    }

    public int toNative() {
        return val;
    }

    /**
     * For example, 3 gives UPPER_BODY, while 0 or 6 throws.
     */
    public static SkeletonProfile fromNative(int value) {
        for (SkeletonProfile type : SkeletonProfile.values()) {
            if (type.val == value) {
                return type;
            }
        }
        throw new NoSuchElementException();
    }
}
