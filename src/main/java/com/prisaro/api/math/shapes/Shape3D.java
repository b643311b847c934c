/*
 * Extends Shape2D with depth, z bounds and containment of a Vector3D point.
 */
package com.prisaro.api.math.shapes;

import com.prisaro.api.math.Vector3D;

public interface Shape3D extends Shape2D{

    boolean contains(Vector3D v);

    double getDepth();

    double getZ();

    double getMinZ();

    double getMaxZ();
    
}
