/*
 * Checks the Euclidean and matrix transformations and the rotation helpers of Geometry against
 * hand-computed points. A EuclideanTransformation built from a translation and three rotation
 * angles is composed, inverted, saved and reloaded. Its angle extraction is checked at ry = ±π/2
 * and against matrices of the wrong size. TransformationMatrix is checked through a file and a
 * homogeneous projection, and Line2D through the sign it gives a point's side.
 */
package com.prisaro.api.math;

import static org.junit.Assert.*;

import Jama.Matrix;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformationTest {

    private static final double E = 1e-9;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void assertVec(double x, double y, double z, Vector3D v) {
        assertEquals(0, v.dist(new Vector3D(x, y, z)), 1e-6);
    }

    @Test
    public void euclideanTransformComposeInvertAndFile() throws Exception {
        // A rotation of π/2 about z turns (1, 0, 0) into (0, 1, 0). transform adds the translation
        // (1, 2, 3), giving (1, 3, 3); transformVector leaves the translation out.
        EuclideanTransformation t = new EuclideanTransformation(1, 2, 3, 0, 0, Math.PI / 2);
        assertVec(1, 3, 3, t.transform(new Vector3D(1, 0, 0)));
        assertVec(0, 1, 0, t.transformVector(new Vector3D(1, 0, 0)));

        EuclideanTransformation u = new EuclideanTransformation(0, 0, -1, 0.3, -0.2, 0.1);
        Vector3D p = new Vector3D(4, -5, 6);
        Vector3D up = u.transform(t.transform(p));
        // t.transform(u) must equal applying t first and then u.
        assertVec(up.getX(), up.getY(), up.getZ(), t.transform(u).transform(p));
        assertVec(4, -5, 6, t.inverse().transform(t.transform(p)));
        assertTrue(t.transform(t.inverse()).isIdentity());
        assertFalse(t.isIdentity());
        Vector3D q = p.clone();
        // fastTransform overwrites q in place and must agree with transform.
        u.fastTransform(q);
        up = u.transform(p);
        assertVec(up.getX(), up.getY(), up.getZ(), q);

        File f = tmp.newFile();
        u.saveTransMatrix(f.getPath());
        EuclideanTransformation l = new EuclideanTransformation(f.getPath());
        assertEquals(0.3, l.getRotX(), E);
        assertEquals(-0.2, l.getRotY(), E);
        assertEquals(0.1, l.getRotZ(), E);
        assertEquals(-1, l.getTz(), E);
        assertVec(up.getX(), up.getY(), up.getZ(), l.transform(p));
    }

    @Test
    public void anglesAtGimbalLockAndWrongMatrices() throws Exception {
        for (double ry : new double[] {Math.PI / 2, -Math.PI / 2}) {
            // At ry = ±π/2 the rotations about x and z cannot be told apart, and extraction is
            // expected to put all of it into rotX and give rotZ = 0.
            Matrix m = new EuclideanTransformation(0, 0, 0, 0.4, ry, 0).getTransformationMatrix();
            EuclideanTransformation e = new EuclideanTransformation(m);
            assertEquals(0.4, e.getRotX(), E);
            assertEquals(ry, e.getRotY(), E);
            assertEquals(0, e.getRotZ(), E);
        }
        for (Matrix m : new Matrix[] {new Matrix(3, 4), new Matrix(4, 3)}) {
            try {
                new EuclideanTransformation(m);
                fail();
            } catch (WrongTransformationMatrixException expected) {
            }
        }
    }

    @Test
    public void transformationMatrixFileAndKinectToProjector() throws Exception {
        double[][] a = {{2, 0, 0, 10}, {0, 3, 0, 20}, {0, 0, 0.5, 1}};
        String f = tmp.newFile().getPath();
        new TransformationMatrix(new Matrix(a)).saveTransMatrix(f);
        TransformationMatrix tm = new TransformationMatrix(f);
        assertArrayEquals(a, tm.getTransMatrix().getArray());
        // (1, 2, 2) maps to (2·1 + 10, 3·2 + 20, 0.5·2 + 1) = (12, 26, 2), and dividing by the
        // last row gives (6, 13).
        Vector2D v = tm.convertKinectToProjector(new Vector3D(1, 2, 2));
        assertEquals(6, v.getX(), E);
        assertEquals(13, v.getY(), E);
        // a missing file leaves a zero matrix (the error is logged)
        v = new TransformationMatrix(f + ".none").convertKinectToProjector(new Vector3D(1, 2, 2));
        assertEquals(0, v.getX(), 0);
    }

    @Test
    public void geometryRotations() {
        Vector3D v = new Vector3D(1, 1, 0);
        // findRotation turns v onto the target's direction and keeps its length, so (1, 1, 0) goes
        // to (0, 0, √2).
        assertVec(0, 0, Math.sqrt(2), Geometry.findRotation(v, new Vector3D(0, 0, 3)).transform(v));
        // quadrants III and IV: the angle branches of findZRotation
        v = new Vector3D(1, -1, 0);
        assertVec(-1, -1, 0, Geometry.findZRotation(v, new Vector3D(-2, -2, 0)).transform(v));
        // Relative to the axis point (1, 1, 0), (2, 1, 0) is (1, 0, 0). A quarter turn about +z
        // makes it (0, 1, 0), which gives (1, 2, 0).
        assertVec(1, 2, 0, Geometry.rotatePointAroundAxis(new Vector3D(2, 1, 0),
                new Vector3D(1, 1, 0), new Vector3D(0, 0, 5), Math.PI / 2));
    }

    @Test
    public void line2DSides() {
        // For the line from (0, 0) towards (4, 4), points left of it give -1 and points right of
        // it give 1. Points on it give 0, even beyond the given end points.
        Line2D l = new Line2D(0, 0, 4, 4);
        assertEquals(-1, l.pointPosition(0, 4));
        assertEquals(1, l.pointPosition(4, 0));
        assertEquals(0, l.pointPosition(-7, -7));
    }
}
