/*
 * Exercises four helpers: a steadiness recognizer fed 3D positions with sleeps between updates,
 * two moving-average smoothers, a list that hands out its elements in shuffled rounds, and the
 * screen-size lookup compared with the AWT toolkit.
 */
package com.prisaro.api.utils;

import static org.junit.Assert.*;

import com.prisaro.api.math.Vector2D;
import com.prisaro.api.math.Vector3D;
import com.prisaro.api.math.shapes.Rectangle;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assume;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void steadinessFiresAfterTimeoutsAndRestartsOnMove() throws Exception {
        final List<String> events = new ArrayList<String>();
        // By the checks below, a shift of 5 in x still counts as steady while a shift of 100
        // restarts the count, and each 70 ms sleep outlasts both waits.
        SteadinessRecognizer r = new SteadinessRecognizer(50, 50, 10);
        r.addListener(new SteadyVectorListener() {
            @Override
            public void timerOff(int counter) {
                events.add("off" + counter);
            }

            @Override
            public void countDownStarted() {
                events.add("start");
            }
        });
        Vector3D here = new Vector3D(100, 100, 1000);
        assertFalse(r.update(here));
        Thread.sleep(70);
        assertTrue(r.update(new Vector3D(105, 100, 1000)));
        assertTrue(r.isSteady());
        // Right after firing, update returns false and progress reads 0 until a further wait has
        // passed.
        assertFalse(r.update(here)); // pause after firing
        assertEquals(0, r.getProgress());
        Thread.sleep(70);
        assertFalse(r.update(here)); // pause over, counting again
        Thread.sleep(70);
        assertTrue(r.update(here));
        Vector3D there = new Vector3D(200, 100, 1000);
        assertFalse(r.update(there));
        assertFalse(r.isSteady());
        Thread.sleep(70);
        assertTrue(r.update(there));
        // The counter grows on back-to-back firings at one spot and starts again from 1 after the
        // move to x = 200.
        assertEquals(Arrays.asList("start", "off1", "start", "off2", "start", "off1"), events);
    }

    @Test
    public void smoothersAverageTheLastVectors() {
        VectorSmoother3D s3 = new VectorSmoother3D(3);
        VectorSmoother2D s2 = new VectorSmoother2D(3);
        for (int i = 1; i <= 3; i++) {
            s3.getSmoothVector(new Vector3D(3 * i, -3 * i, 6 * i));
            s2.getSmoothVector(new Vector2D(3 * i, -3 * i));
        }
        // the fourth value replaces the first one
        Vector3D v = s3.getSmoothVector(new Vector3D(12, -12, 24));
        // Window 3: the x samples 3, 6, 9 become 6, 9, 12, averaging 9; y gives -9 and z gives (12
        // + 18 + 24) / 3 = 18.
        assertArrayEquals(new double[] {9, -9, 18}, v.toArray(), 1e-9);
        // A null input adds no sample and returns the current average again.
        assertArrayEquals(v.toArray(), s3.getSmoothVector(null).toArray(), 0);
        Vector2D w = s2.getSmoothVector(new Vector2D(12, -12));
        assertEquals(9, w.getX(), 1e-9);
        assertEquals(-9, w.getY(), 1e-9);
        assertEquals(9, s2.getSmoothVector(null).getX(), 1e-9);
    }

    @Test
    public void shuffleListGivesEachElementOncePerRound() {
        ShuffleList<Integer> s = new ShuffleList<Integer>(Arrays.asList(1, 2, 3, 4, 5));
        for (int round = 0; round < 2; round++) {
            Set<Integer> seen = new HashSet<Integer>();
            for (int i = 0; i < 5; i++) {
                seen.add(s.getNext());
            }
            assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5)), seen);
            // Each round of five draws yields every element once and drains the remaining count;
            // the second round shows the list refills itself.
            assertEquals(0, s.remainSize());
        }
        s.getNext();
        s.reset();
        assertEquals(5, s.remainSize());
    }

    @Test
    public void screenSizeIsTheToolkitOne() {
        // Skipped without a display, where the toolkit cannot report a screen size.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        Rectangle r = ScreenUtils.getCurrentScreenSize();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        assertEquals(0, r.getX(), 0);
        assertEquals(0, r.getY(), 0);
        assertEquals(d.width, r.getWidth(), 0);
        assertEquals(d.height, r.getHeight(), 0);
    }
}
