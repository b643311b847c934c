/*
 * Turns Rectangle's x, y, width and height into a box by adding a z start and a depth. The z
 * bounds are fixed at construction. The 3D containment tests pass each axis's coordinate, start
 * and extent to within, and a point is inside only when all three axes pass.
 */
package com.prisaro.api.math.shapes;

import com.prisaro.api.math.Coordinates3D;
import com.prisaro.api.math.Vector2D;
import com.prisaro.api.math.Vector3D;

import java.util.logging.Logger;

public class Block extends Rectangle implements Shape3D{
    // Get()fields final
    private final double z, depth;
    // Calculated final fields    
    private final double minZ, maxZ;   

    public Block(double x, double y,double z, double width, double height, double depth) {
        super(x, y, width, height);
        this.z  = z;
        this.depth = depth;
        // pre-calculate..
        minZ = z;
        // The bound is precomputed once because the fields are final, e.g. z 10 and depth 5 give
        // maxZ 15. A negative depth leaves maxZ below minZ.
        maxZ = z + depth;
    }   

    @Override
    public double getDepth() {
        return depth;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public double getMinZ() {
        return minZ;
    }

    @Override
    public double getMaxZ() {
        return maxZ;
    }

    @Override
    public boolean contains(Vector3D v) {
        // Evaluation short-circuits, so z is checked only when x and y pass.
        return within(v.getX(), getX(), getWidth()) &&
               within(v.getY(), getY(), getHeight()) && 
               within(v.getZ(), z, depth);
    }
    
    public boolean contains(Coordinates3D v) {
        return within(v.getX(), getX(), getWidth()) &&
               within(v.getY(), getY(), getHeight()) && 
               within(v.getZ(), z, depth);
    }

    @Override
    public boolean contains(Vector2D v) {
        // Only Rectangle's 2D test runs here, so z and depth play no part, and a warning is logged
        // on every call.
        Logger.getLogger(Block.class.getName()).warning("Vectro2D "
                + "used as a point to contains method of Shape3D object");
        return super.contains(v);
    }    
    
    /**
     * Each call builds a new vector from the current coordinates.
     */
    public Vector3D getOrigin(){
        return new Vector3D(getX(), getY(), z);
    }
    
    public Vector3D getSizes(){
        return new Vector3D(getWidth(), getHeight(), getDepth());
    }
    
}
