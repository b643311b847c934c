/*
 * Models a plane as a point on it plus a normal vector, built from an OpenNI plane, from a point
 * and normal, or from three points. It gives the distance from a point to the plane and projects
 * points and vectors onto it.
 */
package com.prisaro.api.scene;

import com.prisaro.api.math.Vector3D;

import org.OpenNI.Plane3D;

public class Floor
{
    Vector3D floorPoint;
    Vector3D floorNormal;

    public Floor(Plane3D plane)
    {
        floorPoint = new Vector3D(plane.getPoint());
        floorNormal = new Vector3D(plane.getNormal());
    }
    public Floor(Vector3D point, Vector3D normalVector)
    {
        floorPoint = point;
        // Stores the caller's objects, so later changes to them move this floor.
        floorNormal = normalVector;
    }
    public Floor(Vector3D point1, Vector3D point2, Vector3D point3)
    {
        Vector3D v1 = Vector3D.sub(point3, point2);
        Vector3D v2 = Vector3D.sub(point1, point2);
        // The normal is (p3−p2)×(p1−p2), scaled to unit length so distance results are in real
        // units.
        floorNormal = new Vector3D(v1.cross(v2));
        floorNormal.divide(floorNormal.size());
        floorPoint = new Vector3D(point2);
    }

    public Vector3D getFloorPoint()
    {
        return floorPoint;
    }
    public Vector3D getFloorNormal()
    {
        return floorNormal;
    }
    public double pointDistance(Vector3D point)
    {
        double a,b,c,d;
        a = floorNormal.getX();
        b = floorNormal.getY();
        c = floorNormal.getZ();
        // Plane equation ax+by+cz+d=0. With normal (0,1,0) and floor point (0,-1,0), d is 1, and
        // point (3,4,0) gives |4+1| = 5.
        d = - a*floorPoint.getX() - b*floorPoint.getY() - c*floorPoint.getZ();

        double dist = Math.abs(a*point.getX() + b*point.getY() + c*point.getZ() + d);
        return dist;
    }

    public Vector3D projectPointToFloor(Vector3D point)
    {
        double distance = Vector3D.dotProduct(Vector3D.sub(point, floorPoint), floorNormal); // signed: a point below comes up
        Vector3D normal = new Vector3D(floorNormal);
        Vector3D out = new Vector3D(point);
        // With normal (0,1,0) through the origin, point (2,5,1) has distance 5 and projects to
        // (2,0,1).
        normal.multiply(distance);
        out.subtract(normal);
        return out;
        
    }

    /**
     * Project a vector perpendicular to floor normal
     * @param v
     * @return
     */
    public Vector3D projectVectorToFloor(Vector3D v)
    {
        Vector3D normal = new Vector3D(floorNormal);
        Vector3D perp = normal.cross(v);
        // (n×v)×n equals v(n·n) − n(n·v), which removes the normal part of v. For unit n,
        // v=(1,1,0) and n=(0,1,0) gives (1,0,0).
        Vector3D proj = perp.cross(normal);

        return proj;
    }

}
