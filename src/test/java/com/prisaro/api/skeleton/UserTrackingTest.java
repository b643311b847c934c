/*
 * Tests user tracking through TrackingSensor and through the singleton user sensors, with a
 * visitor who walks in, takes a pose, waves, holds a hand out and leaves. The long test follows
 * him from new user to lost user: skeleton calibration by pose and from a saved file, hand
 * tracking, a PeopleCounter, and CSV data saving paused and resumed, then checks the files
 * written. The other tests save a calibration to calibration.skel in the working directory for
 * SkeletonTrackingSensor to load, run programs in a child JVM that finds no sensor to see their
 * exception, and watch UserTrackingSensor report a mirrored image. Heard records listener calls,
 * and until drives updates within a limit on frames.
 */
package com.prisaro.api.skeleton;

import static com.prisaro.api.skeleton.Joint.*;
import static org.junit.Assert.*;

import com.prisaro.api.hands.Gesture;
import com.prisaro.api.hands.Hand;
import com.prisaro.api.hands.HandsListener;
import com.prisaro.api.math.Vector3D;
import com.prisaro.api.math.shapes.Block;
import com.prisaro.api.peoplecounter.CSVCounterDataSaver;
import com.prisaro.api.peoplecounter.PeopleCounter;
import com.prisaro.api.saving.CSVDataSaver;
import com.prisaro.api.saving.SynchroList;
import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;
import com.prisaro.testing.TestSkeletonAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.OpenNI.CalibrationProgressStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Users, skeletons, people counting and saving through TrackingSensor, and the singleton user sensors. */
public class UserTrackingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Given to useSpecificUserClass, so the users the sensor reports have to be instances of it.
     */
    public static class Visitor extends User {
        public Visitor(int id) {
            super(id);
        }
    }

    /** What the listeners were told, in order (told on the updating thread). */
    public static class Heard implements UserListener, HandsListener {
        /**
         * Filled by the listener calls and read by the test between updates.
         */
        public final List<User> news = new ArrayList<>(), lost = new ArrayList<>(), calibrated = new ArrayList<>();
        public final List<Hand> created = new ArrayList<>(), destroyed = new ArrayList<>();
        public final List<Vector3D> moves = new ArrayList<>();

        public void onNewUser(User u) { news.add(u); }
        public void onLostUser(User u) { lost.add(u); }
        public void onUserCalibrated(User u) { calibrated.add(u); }
        public void onCreateHands(Hand h) { created.add(h); }
        public void onDestroyHands(Hand h) { destroyed.add(h); }
        /**
         * Stores a clone, so each entry keeps the position of its own update.
         */
        public void onUpdateHands(Hand h) { moves.add(h.getPosition().clone()); }
    }

    /** Updates the sensor until the condition holds, failing after the given count of frames. */
    public static void until(TrackingSensor ts, String what, int frames, BooleanSupplier done) throws SensorException {
        // The condition is checked before each update, so one that already holds costs no frame;
        // after the given count of updates without it, the test fails.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("not within " + frames + " frames: " + what, i < frames);
            ts.updateWait();
        }
    }

    /** Pixel index of a real world point, the sensor's projection. */
    static int pixel(Vector3D p) {
        // Pinhole projection about the centre (320, 240) with a focal length of 575.81573 pixels;
        // y is negated because rows grow downward. For example (0, 0, 2000) gives 320 + 640 * 240
        // = 153920.
        return (int) (320 + 575.81573 * p.getX() / p.getZ()) + 640 * (int) (240 - 575.81573 * p.getY() / p.getZ());
    }

    private static List<String[]> rows(File f) throws Exception {
        List<String[]> l = new ArrayList<>();
        for (String s : Files.readAllLines(f.toPath())) {
            l.add(s.split(","));
        }
        // Drops the header row. split drops trailing empty fields, so "t,7,ENTER," gives three
        // columns.
        return l.subList(1, l.size());
    }

    @Test(timeout = 40000)
    public void followsAVisitorFromEntryToExit() throws Exception {
        File dir = tmp.getRoot();
        // Upper-body skeletons, hands from a wave, users of class Visitor, and snapshots saved
        // under the base "data" in the temporary folder.
        TrackingSensor ts = TrackingSensor.getBuilder().enableSkeleton(SkeletonProfile.UPPER_BODY, 0.5f)
                .enableHands(Gesture.WAVE, 1, 0.1f).useSpecificUserClass(Visitor.class)
                .enableDataSave(new CSVDataSaver(new SynchroList(1000), new File(dir, "data").getPath())).build();
        Heard h = new Heard();
        int id, handId;
        long paused, resumed;
        try {
            UserTracking ut = ts.getUserTracking();
            // Given 30, the counter writes positions to count_pos.csv about every 30 frames, as
            // checked after dispose.
            ut.usePeopleCounter(new PeopleCounter(new CSVCounterDataSaver(new File(dir, "count").getPath()), 30,
                    new Block(-3000, -2000, 0, 6000, 4000, 4000)));
            ut.addUserListener(h);
            ts.getHandTracking().addHandsListener(h);
            ts.startTracking();

            until(ts, "job 1: new user", 60, () -> !h.news.isEmpty());
            User u = h.news.get(0);
            id = u.getId();
            assertTrue("job 1: users are of the class given", u instanceof Visitor);
            assertSame("job 1: getUser", u, ut.getUser(id));
            assertArrayEquals("job 1: getAllUsers", new User[] {u}, ut.getAllUsers());
            // x is taken before he walks in and compared once he has passed -1000.
            double x = u.getCoM().getX();
            until(ts, "job 1: the visitor walks into view", 30, () -> u.getCoM().getX() > -1000);
            assertTrue("job 1: the centre of mass follows him", u.getCoM().getX() > x);
            // One user id per pixel, with 0 where there is no user.
            int[] labels = ut.getUsersPixels();
            assertEquals("job 1: his centre of mass is on his pixels", id, labels[pixel(u.getCoM())]);
            assertEquals("job 1: nobody in the corner", 0, labels[0]);

            // Saving is paused around the calibration. The two times taken here bound the CSV rows
            // checked later: none may fall strictly between them.
            ts.pauseSavingData();
            paused = System.currentTimeMillis();
            assertFalse("job 6: paused", ts.isSavingData());
            // Calibration waits for the visitor's pose, which he takes within the next 120 frames.
            ut.requestSkeleton(id);
            until(ts, "job 2: calibration through the Psi pose", 120, () -> !h.calibrated.isEmpty());
            resumed = System.currentTimeMillis();
            ts.resumeSavingData();
            assertTrue("job 6: resumed", ts.isSavingData());
            assertSame("job 2: onUserCalibrated", u, h.calibrated.get(0));
            assertTrue("job 2: tracked", ut.isSkeletonTracking(id) && u.hasSkeleton());
            assertEquals("job 2: the profile's joints", EnumSet.of(HEAD, NECK, TORSO, LEFT_SHOULDER, LEFT_ELBOW,
                    LEFT_HAND, RIGHT_SHOULDER, RIGHT_ELBOW, RIGHT_HAND), EnumSet.copyOf(Arrays.asList(u.getSkeleton().getActiveJoints())));
            File skel = new File(dir, "u.skel");
            // Saved while the skeleton is tracked, so the file can later calibrate him without the
            // pose.
            ut.saveSkeletonOfUser(id, skel.getPath());
            ut.stopSkeletonTracking(id);
            // One update after stopSkeletonTracking, before checking that he no longer has a
            // skeleton.
            ts.updateWait();
            assertFalse("job 2: stopSkeletonTracking", ut.isSkeletonTracking(id) || u.hasSkeleton());
            ut.requestSkeleton(id, true, skel.getPath());
            // With true and the saved file, calibration completes within the call itself:
            // onUserCalibrated is heard a second time without any update.
            assertEquals("job 2: calibrated from the saved data", Arrays.asList(u, u), h.calibrated);
            assertTrue("job 2: tracked again", ut.isSkeletonTracking(id) && u.hasSkeleton());

            until(ts, "job 4: a hand from the wave", 60, () -> !h.created.isEmpty());
            Hand hand = h.created.get(0);
            handId = hand.getId();
            assertArrayEquals("job 4: getActiveHands", new Hand[] {hand}, ts.getHandTracking().getActiveHands());
            // The new hand starts at the skeleton's right hand, within 1 mm.
            assertEquals("job 4: the hand is at the waving hand", 0, hand.getPosition().dist(u.getSkeleton().getJoint(RIGHT_HAND)), 1);
            until(ts, "job 4: the hand held out", 120, () -> hand.getPosition().getZ() < 1500);
            assertEquals("job 2: the skeleton follows the hand held out", 0,
                    u.getSkeleton().getJoint(RIGHT_HAND).dist(new Vector3D(230, 250, 1480)), 1);
            assertEquals("job 4: the hand follows it", 0, hand.getPosition().dist(new Vector3D(230, 250, 1480)), 1);
            assertTrue("job 4: updated every frame since (121 to 195)", h.moves.size() > 70);

            // Up to 260 more frames for him to walk out and be lost.
            until(ts, "job 1: lost user", 260, () -> !h.lost.isEmpty());
            assertEquals("job 1: onLostUser", Arrays.asList(u), h.lost);
            assertNull("job 1: getUser of a lost user", ut.getUser(id));
            assertEquals("job 1: getAllUsers", 0, ut.getAllUsers().length);
            assertEquals("job 4: the hand goes with its person", Arrays.asList(hand), h.destroyed);
            assertEquals("job 4: getActiveHands", 0, ts.getHandTracking().getActiveHands().length);
            try {
                // Asking for the skeleton of an id that has been lost throws SensorException.
                ut.requestSkeleton(id);
                fail("job 2: requested the skeleton of a user who left");
            } catch (SensorException expected) {
            }
            // Saving is stopped before dispose, and the files are read only after dispose.
            ts.stopSavingData();
        } finally {
            ts.dispose();
        }

        List<String[]> count = rows(new File(dir, "count_user.csv"));
        assertEquals("job 1: the people counter logs the entry and the exit", 2, count.size());
        // The counter gives the person an id of its own, so it is read from the first row and then
        // compared on every row.
        String realId = count.get(0)[1];
        assertEquals("job 1: ENTER", "ENTER", count.get(0)[2]);
        assertEquals("job 1: EXIT", Arrays.asList(realId, "EXIT"), Arrays.asList(count.get(1)).subList(1, 3));
        List<String[]> pos = rows(new File(dir, "count_pos.csv"));
        assertTrue("job 1: positions every 30 frames", pos.size() > 8);
        for (String[] r : pos) {
            assertEquals("job 1: position of the person", realId, r[1]);
            // Column 4 is z: he stands at about 1960 mm, and every sampled position must be within
            // 40 of that.
            assertTrue("job 1: position at the person " + r[4], Math.abs(Integer.parseInt(r[4]) - 1960) <= 40);
        }

        List<String[]> users = rows(new File(dir, "data_users.csv"));
        int before = 0, after = 0;
        for (String[] r : users) {
            // The columns are timestamp, last update, user id, x, y and z, so r[5] is z.
            long t = Long.parseLong(r[0]);
            assertFalse("job 6: saved while paused", t > paused && t < resumed);
            before += t <= paused ? 1 : 0;
            after += t >= resumed ? 1 : 0;
            assertEquals("job 6: the user's rows", "" + id, r[2]);
            assertTrue("job 6: at the user " + r[5], Math.abs(Integer.parseInt(r[5]) - 1960) <= 40);
        }
        // Rows must come from before the pause, and more than 200 from after resuming.
        assertTrue("job 6: users saved before the pause and after it", before > 0 && after > 200);
        boolean handOut = false, skelOut = false;
        for (String[] r : rows(new File(dir, "data_hands.csv"))) {
            assertEquals("job 6: the hand's rows", "" + handId, r[2]);
            // Columns 3 to 5 are x, y and z of the hand, saved as integers.
            handOut |= Arrays.asList(r).subList(3, 6).equals(Arrays.asList("230", "250", "1480"));
        }
        for (String[] r : rows(new File(dir, "data_skeletons.csv"))) {
            // Column 57 is 1 + 4 * 14, the x of joint group 14 counting from 0, which the test
            // reads as the right hand.
            skelOut |= Arrays.asList(r).subList(57, 60).equals(Arrays.asList("230", "250", "1480"));
        }
        assertTrue("job 6: the hand held out is saved", handOut);
        assertTrue("job 6: the skeleton's right hand held out is saved", skelOut);
    }

    @Test(timeout = 20000)
    public void calibrationSavedByTheSensorCalibratesSkeletonTrackingSensor() throws Exception {
        File skel = new File("calibration.skel"); // where SkeletonTrackingSensor loads it from
        // A file already there is held in memory and written back in the outer finally, so the
        // working directory ends as it was.
        byte[] had = skel.exists() ? Files.readAllBytes(skel.toPath()) : null;
        try {
            TrackingSensor ts = TrackingSensor.getBuilder().enableSkeleton(SkeletonProfile.ALL).build();
            try {
                UserTracking ut = ts.getUserTracking();
                Heard h = new Heard();
                ut.addUserListener(h);
                ts.startTracking();
                until(ts, "new user", 60, () -> !h.news.isEmpty());
                int id = h.news.get(0).getId();
                File junk = tmp.newFile("junk.skel");
                Files.write(junk.toPath(), "no calibration".getBytes());
                // Neither a file holding text that is not a calibration nor a file that does not
                // exist may calibrate: both throw.
                for (File f : new File[] {junk, new File(tmp.getRoot(), "none.skel")}) {
                    try {
                        ut.requestSkeleton(id, true, f.getPath());
                        fail("job 2: calibrated from " + f + ", which no save wrote");
                    } catch (SensorException expected) {
                    }
                }
                File early = new File(tmp.getRoot(), "early.skel");
                // Saving before the user is calibrated writes no file.
                ut.saveSkeletonOfUser(id, early.getPath());
                assertFalse("job 2: saved the skeleton of a user who has none", early.exists());
                ut.requestSkeleton(id);
                until(ts, "job 2: calibration", 120, () -> !h.calibrated.isEmpty());
                // Written to calibration.skel, where SkeletonTrackingSensor loads it below.
                ut.saveSkeletonOfUser(id, skel.getPath());
            } finally {
                // Disposed before getInstance, since only one sensor may be built at a time.
                ts.dispose();
            }

            SkeletonTrackingSensor st = SkeletonTrackingSensor.getInstance();
            Heard h = new Heard();
            st.addUserListener(h);
            // With saved data in use, calibration has to come from calibration.skel within 60
            // updates.
            st.useSavedCalibrationData(true);
            st.startTracking();
            try {
                for (int i = 0; h.calibrated.isEmpty(); i++) {
                    assertTrue("job 3: not calibrated from the saved calibration.skel", i < 60);
                    st.updateWait();
                }
                User u = st.getUser();
                assertEquals("job 3: new user", Arrays.asList(u), h.news);
                assertEquals("job 3: the 15 joints", 15, u.getSkeleton().getActiveJoints().length);
                double x = u.getSkeleton().getJoint(TORSO).getX();
                st.updateWait();
                assertTrue("job 3: the skeleton follows the visitor walking in", u.getSkeleton().getJoint(TORSO).getX() > x);
                // The listener methods are called directly here, not by the sensor.
                st.onLostUser(u.getId() + 1);
                assertSame("job 3: another user leaving drops the tracked one", u, st.getUser());
                st.onLostUser(u.getId());
                // A second loss of the same id must not tell the listener again.
                st.onLostUser(u.getId());
                assertEquals("job 3: onLostUser of the tracked user, once", Arrays.asList(u), h.lost);
                // A calibration reported for the user already lost must not reach the listener.
                st.onCalibrationComplete(u.getId(), CalibrationProgressStatus.OK); // of the user lost
                assertEquals("job 3: calibrated after lost", 1, h.calibrated.size());
            } finally {
                st.stopTracking();
            }
        } finally {
            if (had != null) {
                Files.write(skel.toPath(), had);
            } else {
                skel.delete();
            }
        }
    }

    /** What a program printed, started with OpenNI finding no sensor. */
    public static String runWithNoSensor(Class<?> program) throws Exception {
        // Same JVM and class path as the test, native libraries from /usr/lib, and stderr merged
        // into stdout so the trace of the uncaught exception lands in the output.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=/usr/lib",
                "-cp", System.getProperty("java.class.path"), program.getName()).redirectErrorStream(true);
        // Only the child's environment is changed; the test's own process keeps its settings.
        pb.environment().put("OPEN_NI_INSTALL_PATH", "/nonexistent");
        // readAllBytes returns once the child closes its output, that is, when it exits.
        return new String(pb.start().getInputStream().readAllBytes());
    }

    /** Started by runWithNoSensor: the user sensor with no sensor to be found. */
    public static void main(String[] args) throws Exception {
        // Not caught here, so the SensorException ends the child's main thread.
        UserTrackingSensor.getInstance().getUser(1);
    }

    @Test(timeout = 20000)
    public void singletonSensorsThrowTheSensorExceptionWithNoSensor() throws Exception {
        for (Class<?> c : new Class<?>[] {UserTrackingTest.class, TestSkeletonAPI.class}) {
            // The JVM prints an uncaught exception as "Exception in thread "main"" followed by its
            // class name, which is what is searched for.
            assertTrue("job 3: " + c, runWithNoSensor(c).contains("in thread \"main\" " + SensorException.class.getName()));
        }
    }

    @Test(timeout = 10000)
    public void userTrackingSensorSeesTheVisitorMirrored() throws Exception {
        UserTrackingSensor us = UserTrackingSensor.getInstance();
        Heard h = new Heard();
        us.addUserListener(h);
        us.startTracking();
        try {
            // Polls with updateNoWait and a short sleep until a user appears whose x is 1000 or
            // less.
            while (h.news.isEmpty() || h.news.get(0).getCoM().getX() > 1000) {
                us.updateNoWait();
                Thread.sleep(5);
            }
            User u = h.news.get(0);
            assertSame("job 3: getUser", u, us.getUser(u.getId()));
            int[] labels = us.getUsersPixels();
            int p = pixel(u.getCoM());
            assertEquals("job 3: mirrored, the visitor from the left is on the right", u.getId(), labels[p]);
            // p - p % 640 is the start of p's row, and 639 - p % 640 the mirrored column; for
            // column 500 that is column 139.
            assertEquals("job 3: and not on the left", 0, labels[p - p % 640 + 639 - p % 640]);
            double x = u.getCoM().getX();
            // Loops until an update moves him at all, then requires that the move was towards
            // smaller x.
            while (u.getCoM().getX() == x) {
                us.updateNoWait();
                Thread.sleep(5);
            }
            assertTrue("job 3: updateNoWait moves him towards the middle", u.getCoM().getX() < x);
        } finally {
            us.stopTracking();
        }
    }
}
