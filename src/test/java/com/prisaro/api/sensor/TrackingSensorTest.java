/*
 * Runs TrackingSensor end to end over two attached devices. The scene is a room with a back wall
 * and a floor, and a visitor walks in. The tests cover device listing and lookup by serial, depth
 * and RGB maps and their copies, the three update calls, two sensors at once, the rule of one
 * built sensor at a time, ONI recording and playback, and conversion between projective and real
 * world coordinates. Sensors are disposed, mostly in finally blocks, so that later tests can build
 * again. Expected numbers follow from a 640 by 480 map.
 */
package com.prisaro.api.sensor;

import static org.junit.Assert.*;

import com.prisaro.api.math.Coordinates3D;
import com.prisaro.api.math.Vector3D;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.OpenNI.CodecID;
import org.OpenNI.NodeInfo;
import org.OpenNI.NodeType;
import org.OpenNI.Player;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** TrackingSensor over the two stand-in Kinects, as the programs in com.prisaro.testing use it. */
public class TrackingSensorTest {

    /**
     * Serials in the order the devices are listed. Tests pass them in lower case, so lookup by
     * serial has to ignore case.
     */
    static final String SN0 = "A00364913416107A", SN1 = "A00367A19548105A";
    /** centre pixel (back wall, 3500 mm, until a visitor stands there) and the floor pixel below it */
    static final int CENTRE = 240 * 640 + 320, FLOOR = 479 * 640 + 320;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Returns a depth-only sensor that is already tracking; the caller must dispose it.
     */
    static TrackingSensor depthSensor() throws SensorException {
        TrackingSensor ts = TrackingSensor.getBuilder().enableDepth().build();
        ts.startTracking();
        return ts;
    }

    /** Updates until the visitor walks into view (frame 26 or so); he walks until frame 59: every frame differs. */
    static void untilVisitorInView(TrackingSensor ts) throws SensorException {
        // Scans only row 240, indices 153600 up to 154240. The wall reads 3500 there, so a value
        // of 3000 or less means someone is nearer than the wall.
        for (int i = 0; Arrays.stream(ts.getDepthMap(), 240 * 640, 241 * 640).min().getAsInt() > 3000; i++) {
            // Checked before each update, so the loop fails after 90 updates with nobody in view.
            assertTrue("nobody came", i < 90);
            ts.updateWait();
        }
    }

    @Test
    public void listsBothDevicesWithSerials() {
        // Each entry is a device id, "; SerialID: " and the serial; getDeviceInfo returns the same
        // ids below.
        assertEquals(Arrays.asList("045e/02ae@1/5; SerialID: " + SN0, "045e/02ae@1/6; SerialID: " + SN1),
                TrackingSensor.listAllDevices());
    }

    @Test
    public void depthMapImageAndCopies() throws Exception {
        TrackingSensor ts = depthSensor();
        try {
            assertEquals(640, ts.getDepthXRes());
            assertEquals(480, ts.getDepthYRes());
            ts.updateWait();
            int[] map = ts.getDepthMap(), img = ts.getDepthImage(), copy = new int[640 * 480];
            assertEquals(3500, map[CENTRE]);
            assertEquals(2409, map[FLOOR]); // 1 m below the sensor: 1000 * 575.8 / 239
            assertEquals(0, img[CENTRE]); // farthest is black, nearest nearly white
            // A grey pixel: multiplying the low byte by 0x010101 copies it into all three colour
            // bytes.
            assertEquals((img[FLOOR] & 0xFF) * 0x010101, img[FLOOR]);
            assertTrue(img[FLOOR] > 0xF0F0F0);
            ts.copyDepthMap(copy);
            assertArrayEquals(map, copy);
            ts.copyDepthImage(copy);
            assertArrayEquals(img, copy);
            // A destination smaller than the 640 by 480 map is refused with SensorException.
            assertThrows(SensorException.class, () -> ts.copyDepthMap(new int[640]));
            assertThrows(SensorException.class, () -> ts.copyDepthImage(new int[640]));
            ts.stopTracking();
        } finally {
            ts.dispose();
        }
    }

    /** TestSensor's loop: a visitor walks in to the centre; each kind of update brings the next frame. */
    @Test
    public void updatesFollowTheVisitorWalkingIn() throws Exception {
        TrackingSensor ts = depthSensor();
        try {
            // Full-frame buffers, since the copy methods refuse smaller arrays.
            int[] before = new int[640 * 480], after = new int[640 * 480];
            // Comparisons start only once the visitor is moving, so that consecutive frames
            // differ.
            untilVisitorInView(ts);
            for (int kind = 0; kind < 3; kind++) {
                ts.copyDepthMap(before);
                if (kind == 0) {
                    ts.updateWait();
                } else if (kind == 1) {
                    ts.updateAnyWait();
                } else {
                    // The sleep lets a new frame arrive before updateNoWait, so this update also
                    // finds a changed map.
                    Thread.sleep(50);
                    ts.updateNoWait();
                }
                ts.copyDepthMap(after);
                assertFalse("update " + kind, Arrays.equals(before, after));
            }
            // The centre of the image stays black while it shows the far wall, and turns non-zero
            // once the visitor stands there.
            for (int i = 0; ts.getDepthImage()[CENTRE] == 0; i++) {
                assertTrue("never reached the centre", i < 60);
                ts.updateWait();
            }
            // Below 2100 mm the visitor is well in front of the 3500 mm wall.
            assertTrue(ts.getDepthMap()[CENTRE] < 2100);
        } finally {
            ts.dispose();
        }
    }

