package com.prisaro.api.hands.handrecognition;

import static com.prisaro.api.hands.handrecognition.HandChangeState.*;
import static com.prisaro.api.hands.handrecognition.HandState.*;
import static org.junit.Assert.*;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.sensor.CoordinateConverter;

import java.util.Arrays;

import org.junit.Test;

public class HandRecognizerTest {

    /**
     * Pixel scale of the projection below: a point 100 mm right of centre at z 1000 lands at x 320
     * + 57.58.
     */
    private static final double F = 575.81573;

    /** TrackingSensor's projection; TrackingSensor itself needs a device. */
    private final HandRecognizer rec = new HandRecognizer(new CoordinateConverter() {
        @Override
        public Vector3D convertProjectiveToRealWorld(Vector3D p) {
            // The recognizer must only project to pixels; a reverse call fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public Vector3D convertRealWorldToProjective(Vector3D v) {
            // (0, 0, 1000) maps to (320, 240); (30, 0, 1020) maps to about (336.9, 240).
            return new Vector3D(320 + F * v.getX() / v.getZ(), 240 - F * v.getY() / v.getZ(), v.getZ());
        }
    });

    /** The hand 1 m in front of the sensor, projected to pixel (320, 240). */
    private final Vector3D hand = new Vector3D(0, 0, 1000);

    /** 640x480 background at 2 m with the given {x, y, width, height} boxes at 1 m. */
    private static int[] map(int[]... boxes) {
        int[] m = new int[640 * 480];
        Arrays.fill(m, 2000);
        for (int[] b : boxes) {
            for (int x = b[0]; x < b[0] + b[2]; x++) {
                for (int y = b[1]; y < b[1] + b[3]; y++) {
                    // Row-major with a 640 stride: (300, 220) is index 300 + 220 * 640 = 141100.
                    m[x + y * 640] = 1000;
                }
            }
        }
        return m;
    }

    /**
     * A solid 40x40 square centred on (320, 240), the projected hand.
     */
    private final int[] fist = map(new int[] {300, 220, 40, 40});
    /**
     * A cross covering 480 + 480 - 64 = 896 pixels, far less than the area around it, so its
     * solidity is low.
     */
    private final int[] palm = map(new int[] {290, 236, 60, 8}, new int[] {316, 210, 8, 60});
    /** a fist with a notch: solidity between the open and the closed threshold */
    private final int[] notched = map(new int[] {300, 220, 15, 40}, new int[] {315, 250, 10, 10},
            new int[] {325, 220, 15, 40});

    @Test
    public void reportsClosingAndOpening() {
        // The first closed decision reports a change; the same state again reports none.
        assertEquals(HAND_JUST_CLOSING, rec.getDecisionChange(fist, hand));
        assertEquals(HAND_NO_CHANGE, rec.getDecisionChange(fist, hand));
        // A shift of 30 mm sideways and 20 mm in depth is still accepted, unlike the 60 mm shift
        // below.
        assertEquals(HAND_JUST_OPENING, rec.getDecisionChange(palm, hand, new Vector3D(30, 0, 1020)));
        assertEquals(HAND_NO_CHANGE, rec.getDecisionChange(palm, hand));
        // An undecided map keeps the remembered state open, so the following fist reports a
        // closing.
        assertEquals(HAND_NO_CHANGE, rec.getDecisionChange(notched, hand));
        assertEquals(HAND_JUST_CLOSING, rec.getDecisionChange(fist, hand));
    }

    @Test
    public void decidesBySolidityOnlyForUsableInput() {
        assertEquals(HAND_CLOSED, rec.getDecision(fist, hand));
        assertEquals(HAND_OPENED, rec.getDecision(palm, hand));
        assertEquals(HAND_UNKNOWN, rec.getDecision(notched, hand));
        // getSolidity reflects the last decision, the notched map here.
        assertTrue(rec.getSolidity() > 0.82 && rec.getSolidity() < 0.9);
        // a map of another size, a hand that moved too far, a hand box leaving the image
        assertEquals(HAND_UNKNOWN, rec.getDecision(new int[320 * 240], hand));
        assertEquals(HAND_NO_CHANGE, rec.getDecisionChange(new int[320 * 240], hand));
        assertEquals(HAND_UNKNOWN, rec.getDecision(fist, hand, new Vector3D(0, 60, 1000)));
        assertEquals(HAND_NO_CHANGE, rec.getDecisionChange(fist, hand, new Vector3D(0, 60, 1000)));
        // x = -500 at 1 m projects to about pixel 32, so the box around the hand runs past the
        // left edge.
        assertEquals(HAND_UNKNOWN, rec.getDecision(map(new int[] {20, 220, 40, 40}), new Vector3D(-500, 0, 1000)));
        // nothing at the hand depth
        assertEquals(HAND_UNKNOWN, rec.getDecision(map(), hand));
    }
}
