package com.prisaro.api.math;

/**
 * Utility class that compares several types.
 *
 */
public class Comparisons {

    /**
     * Absolute tolerances, the same at every magnitude.
     */
    public static final double FLOAT_PRECISION = 1e-5;
    public static final double DOUBLE_PRECISION = 1e-12;
    
    /**
     * Compares two doubles.
     * 
     *
     * @param a
     *           The first number
     * @param b
     *           The second number
     * @param precision The precision of comparison.
     * @return -1 if a < b, 0 if a == b, 1 if a > b
     */
    public static int compare(double a, double b, double precision) {
        // With NaN on either side the abs test is false, so the result is 0; signum gives exactly
        // -1, 0 or 1 for the cast.
        double c = a - b;
        if (Math.abs(c) > precision) {
            return (int) Math.signum(c);
        } else {
            return 0;
        }
    }
    
    /**
     * Compares two floats.
     *
     * @param a
     *           The first number
     * @param b
     *           The second number
     * @return -1 if a < b, 0 if a == b, 1 if a > b
     */
    public static int compareFloats(float a, float b) {
        // Floats are widened to double before subtraction.
        return compare(a, b, FLOAT_PRECISION);
    }
    
    /**
     * Compares two double.
     *
     * @param a
     *           The first number
     * @param b
     *           The second number
     * @return -1 if a < b, 0 if a == b, 1 if a > b
     */
    public static int compareDoubles(double a, double b) {
        return compare(a, b, DOUBLE_PRECISION);
    }
}
