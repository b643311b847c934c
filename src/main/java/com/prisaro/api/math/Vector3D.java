package com.prisaro.api.math;

import java.io.Serializable;

import org.OpenNI.Point3D;

/**
 * Class that represents a mutable 3D vector which
 * precision is fixed to {@code double}.
 * <p/>
 * Instance operations (add, subtract, multiply, divide, norm, setVector) change this vector
 * and return it, static operations and cross and clone return new vectors.
 * The text form is the one of {@link Coordinates3D}: {@code [x; y; z]}.
 *
 */
public class Vector3D implements Serializable {

    private double x, y, z;

    public Vector3D() {
        this(0, 0, 0);
    }

    public Vector3D(double x, double y, double z) {
        setVector(x, y, z);
    }

    public Vector3D(Vector3D v) {
        this(v.x, v.y, v.z);
    }

    public Vector3D(Point3D p) {
        this(p.getX(), p.getY(), p.getZ());
    }

    public final Vector3D setVector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3D setVector(Vector3D v) {
        return setVector(v.x, v.y, v.z);
    }

    public Vector3D add(Vector3D v) {
        return setVector(x + v.x, y + v.y, z + v.z);
    }

    public Vector3D subtract(Vector3D v) {
        return setVector(x - v.x, y - v.y, z - v.z);
    }

    public Vector3D multiply(double a) {
        return setVector(x * a, y * a, z * a);
    }

    public Vector3D divide(double a) {
        return setVector(x / a, y / a, z / a);
    }

    public static Vector3D add(Vector3D a, Vector3D b) {
        return new Vector3D(a).add(b);
    }

    public static Vector3D sub(Vector3D a, Vector3D b) {
        return new Vector3D(a).subtract(b);
    }

    public static double dotProduct(Vector3D a, Vector3D b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public Vector3D cross(Vector3D v) {
        return new Vector3D(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /**
     * Scales this vector to unit size.
     * @return this vector
     */
    public Vector3D norm() {
        return divide(size());
    }

    public double size() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double dist(Vector3D v) {
        return sub(this, v).size();
    }

    public double[] toArray() {
        final double[] out = {x, y, z};
        return out;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public Vector3D clone() {
        return new Vector3D(this);
    }

    @Override
    public String toString() {
        return Coordinates3D.get(x, y, z).toString();
    }

    /**
     * Returns the vector as {@code String} with the first {@code decimals} decimal places.
     *
     * @param     decimals Number of decimal places.
     * @return    Vector as {@code String}.
     */
    public String toString(final int decimals) {
        return Coordinates3D.get(x, y, z).toString(decimals);
    }

    public static Vector3D fromString(final String str) {
        return Coordinates3D.fromString(str).asVector3D();
    }
}
