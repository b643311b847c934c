/*
 * Checks the Floor of a TrackingSensor built with the scene enabled: distances of real world
 * points from it, and projections of points and vectors onto it. Reference points come from the
 * depth map converted to real world coordinates, and every comparison allows 1 mm of error.
 */
package com.prisaro.api.scene;

import static org.junit.Assert.*;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.sensor.TrackingSensor;

import org.junit.Test;

public class FloorTest {

    private static void assertAt(String what, Vector3D expected, Vector3D v) {
        // Passes when the two points are within 1 mm of each other; the message shows the actual
        // point.
        assertEquals(what + ": " + v, 0, expected.dist(v), 1);
    }

    @Test(timeout = 10000)
    public void theScenesFloorBearsTheFloorPixelsAndTakesProjections() throws Exception {
        TrackingSensor ts = TrackingSensor.getBuilder().enableScene().build();
        try {
            ts.startTracking();
            ts.updateWait();
            Floor floor = ts.getFloor();
            int[] depth = ts.getDepthMap();
            // Bottom centre pixel of the 640 by 480 map, index x + 640 * y, which the test takes
            // as lying on the floor.
            Vector3D ground = ts.convertProjectiveToRealWorld(new Vector3D(320, 479, depth[320 + 640 * 479]));
            Vector3D wall = ts.convertProjectiveToRealWorld(new Vector3D(320, 0, depth[320]));
            assertEquals("job 7: the bottom pixel is on the floor", 0, floor.pointDistance(ground), 1);
            // The wall's distance is its y plus 1000, which makes the floor the plane y = -1000.
            assertEquals("job 7: the top of the back wall above the floor", wall.getY() + 1000, floor.pointDistance(wall), 1);
            assertAt("job 7: projection of the wall's top", new Vector3D(wall.getX(), -1000, wall.getZ()), floor.projectPointToFloor(wall));
            // A point below the floor is projected up onto it, just as a point above it is
            // projected down.
            assertAt("job 7: projection of a point below the floor", new Vector3D(100, -1000, 2000),
                    floor.projectPointToFloor(new Vector3D(100, -1500, 2000)));
            // A vector loses its y and keeps its x and z, since the floor is level.
            assertAt("job 7: projection of a vector", new Vector3D(100, 0, 300), floor.projectVectorToFloor(new Vector3D(100, 200, 300)));
        } finally {
            ts.dispose();
        }
    }
}
