/*
 * Builds a depth-only sensor and prints the centre pixel of the depth image after every new frame,
 * without end.
 */
package com.prisaro.testing;

import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestSensor {

    public static void main(String[] args) {

        try {
            TrackingSensor ts = TrackingSensor.getBuilder().enableDepth().build();
            ts.startTracking();
            while (true) {
                ts.updateWait();
                int[] px = ts.getDepthImage();
                // 240 * 640 + 320 = 153920 is the middle pixel of a 640 by 480 image.
                System.out.println("" + px[(480 / 2) * 640 + 640 / 2]);
            }
        } catch (SensorException ex) {
            Logger.getLogger(TestSensor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
