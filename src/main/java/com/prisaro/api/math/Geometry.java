package com.prisaro.api.math;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.Plane3D;
import org.OpenNI.Point3D;

/**
 * This class implements some of the basic euclidean geometry operations
 * 
 */
public class Geometry {
    /**
     * Computes the solid rotation which transforms vector v1 into vector v2
     * @param v1
     * @param v2
     * @return Set of rotations transforming v1 into v2
     */
    public static EuclideanTransformation findRotation (Vector3D v1, Vector3D v2) {
        // The angle from acos lies in [0, π]. The rotation turns about v1 × v2, so a positive
        // angle carries v1 toward v2.
        double dot = Vector3D.dotProduct(v1, v2);

        double angle = Math.acos(dot/v1.size()/v2.size());

        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1-c;
        
        Vector3D a1 = v1.cross(v2);

        // The axis-angle matrix below requires a unit axis.
        a1.norm();

        // Axis-angle rotation matrix with t = 1 - cos. Example: v1 = (1,0,0), v2 = (0,1,0) gives
        // axis (0,0,1) and angle π/2, so m00 = 0, m01 = -1, m10 = 1.
        double m00 = c + a1.getX()*a1.getX()*t;
        double m11 = c + a1.getY()*a1.getY()*t;
        double m22 = c + a1.getZ()*a1.getZ()*t;

        double tmp1 = a1.getX()*a1.getY()*t;
        double tmp2 = a1.getZ()*s;
        
        double m10 = tmp1 + tmp2;
        double m01 = tmp1 - tmp2;

        tmp1 = a1.getX()*a1.getZ()*t;
        tmp2 = a1.getY()*s;
        
        double m20 = tmp1 - tmp2;
        double m02 = tmp1 + tmp2;

        tmp1 = a1.getY()*a1.getZ()*t;
        tmp2 = a1.getX()*s;
        
        double m21 = tmp1 + tmp2;
        double m12 = tmp1 - tmp2;

        Matrix m = new Matrix(4, 4);

        m.set(0, 0, m00);
        m.set(0, 1, m01);
        m.set(0, 2, m02);
        m.set(1, 0, m10);
        m.set(1, 1, m11);
        m.set(1, 2, m12);
        m.set(2, 0, m20);
        m.set(2, 1, m21);
        m.set(2, 2, m22);

        m.set(0, 3, 0.0);
        m.set(1, 3, 0.0);
        m.set(2, 3, 0.0);
        m.set(3, 0, 0.0);
        m.set(3, 1, 0.0);
        m.set(3, 2, 0.0);
        m.set(3, 3, 1.0);

        // m is always 4x4, so the constructor's dimension checks pass. The catch only satisfies
        // the checked exception.
        EuclideanTransformation rot = null;
        try {
            rot = new EuclideanTransformation(m);
        } catch (WrongTransformationMatrixException ex) {
            Logger.getLogger(Geometry.class.getName()).log(Level.SEVERE, null, ex);
        }

        return rot;
    }
    /**
     * Finds rotation around Z axis
     * @param v1
     * @param v2
     * @return 
     */
    public static EuclideanTransformation findZRotation (Vector3D v1, Vector3D v2) {
        // atan returns values in (-π/2, π/2). Adding π for negative x and 2π for negative results
        // gives an angle in [0, 2π). Example: (-1,-1) gives π/4 + π = 5π/4.
        double alpha1 = Math.atan(v1.getY()/v1.getX());
        if (v1.getX() < 0) {
            alpha1 += Math.PI;
        }
        //take the angle in first turn around
        if (alpha1 < 0) {
            alpha1 += 2*Math.PI;
        }

        double alpha2 = Math.atan(v2.getY()/v2.getX());
        if (v2.getX() < 0) {
            alpha2 += Math.PI;
        }
        //take the angle in first turn around
        if (alpha2 < 0) {
            alpha2 += 2 * Math.PI;
        }

        // The difference lies in (-2π, 2π) and is not reduced further. Example: 350° to 10° gives
        // -340°, the same turn as +20°.
        double rotZ = alpha2 - alpha1;        

        return new EuclideanTransformation(0, 0, 0, 0, 0, rotZ);
    }
    
    /**
     * 
     * @param point
     * @param plane
     * @return Distance of point and plane
     */
    @Deprecated
    public static float pointPlaneDistance(Vector3D point, Plane3D plane) {
        //General plane equation is computed
        Point3D fp = plane.getPoint();
        Point3D fn = plane.getNormal();
        // d = -n·p, so points x on the plane satisfy n·x + d = 0. The value is a true distance
        // only when the normal has unit length.
        float d = -fn.getX() * fp.getX() - fn.getY() * fp.getY() - fn.getZ() * fp.getZ();

        float dist = (float) Math.abs(fn.getX() * point.getX()
                + fn.getY() * point.getY() + fn.getZ() * point.getZ() + d);

        return dist;
    }
    
    /**
     * This function finds the shortest projection of point onto given plane
     * @param point
     * @param plane
     * @return Projection of point onto plane
     */
    @Deprecated
    public static Vector3D pointToPlaneProjection(Vector3D point, Plane3D plane) {
        // Signed offset along the normal. The projection lands on the plane only when the normal
        // has unit length.
        double distance = Vector3D.dotProduct(new Vector3D(plane.getNormal()),
                Vector3D.sub(point, new Vector3D(plane.getPoint())));

        Vector3D normal = new Vector3D(plane.getNormal());
        //Must create a copy
        Vector3D out = new Vector3D(point);

        normal.multiply(distance);

        out.subtract(normal);

        return out;
    }
    
