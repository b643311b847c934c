package com.prisaro.api.math;

import java.io.Serializable;

/**
 * Class that represents a mutable 2D vector which
 * precision is fixed to {@code double}; the 2D counterpart of {@link Vector3D}.
 * <p/>
 * Instance operations (add, divide, setVector) change this vector and return it.
 *
 */
public class Vector2D implements Serializable {

    private double x, y;

    public Vector2D() {
        this(0, 0);
    }

    public Vector2D(double x, double y) {
        setVector(x, y);
    }

    public final Vector2D setVector(double x, double y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2D setVector(Vector2D v) {
        return setVector(v.x, v.y);
    }

    public Vector2D add(Vector2D v) {
        return setVector(x + v.x, y + v.y);
    }

    public Vector2D divide(double a) {
        return setVector(x / a, y / a);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
