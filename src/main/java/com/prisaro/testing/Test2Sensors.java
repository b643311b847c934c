/*
 * Opens two depth sensors, each chosen by its device identifier. It then waits for a new frame on
 * each in turn and prints the centre depth pixel of both, without end.
 */
package com.prisaro.testing;

import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Test2Sensors {

    public static void main(String[] args) {

        try {
            TrackingSensor ts1 = TrackingSensor.getBuilder().enableDepth().useDevice("a00364913416107a").buildMultiple();
            TrackingSensor ts2 = TrackingSensor.getBuilder().enableDepth().useDevice("a00367a19548105a").buildMultiple();

            ts1.startTracking();
            ts2.startTracking();

            // The loop has no exit, so only a SensorException ends the program, through the catch
            // below.
            while (true) {

                ts1.updateWait();
                ts2.updateWait();
                int[] px1 = ts1.getDepthMap();
                int[] px2 = ts2.getDepthMap();
                
                // For a 640 by 480 map, 240 * 640 + 320 = 153920 is the centre pixel.
                System.out.println("Sensor1: " + px1[(480 / 2) * 640 + 640 / 2]);
                System.out.println("Sensor2: " + px2[(480 / 2) * 640 + 640 / 2]);
            }
        } catch (SensorException ex) {
            Logger.getLogger(Test2Sensors.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
