/*
 * Tests of hand tracking, run against a sensor. The first test drives a builder-made
 * TrackingSensor limited to zero hands and the HandTrackingSensor singleton limited to four, in
 * turn, until the waving hand has moved fifteen times, then checks where the hand was and that the
 * zero-hand sensor stayed empty. The second runs TestHandsAPI with no sensor and expects a
 * SensorException to leave main. The third runs testTrackingSensor.main with standard output
 * captured, compares the printed lines, and then collects and deletes the CSV files the run left.
 */
package com.prisaro.api.hands;

import static org.junit.Assert.*;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.sensor.TrackingSensor;
import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.skeleton.UserTrackingTest;
import com.prisaro.api.skeleton.UserTrackingTest.Heard;
import com.prisaro.testing.TestHandsAPI;
import com.prisaro.testing.testTrackingSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** HandTrackingSensor, the limit of hands, and the testTrackingSensor program (hands, skeleton, saving, HandRecognizer). */
public class HandTrackingTest {

    @Test(timeout = 15000)
    public void handTrackingSensorFollowsTheWaveWhileASensorAllowedNoHandStartsNone() throws Exception {
        // A maximal count of 0 means any recognized wave should be refused, as 928 and 929 check.
        TrackingSensor ts = TrackingSensor.getBuilder().enableHands(Gesture.WAVE, 0, 0f).build();
        try {
            Heard none = new Heard();
            ts.getHandTracking().addHandsListener(none);
            ts.startTracking();
            HandTrackingSensor hs = HandTrackingSensor.getInstance();
            hs.startTracking(HandTrackingSensor.GESTURE_WAVE, 4);
            Heard h = new Heard();
            // HandTrackingSensor.addHandsListener also passes the listener to the HandTracking
            // made by startTracking, so it still hears the later events.
            hs.addHandsListener(h); // after the start, as TestHandsAPI does
            // each update takes one frame of each sensor's own scene: both are as far on
            for (int i = 0; h.moves.size() < 15; i++) {
                // Gives up after 160 rounds, so a missing hand fails here rather than at the
                // timeout.
                assertTrue("job 4: HandTrackingSensor started no hand from the wave", i < 160);
                // updateWait waits for new data, then runs the queued hand events, so the
                // listeners are called on this thread.
                hs.updateWait();
                ts.updateWait();
            }
            assertEquals("job 4: one hand from the wave", 1, h.created.size());
            double xs = 0;
            for (Vector3D p : h.moves) {
                assertEquals("job 4: at the waving hand " + p, 1940, p.getZ(), 1);
                assertTrue("job 4: at the waving hand " + p, p.getY() > 600 && p.getY() < 680 && p.getX() > 300 && p.getX() < 580);
                // Sums each move's x distance from the first move: x values 400, 450, 350 give 0 +
                // 50 + 50 = 100, which is not yet enough.
                xs += Math.abs(p.getX() - h.moves.get(0).getX());
            }
            assertTrue("job 4: the hand follows the wave", xs > 100);
            assertEquals("job 4: enableHands(WAVE, 0) started a hand", 0, none.created.size());
            assertEquals("job 4: enableHands(WAVE, 0) has a hand", 0, ts.getHandTracking().getActiveHands().length);
        } finally {
            ts.dispose();
        }
    }

    @Test(timeout = 10000)
    public void handTrackingSensorThrowsTheSensorExceptionWithNoSensor() throws Exception {
        assertTrue("job 4", UserTrackingTest.runWithNoSensor(TestHandsAPI.class).contains("in thread \"main\" " + SensorException.class.getName()));
    }

    @Test(timeout = 25000)
    public void testTrackingSensorPrintsTheHandsStatesAndExitsOnAClosingHand() throws Exception {
        File cwd = new File("").getAbsoluteFile();
        // The names present before the run, so only files the program created are collected and
        // deleted.
        List<String> had = Arrays.asList(cwd.list());
        List<File> saved = new ArrayList<>();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            testTrackingSensor.main(new String[0]);
        } finally {
            // Restored in finally so that output after this point is printed normally even if main
            // throws.
            System.setOut(out);
            // CSVDataSaver's default names: data_<ms>_hands.csv and the like, in the working directory
            for (File f : cwd.listFiles()) {
                if (f.getName().matches("data_\\d+_(hands|users|skeletons)\\.csv") && !had.contains(f.getName())) {
                    saved.add(f);
                }
            }
        }
        try {
            // \R splits on any line break, whatever the platform's separator.
            assertEquals("job 5: what the program prints",
                    Arrays.asList("new user", "User calibrated", "HAND_JUST_OPENING", "HAND_JUST_CLOSING", "Exiting"),
                    Arrays.asList(printed.toString().trim().split("\\R")));
            assertEquals("job 5: CSV files of hands, users and skeletons " + saved, 3, saved.size());
            for (File f : saved) {
                assertTrue("job 5: rows in " + f, Files.readAllLines(f.toPath()).size() > 10);
            }
        } finally {
            // Deleting in finally removes the files even when an assertion fails.
            for (File f : saved) {
                f.delete();
            }
        }
    }
}
