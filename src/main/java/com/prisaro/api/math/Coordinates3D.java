/*
 * Extends the 2D vector with a z component, and its 3D overloads of arithmetic, parsing and
 * averaging, plus the cross product, return Coordinates3D. x and y stay in the parent and are read
 * through getX and getY, while z lives here. The constructor must recompute the cached length
 * after z is assigned, because the parent constructor has already stored a length computed while z
 * was still zero. The 3D methods take Coordinates3D parameters, so they overload rather than
 * override the parent's add, substract, multiply(Coordinates2D) and dist; which version runs
 * depends on the static type of the argument.
 */
package com.prisaro.api.math;

/**
 * Class that represents a basic 3D vector operations which 
 * precision is fixed to {@code double}.
 * <p/>
 * All operations are immutable.
 * 
 *
 */
public class Coordinates3D extends Coordinates2D {

    public static Coordinates3D get(double x, double y, double z) {
        return new Coordinates3D(x, y, z);
    }

    public static Coordinates3D get(Vector3D v) {
        return new Coordinates3D(v.getX(), v.getY(), v.getZ());
    }

    public static Coordinates3D get() {
        return ZERO_VECTOR;
    }

    private final double z;
    /**
     * Hides the parent's private zero instance, so get() and isZero here use the three-component
     * zero.
     */
    private static final Coordinates3D ZERO_VECTOR = new Coordinates3D(0, 0, 0);

    protected Coordinates3D(double x, double y, double z) {
        super(x, y);
        this.z = z;
        // Without this line size would keep the value stored by the parent constructor: for (3, 4,
        // 12) that is sqrt(9+16+0) = 5 instead of 13.
        size = size();
    }
    

    /**
     * Reads the fields through the getters, and during the parent constructor getZ() still returns
     * 0.
     */
    @Override
    protected double size() {
        return Math.sqrt(Math.pow(getX(), 2) + Math.pow(getY(), 2) + Math.pow(getZ(), 2));
    }

    public Coordinates3D add(Coordinates3D v) {
        return new Coordinates3D(getX() + v.getX(), getY() + v.getY(), getZ() + v.getZ());
    }

    public Coordinates3D substract(Coordinates3D v) {
        return new Coordinates3D(getX() - v.getX(), getY() - v.getY(), getZ() - v.getZ());
    }

    public Coordinates3D multiply(double x, double y, double z) {
        return new Coordinates3D(getX() * x, getY() * y, getZ() * z);
    }

    public Coordinates3D multiply(Coordinates3D v) {
        return multiply(v.getX(), v.getY(), v.getZ());
    }

    /**
     * Overrides the parent's scalar multiply so that divide(double), and any caller holding a
     * Coordinates2D reference, gets a 3D result with z scaled as well.
     */
    @Override
    public Coordinates3D multiply(double a) {
        return multiply(a, a, a);
    }

    /**
     * As in the parent, a zero component gives an infinite or NaN result rather than an exception.
     */
    public Coordinates3D divide(Coordinates3D v) {
        return multiply(1 / v.getX(), 1 / v.getY(), 1 / v.getZ());
    }

    @Override
    public Coordinates3D divide(double a) {
        return multiply(1 / a);
    }

    /**
     * Reuses the parent's x-y dot product and adds the z term, e.g. (1,2,3)·(4,5,6) = (4+10) + 18
     * = 32.
     */
    public double dot(Coordinates3D v) {
        return super.dot(v) + getZ() * v.getZ();
    }

    @Override
    public Coordinates3D clone() {
        return get(getX(), getY(), getZ());
    }

    @Override
    public String toString() {
        return START_CHAR + getX() + DELIMITER + " " + getY() + DELIMITER + " " + getZ() + END_CHAR;
    }
    
