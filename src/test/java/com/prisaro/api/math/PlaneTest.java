/*
 * Checks the plane classes on points of one known plane, z = 0.5x + 0.25y + 10, whose normal is
 * (-0.5, -0.25, 1). The first test fits Plane, Geometry and PlaneC to three and to five such
 * points. It then compares the normal, the distances and each projection against points 3 units
 * from (1, 1) along the normal. It also covers fits from two points, vector projection, line
 * intersection and OpenNI planes on z = 5. The second test round-trips planes through their string
 * form and a file and checks the parse failures.
 */
package com.prisaro.api.math;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.OpenNI.Plane3D;
import org.OpenNI.Point3D;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaneTest {

    /**
     * Tolerance for the normal and d; distances and projected points use the looser 1e-6.
     */
    private static final double E = 1e-9;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Point of the plane z = 0.5x + 0.25y + 10. */
    private static Vector3D on(double x, double y) {
        return new Vector3D(x, y, 0.5 * x + 0.25 * y + 10);
    }

    private static void assertVec(Vector3D expected, Vector3D actual) {
        assertEquals(0, expected.dist(actual), 1e-6);
    }

    @Test
    public void fitsPointsThenMeasuresAndProjects() {
        Vector3D n = new Vector3D(-0.5, -0.25, 1).norm();
        Vector3D base = on(1, 1);
        // above and below lie 3 units from base on opposite sides, so both must project back to
        // base and their signed distances are +3 and -3.
        Vector3D above = Vector3D.add(base, new Vector3D(n).multiply(3));
        Vector3D below = Vector3D.sub(base, new Vector3D(n).multiply(3));
        // three points are the documented minimum
        List<Vector3D> three = Arrays.asList(on(0, 0), on(2, 0), on(0, 4));
        List<Vector3D> five = Arrays.asList(on(0, 0), on(2, 0), on(0, 4), on(2, 4), on(-3, 1));
        for (List<Vector3D> pts : Arrays.asList(three, five)) {
            for (Plane p : Arrays.asList(Plane.fitPlaneToPoints(pts), Geometry.fitPlaneToPoints(pts))) {
                // Only |n · normal| = 1 is required, so a fit may return the normal with either
                // sign.
                assertEquals(1, Math.abs(Vector3D.dotProduct(p.getNormal(), n)), E);
                // (7, -3) is none of the fitted points but lies on the plane, so the fit must hold
                // beyond its inputs.
                assertEquals(0, p.pointDistance(on(7, -3)), 1e-6);
                assertEquals(3, p.pointDistance(below), 1e-6);
                assertEquals(0, p.pointDistanceNonAbsolute(above) + p.pointDistanceNonAbsolute(below), 1e-6);
                for (Vector3D v : Arrays.asList(above, below)) {
                    assertVec(base, p.projectPointToPlane(v));
                    assertVec(base, Geometry.projectPointToPlaneNew(p, v));
                    // projectPointToPlaneFaster changes its argument in place, hence the copy that
                    // keeps v intact for the other checks.
                    Vector3D w = v.clone();
                    p.projectPointToPlaneFaster(w);
                    assertVec(base, w);
                }
            }
            Coordinates3D[] c = new Coordinates3D[pts.size()];
            for (int i = 0; i < c.length; i++) {
                c[i] = Coordinates3D.get(pts.get(i));
            }
            PlaneC pc = PlaneC.fitPlaneToPoints(Arrays.asList(c));
            assertEquals(3, pc.pointDistance(Coordinates3D.get(below)), 1e-6);
            for (Vector3D v : Arrays.asList(above, below)) {
                assertVec(base, pc.projectPointToPlane(Coordinates3D.get(v)).asVector3D());
                assertVec(base, pc.projectPointToPlaneFaster(Coordinates3D.get(v)).asVector3D());
            }
        }
        // Fewer than three points give null instead of a plane.
        assertNull(Plane.fitPlaneToPoints(three.subList(0, 2)));
        assertNull(PlaneC.fitPlaneToPoints(Arrays.asList(Coordinates3D.get(), Coordinates3D.get())));

        // Plane z = 5 given by a normal of length 2 and a point. Projecting the vector (1, 2, 3)
        // drops its z part with no offset, giving (1, 2, 0). The line from (1, 1, 0) along (0, 0,
        // 2) meets the plane at (1, 1, 5).
        Plane z5 = new Plane(new Vector3D(0, 0, 2), new Vector3D(0, 0, 5));
        assertVec(new Vector3D(1, 2, 0), z5.projectVectorToPlane(new Vector3D(1, 2, 3)));
        assertVec(new Vector3D(1, 1, 5), z5.intersectionWithLine(new Vector3D(1, 1, 0), new Vector3D(0, 0, 2)));
        // an OpenNI plane through Geometry: a distance under 1 and points on both sides
        Plane3D o5 = new Plane3D(new Point3D(0, 0, 1), new Point3D(0, 0, 5));
        assertEquals(0.7, Geometry.pointPlaneDistance(new Vector3D(1, 2, 5.7), o5), 1e-6);
        for (double z : new double[] {7.5, 2.5}) {
            assertVec(new Vector3D(1, 2, 5), Geometry.pointToPlaneProjection(new Vector3D(1, 2, z), o5));
        }
        PlaneC c5 = new PlaneC(Coordinates3D.get(0, 0, 2), Coordinates3D.get(0, 0, 5));
        assertVec(new Vector3D(1, 2, 0), c5.projectVectorToPlane(Coordinates3D.get(1, 2, 3)).asVector3D());
    }

    @Test
    public void roundTripsThroughTextAndFile() throws Exception {
        Plane p = new Plane(on(0, 0), on(2, 0), on(0, 4));
        String file = tmp.newFile().getPath();
        p.saveToFile(file);
        for (Plane q : Arrays.asList(Plane.fromString(p.toString()), Plane.loadFromFile(file))) {
            assertVec(p.getNormal(), q.getNormal());
            assertVec(p.getPoint(), q.getPoint());
            assertEquals(p.getD(), q.getD(), E);
        }
        // The normal (1, 2, 4) has length sqrt(1 + 4 + 16) = sqrt(21), and the parsed plane holds
        // d = -8 / sqrt(21), so the coefficients are scaled to a unit normal.
        PlaneC c = new PlaneC(1, 2, 4, -8);
        PlaneC d = PlaneC.fromString(c.toString());
        assertEquals(c.getNormal(), d.getNormal());
        assertEquals(c.getPoint(), d.getPoint());
        assertEquals(-8 / Math.sqrt(21), d.getD(), E);

        // A string without its point part gives null, while a missing colon after normal throws
        // NumberFormatException.
        assertNull(Plane.fromString("normal:[0; 0; 1]"));
        assertNull(PlaneC.fromString("normal:[0; 0; 1]"));
        try {
            Plane.fromString("normal[0; 0; 1], point:[0; 0; 1]");
            fail();
        } catch (NumberFormatException expected) {
        }
        try {
            new Plane(1, 0, 0, 5);
            fail();
        } catch (ArithmeticException expected) {
        }
    }
}
