/*
 * Immutable two-component double vector with arithmetic, distance, averaging and a bracketed text
 * form. Each arithmetic method builds a new instance through get or the constructor. The length is
 * computed once at construction and cached in size for getSize. The text written by toString is
 * the text fromString reads back, with START_CHAR, END_CHAR and DELIMITER tying the two together;
 * Coordinates3D reuses these constants and the size hook.
 */
package com.prisaro.api.math;

import java.io.Serializable;

/**
 * Class that represents a basic 2D vector operations which 
 * precision is fixed to {@code double}.
 * <p/>
 * All operations are immutable.
 * 
 *
 */
public class Coordinates2D implements Serializable {
    public static Coordinates2D get(double x, double y) {
        return new Coordinates2D(x, y);
    }

    public static Coordinates2D get(Vector2D v) {
        return new Coordinates2D(v.getX(), v.getY());
    }

    public static Coordinates2D get() {
        return ZERO_VECTOR;
    }

    /**
     * Shared instance returned by get() and used by isZero. Since equals goes through
     * Double.compare, a component of -0.0 makes isZero false.
     */
    private static final Coordinates2D ZERO_VECTOR = new Coordinates2D(0, 0);

    public static final String START_CHAR = "[";
    public static final String END_CHAR = "]";
    public static final String DELIMITER = ";";

    private final double x, y;
    /**
     * Left non-final so a subclass constructor can recompute it after its own fields are set.
     * Coordinates3D needs this because its overridden size() runs here before z is assigned.
     */
    protected double size;
    private static final double TOLERANCE = 1E-50;

    /**
     * Calls the overridable size() while the object is only partly built, so an override still
     * sees its own fields at their default values.
     */
    protected Coordinates2D(double x, double y) {
        this.x = x;
        this.y = y;
        size = size();
    }

    protected double size() {
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public Coordinates2D add(Coordinates2D v) {
        return get(x + v.x, y + v.y);
    }

    public Coordinates2D substract(Coordinates2D v) {
        return get(x - v.x, y - v.y);
    }

    public Coordinates2D multiply(double vx, double vy) {
        return get(x * vx, y * vy);
    }

    public Coordinates2D multiply(Coordinates2D v) {
        return multiply(v.getX(), v.getY());
    }

    public Coordinates2D multiply(double a) {
        return multiply(a, a);
    }

    /**
     * Division by zero raises no exception: 1/0 gives Infinity, so a zero component yields an
     * infinite result, or NaN where the matching component of this is also zero.
     */
    public Coordinates2D divide(Coordinates2D v) {
        return multiply(1 / v.getX(), 1 / v.getY());
    }

    public Coordinates2D divide(double a) {
        return multiply(1 / a);
    }

    /**
     * Computes a dot product (also called scalar product) of two vectors.
     * <p/>
     * a \cdot b = a_x \cdot b_x + a_y \cdot b_y
     *
     * @param v1 The first vector
     * @param v2 The second vector
     *
     * @return The result of the computation
     */
    public static double dotProduct(Coordinates2D v1, Coordinates2D v2) {
        double out = v1.getX() * v2.getX() + v1.getY() * v2.getY();
        return out;
    }

    public double dot(Coordinates2D v) {
        return x * v.getX() + y * v.getY();
    }

    @Override
    public Coordinates2D clone() {
        return get(getX(), getY());
    }

    @Override
    public String toString() {
        return START_CHAR + x + DELIMITER + " " + y + END_CHAR;
    }
    
    /**
     * Reads the format toString writes: "[1.0; 2.0]" is trimmed and loses its brackets to give
     * "1.0; 2.0", which splits on the semicolon into "1.0" and " 2.0"; each part is then trimmed
     * and parsed. Missing brackets, a part count other than two, or a part that Double.parseDouble
     * rejects all throw NumberFormatException.
     */
    public static Coordinates2D fromString(final String str) {
        final String trimmed = str.trim();
        if (!trimmed.startsWith(START_CHAR) || !trimmed.endsWith(END_CHAR)) { 
            throw new NumberFormatException("Not a proper Coordinates2D string format: " + str + ".");
        } else {
            final String charsRemoved = trimmed.substring(START_CHAR.length(), trimmed.length() - END_CHAR.length());
            final String[] nums = charsRemoved.split(DELIMITER);
            if (nums.length != 2) {
                throw new NumberFormatException("Not a proper Coordinates2D string format: " + str + ".");
            } else {
                final double x = Double.parseDouble(nums[0].trim()); 
                final double y = Double.parseDouble(nums[1].trim());
                return new Coordinates2D(x, y); 
            }
        }
    }
    
    /** 
     * Returns coordinates as {@code String} with the first {@code decimasl} decimal places 
     * and end, start and delimeter chars.
     * 
     * @param     decimasl Number of decimal places.
     * @return    Coordinates as {@code String}.
     */
    public String toString(final int decimasl) {
        // String.format uses the default locale, so the decimal separator follows it.
        final String format = "%." + decimasl + "f";
        return String.format(START_CHAR + format + DELIMITER + " " + format + END_CHAR, x, y);
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coordinates2D)) {
            return false;
        }

        Coordinates2D that = (Coordinates2D) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (Double.compare(that.x, x) != 0) {
            return false;
        }
        if (Double.compare(that.y, y) != 0) {
            return false;
        }


        return true;
    }

    @Override
    public int hashCode() {
        long temp;
        // Maps -0.0 to the same hash as 0.0, which is allowed because unequal values may share a
        // hash.
        temp = x != 0.0d ? Double.doubleToLongBits(x) : 0L;
        int result = (int) (temp ^ (temp >>> 32));
        temp = y != 0.0d ? Double.doubleToLongBits(y) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public double dist(Coordinates2D v) {
        return Math.sqrt((v.x - x) * (v.x - x) + (v.y - y) * (v.y - y));
    }

    /**
     * Divides by the element count without a check, so an empty array gives NaN for both
     * components, and a null element throws NullPointerException.
     */
    public static Coordinates2D mean (Coordinates2D[] vectors) {
        double meanX = 0;
        double meanY = 0;
        int i;
        
        for (i = 0; i < vectors.length; i++) {
            meanX += vectors[i].getX();
            meanY += vectors[i].getY();
        }

        return new Coordinates2D(meanX/vectors.length, meanY/vectors.length);
    }

        /**
         * Counts elements while summing because an Iterable has no size. An empty one gives 0/0,
         * so both components are NaN.
         */
        public static Coordinates2D mean(Iterable<Coordinates2D> vectors) {
        double meanX = 0;
        double meanY = 0;
        int c = 0;
        
        for (Coordinates2D vector : vectors) {
            meanX += vector.getX();
            meanY += vector.getY();
            c++;
        }

        return new Coordinates2D(meanX/c, meanY/c);
    }
    
    public double[] toArray() {
        final double[] out = {x, y};
        return out;
    }
    
    public boolean isZero() {
        return equals(ZERO_VECTOR);
    }
    
    public Vector2D asVector2D() {
        return new Vector2D(x, y);
    }
    
}
