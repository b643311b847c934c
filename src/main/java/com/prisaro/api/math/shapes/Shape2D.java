/*
 * Describes a plane shape by its position, size and bounds, and tests whether it contains a point
 * given as a Vector2D, a Coordinates2D or raw x and y.
 */
package com.prisaro.api.math.shapes;

import com.prisaro.api.math.Coordinates2D;
import com.prisaro.api.math.Vector2D;

public interface Shape2D {
    
    boolean contains(Vector2D position);
    double getWidth();
    double getHeight();
    double getX();
    double getY();
    
    double getMinX();
    double getMaxX();
    double getMinY();
    double getMaxY();
    
    boolean contains(Coordinates2D position);
    boolean contains(double ax,double ay);
    
}
