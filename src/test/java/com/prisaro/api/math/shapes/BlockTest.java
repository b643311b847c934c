/*
 * Checks that Block and Rectangle containment includes the borders. A box at (-10, 0, 1000) of
 * size 100 × 200 × 500 spans x -10..90, y 0..200 and z 1000..1500. Each border is inside, while
 * one unit past it is not.
 */
package com.prisaro.api.math.shapes;

import static org.junit.Assert.*;

import com.prisaro.api.math.Coordinates2D;
import com.prisaro.api.math.Coordinates3D;
import com.prisaro.api.math.Vector2D;
import com.prisaro.api.math.Vector3D;

import org.junit.Test;

public class BlockTest {

    @Test
    public void containsIncludesTheBordersOnEachAxis() {
        Block b = new Block(-10, 0, 1000, 100, 200, 500);
        assertTrue(b.contains(new Vector3D(-10, 200, 1500)));
        assertTrue(b.contains(new Vector3D(90, 0, 1000)));
        assertFalse(b.contains(new Vector3D(91, 100, 1200)));
        assertFalse(b.contains(new Vector3D(-11, 100, 1200)));
        assertFalse(b.contains(new Vector3D(0, 201, 1200)));
        assertFalse(b.contains(new Vector3D(0, -1, 1200)));
        assertFalse(b.contains(new Vector3D(0, 100, 999)));
        assertFalse(b.contains(new Vector3D(0, 100, 1501)));
        assertTrue(b.contains(Coordinates3D.get(0, 100, 1500)));
        assertFalse(b.contains(Coordinates3D.get(0, 100, 1501)));
        // a 2D point is tested against the base rectangle only
        assertTrue(b.contains(new Vector2D(0, 100)));

        // The rectangle at (1, 2) of size 3 × 4 spans x 1..4 and y 2..6, so its corner (4, 6) is
        // inside and 4.01 or 1.99 are not.
        Rectangle r = new Rectangle(1, 2, 3, 4);
        assertTrue(r.contains(Coordinates2D.get(4, 6)));
        assertFalse(r.contains(Coordinates2D.get(4.01, 6)));
        assertFalse(r.contains(1, 1.99));
    }
}