    /** 
     * Returns coordinates as {@code String} with the first {@code decimasl} decimal places 
     * and end, start and delimeter chars.
     * 
     * @param     decimasl Number of decimal places.
     * @return    Coordinates as {@code String}.
     */
    @Override
    public String toString(final int decimasl) {
        final String format = "%." + decimasl + "f";
        return String.format(START_CHAR + format + DELIMITER + " " + format + DELIMITER + " " + format + END_CHAR, getX(), getY(), getZ());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coordinates3D)) {
            return false;
        }
        // The parent check compares x and y, so this method only needs to compare z.
        if(!super.equals(o)) {
            return false;
        }

        Coordinates3D that = (Coordinates3D) o;

        if (Double.compare(that.z, z) != 0) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds z into the parent's x-y hash with the same multiplier 31, mapping -0.0 to the 0.0
        // hash as the parent does.
        int result = super.hashCode();
        long temp;
        temp = z != 0.0d ? Double.doubleToLongBits(z) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public double dist(Coordinates3D v) {
        return Math.sqrt(Math.pow(v.getX() - getX(), 2) + Math.pow(v.getY() - getY(), 2) + Math.pow(v.getZ() - getZ(), 2));
    }

    @Override
    public double[] toArray() {
        final double[] out = {getX(), getY(), getZ()};
        return out;
    }
    
    @Override
    public boolean isZero() {
        return equals(ZERO_VECTOR);
    }

    public Vector3D asVector3D() {
        return new Vector3D(getX(), getY(), getZ());
    }

    public final double getZ() {
        return z;
    }
    
    /**
     * Cross product of this and v: for (1,0,0) × (0,1,0) the components are 0·0−0·1 = 0, 0·0−1·0 =
     * 0 and 1·1−0·0 = 1, giving (0,0,1).
     */
    public Coordinates3D cross(Coordinates3D v) {
        // cx = aybz − azby
        // cy = azbx − axbz
        // cz = axby − aybx
        return new Coordinates3D(this.getY() * v.getZ() - this.getZ() * v.getY(),
                                 this.getZ() * v.getX() - this.getX() * v.getZ(),
                                 this.getX() * v.getY() - this.getY() * v.getX());
    }
    
    /**
     * Parses the same way as the parent but expects three semicolon-separated parts, so "[1.0;
     * 2.0; 3.0]" parses while a two-part string throws NumberFormatException.
     */
    public static Coordinates3D fromString(final String str) {
        final String trimmed = str.trim();
        if (!trimmed.startsWith(START_CHAR) || !trimmed.endsWith(END_CHAR)) { 
            throw new NumberFormatException("Not a proper Coordinates3D string format: " + str + ".");
        } else {
            final String charsRemoved = trimmed.substring(START_CHAR.length(), trimmed.length() - END_CHAR.length());
            final String[] nums = charsRemoved.split(DELIMITER);
            if (nums.length != 3) {
                throw new NumberFormatException("Not a proper Coordinates3D string format: " + str + ".");
            } else {
                final double x = Double.parseDouble(nums[0].trim()); 
                final double y = Double.parseDouble(nums[1].trim());
                final double z = Double.parseDouble(nums[2].trim());
                return new Coordinates3D(x, y, z); 
            }
        }
    }
    
    /**
     * Averages each component over the array. An empty array gives NaN components, and a null
     * element throws NullPointerException.
     */
    public static Coordinates3D mean3D (Coordinates3D[] vectors) {
        double meanX = 0;
        double meanY = 0;
        double meanZ = 0;
        int i;
        
        for (i = 0; i < vectors.length; i++) {
            meanX += vectors[i].getX();
            meanY += vectors[i].getY();
            meanZ += vectors[i].getZ();
        }

        return new Coordinates3D(meanX/vectors.length, meanY/vectors.length, meanZ/vectors.length);
    }

    /**
     * Counts while iterating because an Iterable has no size, so an empty one yields NaN
     * components.
     */
    public static Coordinates3D mean3D (Iterable<Coordinates3D> vectors) {
        double meanX = 0;
        double meanY = 0;
        double meanZ = 0;
        int c = 0;
        
        for (Coordinates3D vector : vectors) {
            meanX += vector.getX();
            meanY += vector.getY();
            meanZ += vector.getZ();
            c++;
        }

        return new Coordinates3D(meanX/c, meanY/c, meanZ/c);
    }
}