    /**
     * Projects a vector onto a plane.
     * 
     * @param v vector to be projected
     * @param plane plane
     * @return vector
     */
    @Deprecated
    public static Vector3D vectorToPlaneProjection(Vector3D v, Plane3D plane) {
        Vector3D normal = new Vector3D(plane.getNormal());
        
        // n × v × n equals v - (n·v)·n for a unit n, which removes the normal component of v.
        Vector3D perp = normal.cross(v);
        
        Vector3D proj = perp.cross(normal);
        
        return proj;
    }
    /**
     * Finds the least squares plane incident with the given points
     * @param points
     * @return Plane
     */
    public static Plane fitPlaneToPoints(Collection<Vector3D> points) {
        if (points == null || points.size() < 3) {
            return null;
        }

        // Jama's SVD needs at least as many rows as columns. With three points the fourth row
        // stays zero, which does not change the fit.
        Matrix A = new Matrix(Math.max(points.size(), 4), 4);

        int i = 0;
        for (Vector3D point: points) {
            A.set(i, 0, point.getX());
            A.set(i, 1, point.getY());
            A.set(i, 2, point.getZ());
            A.set(i, 3, 1);

            i++;
        }

        // Solves A·[a b c d]ᵀ ≈ 0. The last column of V belongs to the smallest singular value and
        // minimizes the residual. The four coefficients have unit norm together, not the normal
        // alone.
        SingularValueDecomposition svdA = A.svd();

        Matrix v = svdA.getV();

        return new Plane(v.get(0, 3), v.get(1, 3), v.get(2, 3), v.get(3, 3));
    }
    
    /**
     * Projects point onto given plane, modifies the given point
     * @param plane
     * @param point
     */
    public static void projectPointToPlane(Plane plane, Vector3D point) {
        Vector3D norm = plane.getNormal();
        
        double a = norm.getX();
        double a2 = Math.pow(a, 2);
        double b = norm.getY();
        double b2 = Math.pow(b, 2);
        double c = norm.getZ();
        double c2 = Math.pow(c, 2);
        double d = plane.getD();
        double e = point.getX();
        double f = point.getY();
        double g = point.getZ();
        
        double normVSize2 = a2 + b2 + c2;
        
        // Closed form of P - ((n·P + d)/|n|²)·n. This holds for a normal of any length, such as
        // the one fitPlaneToPoints returns.
        double x = -(-e*b2 + a*f*b - e*c2 + a*g*c + a*d)/normVSize2;
        double y = -(-f*a2 + b*e*a - f*c2 + b*g*c + b*d)/normVSize2;
        double z = -(-g*a2 + c*e*a - g*b2 + c*f*b + c*d)/normVSize2;
        
        point.setVector(x, y, z);
    }
    
    /**
     * Projects point onto given plane
     * @param plane
     * @param point
     * @return new point lying on given plane
     */
    public static Vector3D projectPointToPlaneNew(Plane plane, Vector3D point) {
        // Works on a clone, so the caller's point is not modified.
        Vector3D newPoint = point.clone();
        
        projectPointToPlane(plane, newPoint);
        
        return newPoint;
    }
    
    /**
     * This function rotates point around given axis by given angle in radians
     * @param point
     * @param axisDirection
     * @param axisPoint
     * @param angle radians
     * @return
     */
    public static Vector3D rotatePointAroundAxis(Vector3D point, Vector3D axisPoint,
            Vector3D axisDirection, double angle) {
        // The formulas below need a unit direction (u, v, w), so a normalized copy is used.
        Vector3D axisDirNorm = new Vector3D (axisDirection);
        
        axisDirNorm = axisDirNorm.norm();
        
        double x = point.getX();
        double y = point.getY();
        double z = point.getZ();
        
        double a = axisPoint.getX();
        double b = axisPoint.getY();
        double c = axisPoint.getZ();
        
        double u = axisDirNorm.getX();
        double v = axisDirNorm.getY();
        double w = axisDirNorm.getZ();
        
        // Rotates about the line through (a,b,c) with direction (u,v,w) by the right-hand rule.
        // Example: (1,0,0) about the z axis through the origin by π/2 gives (0,1,0).
        double x1 = (a*(v*v + w*w) - 
                u*(b*v + c*w - u*x - v*y - w*z))
                *(1 - Math.cos(angle)) + x*Math.cos(angle) + (-c*v + b*w - w*y + v*z)
                *Math.sin(angle);
                
        double y1 = (b*(u*u + w*w) - 
                v*(a*u + c*w - u*x - v*y - w*z))
                *(1 - Math.cos(angle)) + y*Math.cos(angle) + (c*u - a*w + w*x - u*z)
                *Math.sin(angle);
                
        double z1 = (c*(u*u + v*v) - 
                w*(a*u + b*v - u*x - v*y - w*z))
                *(1 - Math.cos(angle)) + z*Math.cos(angle) + (-b*u + a*v - v*x + u*y)
                *Math.sin(angle);
        
        Vector3D out = new Vector3D(x1, y1, z1);
        
        return out;
    }
}
