/*
 * Tests SensorThreadUpdater, which builds a TrackingSensor from a builder, updates it and tells
 * SensorThreadListeners of init, of updates and of disposal. With three constructor arguments it
 * does this on a thread of its own; with a fourth argument of true it does it on the caller's
 * thread during init and update. Told records what listeners heard, on which thread, and the first
 * user reported, with latches the test waits on. The tests also cover getUserAt, copyDepthImage, a
 * failed build ending in disposal, and disposal freeing the sensor so another can be built.
 */
package com.prisaro.api.sensor;

import static org.junit.Assert.*;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.skeleton.SkeletonProfile;
import com.prisaro.api.skeleton.User;
import com.prisaro.api.skeleton.UserListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SensorThreadUpdaterTest {

    /** What the updater told, and the first user of the sensor. */
    static class Told implements SensorThreadListener, UserListener {
        /**
         * One latch per event, each counted down once, so an await returns as soon as that event
         * has happened.
         */
        final CountDownLatch initialized = new CountDownLatch(1), inView = new CountDownLatch(1),
                calibrated = new CountDownLatch(1), disposed = new CountDownLatch(1);
        /**
         * Volatile because these are written on the updater's thread and read on the test thread.
         */
        volatile Thread initThread, updateThread;
        volatile User user;

        public void sensorInitialized(TrackingSensor s) {
            initThread = Thread.currentThread();
            // Guarded because the depth-only sensors in the second test may have no user tracking.
            if (s.getUserTracking() != null) {
                s.getUserTracking().addUserListener(this);
            }
            initialized.countDown();
        }

        public void sensorUpdated(TrackingSensor s) {
            updateThread = Thread.currentThread();
            // The user counts as in view once his centre of mass is within 900 mm of the sensor's
            // axis, sideways.
            if (user != null && Math.abs(user.getCoM().getX()) < 900) {
                inView.countDown();
            }
        }

        public void sensorDisposed() { disposed.countDown(); }
        public void onNewUser(User u) { user = u; }
        public void onLostUser(User u) {}
        public void onUserCalibrated(User u) { calibrated.countDown(); }
    }

    @Test(timeout = 20000)
    public void updatesOnItsOwnThreadAndGetsTheSkeletonOfTheUserUnderAPixel() throws Exception {
        Told t = new Told();
        SensorThreadUpdater stu = new SensorThreadUpdater(TrackingSensor.getBuilder().enableSkeleton(SkeletonProfile.ALL), 10, false);
        stu.addListener(t);
        try {
            stu.init();
            assertTrue("job 8: listeners told of the init", t.initialized.await(5, TimeUnit.SECONDS));
            // Init ran on a thread other than the test's, and the next check requires updates to
            // run on that same thread.
            assertNotSame("job 8: initialized on its own thread", Thread.currentThread(), t.initThread);
            assertTrue("job 8: no user in view", t.inView.await(5, TimeUnit.SECONDS));
            assertSame("job 8: updated on its own thread", t.initThread, t.updateThread);
            Vector3D p = stu.getSensor().convertRealWorldToProjective(t.user.getCoM());
            // Projecting the user's centre of mass gives a pixel on his body, so getUserAt has to
            // return him.
            User u = stu.getUserAt((int) p.getX(), (int) p.getY());
            assertEquals("job 8: getUserAt picks the user under the pixel", t.user.getId(), u.getId());
            assertNull("job 8: nobody in the corner", stu.getUserAt(0, 0));
            // Nothing else in this test asks for a skeleton, so the calibration that opens this
            // latch has to come from getUserAt.
            assertTrue("job 8: getUserAt requests the skeleton", t.calibrated.await(8, TimeUnit.SECONDS));
            int[] image = new int[640 * 480];
            stu.copyDepthImage(image);
            // The low byte holds the grey level: the floor at the bottom left is nearer, so
            // brighter, than the wall at the top left.
            assertTrue("job 8: copyDepthImage: the floor nearer than the wall", (image[640 * 479] & 0xFF) > (image[0] & 0xFF));
        } finally {
            stu.dispose();
            // waitTillDisposal blocks until the updater's thread has disposed, so the checks after
            // it see the final state.
            stu.waitTillDisposal();
        }
        assertEquals("job 8: listeners told of the disposal", 0, t.disposed.getCount());
        assertNull("job 8: sensor disposed", stu.getSensor());
        // This build would throw if the updater's sensor were still built.
        TrackingSensor.getBuilder().enableDepth().build().dispose(); // disposal lets another be built
    }

    @Test(timeout = 10000)
    public void onTheCallersThreadAFailedInitDisposesAndAGoodOneUpdates() throws Exception {
        Told failed = new Told();
        // This sensor is already built, so the updater's build inside init fails.
        TrackingSensor other = TrackingSensor.getBuilder().enableDepth().build();
        try {
            SensorThreadUpdater stu = new SensorThreadUpdater(TrackingSensor.getBuilder().enableDepth(), 0, false, true);
            stu.addListener(failed);
            stu.init(); // only one sensor may be built at a time
            // A count of 1 means sensorInitialized was never called for the failed build.
            assertEquals("job 8: initialized though the build failed", 1, failed.initialized.getCount());
            // After the failed init, this update is where disposal happens and the listeners are
            // told of it.
            stu.update();
            assertEquals("job 8: a failed init ends in disposal", 0, failed.disposed.getCount());
        } finally {
            other.dispose();
        }
        Told t = new Told();
        SensorThreadUpdater stu = new SensorThreadUpdater(TrackingSensor.getBuilder().enableDepth(), 0, false, true);
        stu.addListener(t);
        try {
            stu.init();
            // With true as the fourth argument, init runs on the test's own thread; the next check
            // requires the same of update.
            assertSame("job 8: initialized on the caller's thread", Thread.currentThread(), t.initThread);
            stu.update();
            assertSame("job 8: updated on the caller's thread", Thread.currentThread(), t.updateThread);
        } finally {
            stu.dispose();
            stu.update();
        }
        assertEquals("job 8: disposed on the caller's thread", 0, t.disposed.getCount());
        assertNull("job 8: sensor disposed", stu.getSensor());
    }
}
