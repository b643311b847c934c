package com.prisaro.testing;

import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;
import com.prisaro.api.utils.profiling.Ticker;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Plays an *.oni file and logs the depth of a single pixel
 * together with the duration of each frame.
 *
 */
public class OpenNIPlayer {

    private static final Logger logger = Logger.getLogger(OpenNIPlayer.class.getName());

    public static void main(String[] args) {
        try {

            TrackingSensor ts = TrackingSensor.getBuilder()
                    .enableDepth()
                    .playFromFile("/Users/user/Downloads/testRecord_2.oni")
                    .build();

            //start tracking
            ts.startTracking();

            // One pass per updateWait call, 3600 passes in all.
            int length = 3600;

            for (int i = 0; i < length; i++) {

                // Timing starts before updateWait, so each logged duration includes the wait for
                // the frame as well as the pixel log.
                Ticker.tic("Duration");

                //update all frames and wait for them to arrive
                ts.updateWait();

                //get depth map
                int[] depth = ts.getDepthMap();

                // display single pixel frame result
                int single = depth[153280];

                logger.log(Level.INFO, "Iteration: " + i + "/" + length + ": " + single);

                // With no flag given, toc logs the duration itself.
                Ticker.toc("Duration");
            }

            // This is skipped when a SensorException ends the loop early.
            ts.stopTracking();
            ts.dispose();
        } catch (SensorException e) {
            logger.log(Level.SEVERE, "", e);
        }
    }
}