    @Test
    public void rgbWithEitherViewpoint() throws Exception {
        List<String> said = new ArrayList<>();
        // Keeps only the messages about the viewpoint from TrackingSensor's logger, in the order
        // they were logged.
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().contains("viewpoint")) said.add(r.getMessage());
            }
            public void flush() {}
            public void close() {}
        };
        Logger log = Logger.getLogger(TrackingSensor.class.getName());
        // Added before the builds and removed in finally, so logging from other tests is not
        // caught.
        log.addHandler(h);
        try {
            for (boolean depthAsRGB : new boolean[] {true, false}) {
                TrackingSensor.SensorBuilder b = TrackingSensor.getBuilder();
                // setDepthViewPointAsRGB on the first pass and setRGBViewPointAsDepth on the
                // second, matching the order of the expected messages.
                TrackingSensor ts = (depthAsRGB ? b.setDepthViewPointAsRGB() : b.setRGBViewPointAsDepth()).build();
                try {
                    assertEquals(640, ts.getRGBXRes());
                    assertEquals(480, ts.getRGBYRes());
                    ts.startTracking();
                    ts.updateWait();
                    int[] rgb = ts.getRGBImage(), copy = new int[640 * 480];
                    assertEquals(0x878173, rgb[CENTRE]); // the wall's (205, 195, 175), shaded by 3.5 m
                    // The depth map is still read in either viewpoint, and its centre shows the
                    // wall at 3500.
                    assertEquals(3500, ts.getDepthMap()[CENTRE]);
                    ts.copyRGBImage(copy);
                    assertArrayEquals(rgb, copy);
                    assertThrows(SensorException.class, () -> ts.copyRGBImage(new int[640]));
                } finally {
                    ts.dispose();
                }
            }
        } finally {
            log.removeHandler(h);
        }
        assertEquals(Arrays.asList("Setting viewpoint of Depth as RGB.", "Setting viewpoint of RGB as Depth."), said);
    }

    /** Test2Sensors: device 1 sees the visitor 300 mm further left, so he misses its centre. */
    @Test
    public void twoSensorsBySerial() throws Exception {
        // Null until built, so finally disposes only what was actually built.
        TrackingSensor a = null, b = null;
        try {
            // Two sensors from buildMultiple live together here, while onlyOneBuiltSensorAtATime
            // shows that build allows just one.
            a = TrackingSensor.getBuilder().enableDepth().useDevice(SN0.toLowerCase()).buildMultiple();
            b = TrackingSensor.getBuilder().enableDepth().useDevice(SN1.toLowerCase()).buildMultiple();
            assertEquals("045e/02ae@1/5", a.getDeviceInfo());
            assertEquals("045e/02ae@1/6", b.getDeviceInfo());
            a.startTracking();
            b.startTracking();
            // i == 0 forces one update first; then both devices update until a's centre no longer
            // reads the wall's 3500.
            for (int i = 0; i == 0 || a.getDepthMap()[CENTRE] == 3500; i++) {
                assertTrue("nobody came", i < 90);
                a.updateWait();
                b.updateWait();
            }
            // In that same frame b's centre still reads the wall.
            assertEquals(3500, b.getDepthMap()[CENTRE]);
        } finally {
            if (a != null) a.dispose();
            if (b != null) b.dispose();
        }
    }

    @Test
    public void onlyOneBuiltSensorAtATime() throws Exception {
        // A serial that matches no attached device.
        TrackingSensor.SensorBuilder absent = TrackingSensor.getBuilder().enableDepth().useDevice("B00000000000000B");
        assertThrows(SensorException.class, absent::build); // no such sensor: nothing lives, so a build may follow
        // A failed build leaves nothing alive, so buildMultiple is tried right after it, and fails
        // only for the missing device.
        assertThrows(SensorException.class, absent::buildMultiple);
        TrackingSensor ts = TrackingSensor.getBuilder().enableDepth().build();
        try {
            // While a sensor from build lives, both build and buildMultiple refuse.
            assertThrows(SensorException.class, () -> TrackingSensor.getBuilder().enableDepth().build());
            assertThrows(SensorException.class, () -> TrackingSensor.getBuilder().enableDepth().buildMultiple());
        } finally {
            ts.dispose();
        }
        TrackingSensor.getBuilder().enableDepth().build().dispose(); // nothing lives: allowed again
    }

    @Test
    public void kinectIdsFromSerials() {
        assertEquals("045e/02ae@1/6", TrackingSensor.getKinectIdFromSN(SN1.toLowerCase())); // /etc/kinect.conf
        // A serial with no entry comes back unchanged.
        assertEquals("B00000000000000B", TrackingSensor.getKinectIdFromSN("B00000000000000B"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while main runs and restored in finally, so what it
        // printed can be compared.
        System.setOut(new PrintStream(printed, true));
        try {
            KinectIDFromMac.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // %n is the platform line separator, so the comparison holds on any system.
        assertEquals(String.format("Kinect: %s => 045e/02ae@1/5%nKinect: %s => 045e/02ae@1/6%n", SN0, SN1),
                printed.toString());
    }

    /** OpenNIRecorder, then OpenNIPlayer: the recorded frames come back, and only those. */
    @Test
    public void recordsAndPlaysBackTheDepth() throws Exception {
        String file = new File(tmp.getRoot(), "rec.oni").getPath();
        // Five full frames from the live run, kept for comparison with playback.
        int[][] live = new int[5][640 * 480];
        TrackingSensor ts = TrackingSensor.getBuilder().enableDepth().enableRecorder().build();
        try {
            DataRecorder rec = ts.getRecorder();
            rec.setDestination(file);
            assertEquals(file, rec.getDestination());
            // This sensor enables depth only, and adding or removing RGB for the recording throws.
            assertThrows(SensorException.class, () -> rec.addNodeToRecording(SensorNode.RGB, CodecID.Z16WithTables));
            assertThrows(SensorException.class, () -> rec.removeNodeFromRecording(SensorNode.RGB));
            ts.startTracking();
            untilVisitorInView(ts); // also past the stand-in's frame 0, which OpenNI's recorder skips
            // Recording starts only now, so the file holds exactly the five frames read next.
            rec.addNodeToRecording(SensorNode.DEPTH, CodecID.Z16WithTables);
            for (int[] frame : live) {
                ts.updateWait();
                ts.copyDepthMap(frame);
            }
            rec.removeNodeFromRecording(SensorNode.DEPTH);
            // These three frames come after removeNodeFromRecording; the frame count of 5 below
            // shows they are not in the file.
            for (int i = 0; i < 3; i++) ts.updateWait();
            ts.stopTracking();
        } finally {
            ts.dispose();
        }
        // This build is allowed only because the recording sensor was disposed; it reads the file
        // instead of a device.
        ts = TrackingSensor.getBuilder().enableDepth().playFromFile(file).build();
        try {
            ts.startTracking();
            Player p = ts.getPlayer();
            for (NodeInfo ni : p.enumerateNodes()) {
                if (ni.getDescription().getType().equals(NodeType.DEPTH)) {
                    assertEquals(5, p.getNumberOfFrames(ni.getInstance()));
                }
            }
            // Playback starts at the first recorded frame, so the nth update returns the nth live
            // frame.
            for (int[] frame : live) {
                ts.updateWait();
                assertArrayEquals(frame, ts.getDepthMap());
            }
        } finally {
            ts.dispose();
        }
    }

    /** Back to the scene: the floor lies 1 m below the sensor, the back wall 3.5 m away. */
    @Test
    public void convertsBetweenProjectiveAndRealWorld() throws Exception {
        TrackingSensor ts = TrackingSensor.getBuilder().enableCoordinatesConv().build();
        try {
            ts.startTracking();
            ts.updateWait();
            int[] d = ts.getDepthMap();
            // Column 320 is the centre column, so real world x comes out as exactly 0 and y as
            // -1000, the floor.
            Vector3D floor = ts.convertProjectiveToRealWorld(new Vector3D(320, 479, d[FLOOR]));
            assertEquals(-1000, floor.getY(), 1);
            assertEquals(0, floor.getX(), 1e-9);
            Vector3D back = ts.convertRealWorldToProjective(floor);
            // Converting back gives the same pixel and depth, within 1e-6.
            assertArrayEquals(new double[] {320, 479, d[FLOOR]}, new double[] {back.getX(), back.getY(), back.getZ()}, 1e-6);
            Coordinates3D corner = ts.convertProjectiveToRealWorld(639, 479, d[640 * 480 - 1]);
            assertEquals(-1000, corner.getY(), 1);
            // The corner converts back with d[FLOOR] as its depth, so the test relies on the depth
            // being equal along the floor's bottom row.
            assertEquals(0, Coordinates3D.get(639, 479, d[FLOOR])
                    .dist(ts.convertRealWorldToProjective(corner.getX(), corner.getY(), corner.getZ())), 1e-6);
            Coordinates3D wall = ts.convertProjectiveToRealWorld(Coordinates3D.get(0, 0, d[0]));
            // The top left pixel shows the wall, and its real world z equals its depth, 3500,
            // exactly.
            assertEquals(3500, wall.getZ(), 0);
            assertEquals(0, Coordinates3D.get(0, 0, 3500).dist(ts.convertRealWorldToProjective(wall)), 1e-6);
        } finally {
            ts.dispose();
        }
    }
}
