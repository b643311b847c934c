/*
 * Axis-aligned rectangle that answers whether points lie inside it and reports its bounds. All
 * three contains overloads end in the (double, double) form, which tests each axis separately with
 * within. Bounds are kept as origin plus size: the minimums are the origin, and each maximum is
 * computed as origin plus width or height.
 */
package com.prisaro.api.math.shapes;

import com.prisaro.api.math.Coordinates2D;
import com.prisaro.api.math.Vector2D;

/**
 * Axis aligned rectangle given by its origin (the minimal corner) and its sizes.
 */
public class Rectangle implements Shape2D {
    // Get()fields final
    private final double x, y, width, height;

    public Rectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return true if value lies between origin and origin + size (both included)
     */
    protected static boolean within(double value, double origin, double size) {
        // Both ends count as inside, so with origin 2 and size 3 the values 2 and 5 lie within but
        // 5.1 does not. With a negative size no value lies within.
        return value >= origin && value <= origin + size;
    }

    @Override
    public boolean contains(Vector2D position) {
        return contains(position.getX(), position.getY());
    }

    @Override
    public boolean contains(Coordinates2D position) {
        return contains(position.getX(), position.getY());
    }

    @Override
    public boolean contains(double ax, double ay) {
        // A point is inside only when both axes pass, so points on an edge or a corner count as
        // inside.
        return within(ax, x, width) && within(ay, y, height);
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getMinX() {
        return x;
    }

    @Override
    public double getMaxX() {
        // The maximum is computed as origin plus width, the same upper bound that within tests
        // against.
        return x + width;
    }

    @Override
    public double getMinY() {
        return y;
    }

    @Override
    public double getMaxY() {
        return y + height;
    }
}
