package com.prisaro.testing;

import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.SensorNode;
import com.prisaro.api.sensor.TrackingSensor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.CodecID;

/**
 *
 * Tests the scenario that loads tracking sensor
 * with enabled depthmap streaming and then saves the frames into
 * an *.oni file.
 *
 */
public class OpenNIRecorder {

    private static final Logger logger = Logger.getLogger(OpenNIRecorder.class.getName());

    public static void main(String[] args) {

        try {

            TrackingSensor ts = TrackingSensor.getBuilder()
                    .enableDepth()
                    .enableRecorder()
                    .build();
            // The recorder is configured after build but before startTracking.
            ts.getRecorder().setDestination("/Users/user/Downloads/testRecord_2.oni");
            // Only the depth node is recorded, the single stream enabled above.
            ts.getRecorder().addNodeToRecording(SensorNode.DEPTH, CodecID.Z16WithTables);

            //start tracking
            ts.startTracking();

            int length = 3600;

            // The loop only pumps frames; nothing is read from them here.
            for (int i = 0; i < length; i++) {

                //update all frames and wait for them to arrive
                ts.updateWait();

                logger.log(Level.INFO, "Iteration: " + i + "/" + length);
            }

            ts.stopTracking();
            ts.dispose();
        } catch (SensorException e) {
            logger.log(Level.SEVERE, "", e);
        }
    }
}
