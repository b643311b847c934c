/*
 * Names each kind of sensor production node, keying node maps such as the recorder's.
 */
package com.prisaro.api.sensor;

public enum SensorNode {
    DEPTH,RGB,HANDS,USERS,GESTURES,RECORDER,SCENE;
}
