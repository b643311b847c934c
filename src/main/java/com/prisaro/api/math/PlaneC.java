package com.prisaro.api.math;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.Collection;

/**
 * Class that represents a plane (normal equation)
 *
 */
public class PlaneC {

    /**
     * Normal vector to the plane. Always normalized.
     */
    private final Coordinates3D normal;
    /**
     * Point contained in the plane.
     */
    private final Coordinates3D point;
    /**
     * d coefficient of the plane normal equation
     */
    private final double d;
    private static final String DELIMITER = ",";
    private static final String SIGN = ":";

    public PlaneC(Coordinates3D normal, Coordinates3D point) {
        // divide returns the unit normal that is stored. A zero-length normal has no unit
        // direction.
        this.normal = normal.divide(normal.size());
        this.point = point;
        d = calculateD();
    }

    @Override
    public String toString() {
        return "normal" + SIGN + normal.toString() + DELIMITER
                + " point" + SIGN + point.toString();
    }

    public String toString(int decimals) {
        return "normal" + SIGN + normal.toString(decimals) + DELIMITER
                + " point" + SIGN + point.toString(decimals);
    }

    /**
     * Parses a PlaneC object from a string
     *
     * @param str The string produced by {@link #toString()}.
     *
     * @return null if the string does not have exactly two parts.
     */
    public static PlaneC fromString(String str) {

        // This splits on ',' and expects exactly two parts. Vector text that contains commas
        // yields null.
        String[] parts = str.split(DELIMITER);
        if (parts.length != 2) {
            return null;
        }
        String s;
        int idx;
        s = parts[0];
        idx = s.lastIndexOf(SIGN);
        if (idx == -1) {
            throw new NumberFormatException("Not a proper Plane string format: " + str + ".");
        }
        String vectorStr = s.substring(idx + 1).trim();
        Coordinates3D v1 = Coordinates3D.fromString(vectorStr);

        s = parts[1];
        idx = s.lastIndexOf(SIGN);
        if (idx == -1) {
            throw new NumberFormatException("Not a proper Plane string format: " + str + ".");
        }
        vectorStr = s.substring(idx + 1).trim();
        Coordinates3D v2 = Coordinates3D.fromString(vectorStr);

        // The first vector is the normal and is renormalized. The second vector is the point.
        return new PlaneC(v1, v2);
    }

    /**
     * Creates a {@link PlaneC} given the plane normal equation: a*x + b*y + c*z +
     * d = 0
     *
     * @param a The a coefficient of the plane normal equation.
     * @param b The b coefficient of the plane normal equation.
     * @param c The c coefficient of the plane normal equation.
     * @param d The d coefficient of the plane normal equation.
     *
     * @throws ArithmeticException If the given plane parameters result in a wrong
     * plane definition for this class.
     */
    public PlaneC(double a, double b, double c, double d) {
        Coordinates3D v = Coordinates3D.get(a, b, c);
        // Example: a=0, b=0, c=2, d=-4 gives normal (0,0,1), point (0,0,2) and d=-2. The stored d
        // is recomputed for the unit normal.
        this.normal = v.divide(v.size());
        this.point = Coordinates3D.get(0, 0, -d / c);
        this.d = calculateD();
        // A c within the Comparisons tolerance of zero throws.
        if (Comparisons.compareDoubles(c, 0) == 0) {
            throw new ArithmeticException("Plane normal equation has c=0");
        }
    }

    public Coordinates3D getNormal() {
        return this.normal.clone();
    }

    public Coordinates3D getPoint() {
        return this.point.clone();
    }

    private double calculateD() {
        // Chosen so that normal·x + d = 0 for points on the plane.
        return -normal.dot(point);
    }

    public double getD() {
        return d;
    }

    /**
     * Computes the distance from the given point to this plane.
     *
     * @param point The point for which to calculate the distance to the plane.
     *
     * @return The distance between the point and the plane.
     */
    public double pointDistance(Coordinates3D point) {
        return Math.abs(normal.dot(point) + d);
    }


    /**
     * Returns the projection of a point to this plane
     */
    public Coordinates3D projectPointToPlane(Coordinates3D point) {
        // This is a signed distance, because the normal is unit length. Example: for plane z=2 and
        // point (1,1,5) the distance is 3 and the result is (1,1,2).
        double distance = normal.dot(point) + d;
        Coordinates3D v = normal.multiply(distance);
        return point.substract(v);
    }

    /**
     * Returns the projection of a point to this plane, computed from the plane
     * equation coefficients.
     */
    public Coordinates3D projectPointToPlaneFaster(Coordinates3D point) {
        // This equals projectPointToPlane only while the normal has unit length. A new value is
        // returned.
        double a = normal.getX();
        double a2 = Math.pow(a, 2);
        double b = normal.getY();
        double b2 = Math.pow(b, 2);
        double c = normal.getZ();
        double c2 = Math.pow(c, 2);
        double e = point.getX();
        double f = point.getY();
        double g = point.getZ();
        double x = -(-e * b2 + a * f * b - e * c2 + a * g * c + a * d);
        double y = -(-f * a2 + b * e * a - f * c2 + b * g * c + b * d);
        double z = -(-g * a2 + c * e * a - g * b2 + c * f * b + c * d);
        return Coordinates3D.get(x, y, z);
    }

    /**
     * Returns the projection of a vector to this plane. If a vector is parallel
     * to the plane normal, the projection will be a (0,0,0) vector.
     *
     */
    public Coordinates3D projectVectorToPlane(Coordinates3D v) {
        // (n×v)×n = v - (n·v)n. This strips the normal component.
        Coordinates3D perp = this.normal.cross(v);
        Coordinates3D proj = perp.cross(this.normal);
        return proj;
    }

    /**
     * Computes the best fitting plane (SVD method) for a set of points (minimum 3
     * points are required!).
     *
     * @param points The points to fit.
     *
     * @return null if the set has less than 3 points.
     */
    public static PlaneC fitPlaneToPoints(Collection<Coordinates3D> points) {
        if (!(points == null || points.size() < 3)) {
            // There are at least 4 rows, because JAMA's SVD needs rows ≥ columns. A padding row
            // stays zero and does not affect the fit.
            Matrix A = new Matrix(Math.max(points.size(), 4), 4);
            int i = 0;

            for (Coordinates3D point : points) {
                A.set(i, 0, point.getX());
                A.set(i, 1, point.getY());
                A.set(i, 2, point.getZ());
                A.set(i, 3, 1);
                i++;
            }

            SingularValueDecomposition svdA = A.svd();
            Matrix v = svdA.getV();

            // The last column of V is the smallest-residual unit (a,b,c,d). A vertical fit (c≈0)
            // throws.
            return new PlaneC(v.get(0, 3), v.get(1, 3), v.get(2, 3), v.get(3, 3));
        }
        return null;
    }
}
