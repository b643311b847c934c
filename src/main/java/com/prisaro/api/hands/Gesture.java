package com.prisaro.api.hands;

/**
 * Gesture
 * Gestures that start hand tracking, with the names OpenNI knows them by
 */
public enum Gesture {

    WAVE("Wave");

    private final String name;

    private Gesture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
