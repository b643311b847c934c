/*
 * Plays back a recorded depth stream for a fixed 30 frames and saves each frame as a point cloud
 * in its own CSV file. For each frame, pixels whose depth exceeds 400 are converted by the sensor
 * from projective to real-world coordinates. The non-zero results are collected and handed to
 * writeToFile with the frame index, which names the output file.
 */
package com.prisaro.testing;

import com.prisaro.api.math.Coordinates3D;
import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpenNIPlayer2CSV {

    private static final Logger logger = Logger.getLogger(OpenNIPlayer2CSV.class.getName());

    public static void main(String[] args) {
        try {

            TrackingSensor ts = TrackingSensor.getBuilder()
                    .enableDepth()
                    .playFromFile("/Users/user/Downloads/Captured.oni")
                    .build();

            //start tracking
            ts.startTracking();

            int length = 30;
            // One list is reused for every frame and cleared before each one is filled. Its
            // capacity matches a full 640 by 480 frame, so it never has to grow.
            List<Coordinates3D> points = new ArrayList<>(640*480);
            for (int i = 0; i < length; i++) {

                //update all frames and wait for them to arrive
                ts.updateWait();

                //get depth map
                int[] depth = ts.getDepthMap();
                points.clear();
                for (int idx = 0; idx < depth.length; idx++) {
                    if (depth[idx] > 400) {
                        // The map is row-major with 640 columns, so index 1290 gives x = 10 and y
                        // = 2.
                        int x = idx % 640;
                        int y = idx / 640;
                        Coordinates3D c = ts.convertProjectiveToRealWorld(x, y, depth[idx]);
                        // Points that the conversion returns as zero are left out of the file.
                        if (!c.isZero()) {
                            points.add(c);
                        }
                    }
                }
                writeToFile(points, i);
                logger.log(Level.INFO, "Iteration: " + i + "/" + length);
            }

            ts.stopTracking();
            ts.dispose();
        } catch (SensorException e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    /**
     * Each call creates or overwrites the CSV named after the frame id. An IOException is only
     * printed, so main carries on with the next frame.
     */
    private static void writeToFile(List<Coordinates3D> points, int id) {
        String filepath =  "/Users/user/Downloads/csv/frame_" + id +  ".csv";
        try (FileWriter fw = new FileWriter(filepath); BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write("x,y,z");
            bw.newLine();
            for (Coordinates3D point : points) {
                bw.write(String.format("%.0f, %.0f, %.0f", point.getX(), point.getY(), point.getZ()));
                bw.newLine();
            }
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
