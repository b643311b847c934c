/*
 * Maps each skeleton joint to the number OpenNI uses for it. toNative gives that number, and
 * fromNative turns a number back into a joint by a linear search.
 */
package com.prisaro.api.skeleton;

import java.util.NoSuchElementException;

/**
 * Joint
 * Skeleton joints as OpenNI numbers them
 */
public enum Joint {

    /**
     * The numbers run from 1 to 24 without gaps. They must stay unique because fromNative returns
     * the first match.
     */
    HEAD(1),
    NECK(2),
    TORSO(3),
    WAIST(4),
    LEFT_COLLAR(5),
    LEFT_SHOULDER(6),
    LEFT_ELBOW(7),
    LEFT_WRIST(8),
    LEFT_HAND(9),
    LEFT_FINGER_TIP(10),
    RIGHT_COLLAR(11),
    RIGHT_SHOULDER(12),
    RIGHT_ELBOW(13),
    RIGHT_WRIST(14),
    RIGHT_HAND(15),
    RIGHT_FINGER_TIP(16),
    LEFT_HIP(17),
    LEFT_KNEE(18),
    LEFT_ANKLE(19),
    LEFT_FOOT(20),
    RIGHT_HIP(21),
    RIGHT_KNEE(22),
    RIGHT_ANKLE(23),
    RIGHT_FOOT(24);

    private final int val;

    private Joint(int val) {
        this.val = val;
    }

    public int toNative() {
        return val;
    }

    /**
     * A number with no joint, such as 0 or 25, throws NoSuchElementException instead of returning
     * null.
     */
    public static Joint fromNative(int value) {
        for (Joint type : Joint.values()) {
            if (type.val == value) {
                return type;
            }
        }
        throw new NoSuchElementException();
    }
}
