package com.prisaro.api.math;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;

/**
 * Class that represens a plane (normal equation)
 * 
 */
public class Plane {

  /**
   * Normal vector to the plane. Always normalized.
   */
  private final Vector3D normal;
  /**
   * Point contained in the plane.
   */
  private final Vector3D point;
  /**
   * d coefficient of the plane normal equation
   */
  private final double d;
  private static final String DELIMITER = ",";
  private static final String SIGN = ":";

  /**
   * The normal is normalized on its clone, not on the argument. A zero-length normal leaves
   * nothing to normalize by.
   */
  public Plane(Vector3D normal, Vector3D point) {
    this.normal = normal.clone();
    this.normal.divide(this.normal.size());
    this.point = point.clone();
    d = calculateD();
  }

  /**
   * The normal is (p2-p1)×(p3-p1), so its direction follows the point order. Swapping two points
   * flips the normal and the sign of pointDistanceNonAbsolute. Collinear points give a zero cross
   * product.
   */
  public Plane(Vector3D point1, Vector3D point2, Vector3D point3) {
    this.point = point1.clone();
    Vector3D v1 = Vector3D.sub(point2, point1);
    Vector3D v2 = Vector3D.sub(point3, point1);
    this.normal = v1.cross(v2).norm();
    d = calculateD();
  }

  @Override
  public String toString() {
    // fromString splits on ',' and expects exactly two parts, so this only parses back while the
    // vector text has no commas.
    return "normal" + SIGN + normal.toString() + DELIMITER
      + " point" + SIGN + point.toString();
  }

  /**
   * Parses a Plane object from a string
   *
   * @param str The string produced by {@link #toString()}.
   *
   * @return null if the string does not have exactly two parts.
   */
  public static Plane fromString(String str) {

    String[] parts = str.split(DELIMITER);
    if (parts.length != 2) {
      return null;
    }
    String s;
    int idx;
    s = parts[0];
    // lastIndexOf takes everything after the last ':', so the "normal" and "point" labels are
    // never checked.
    idx = s.lastIndexOf(SIGN);
    if (idx == -1) {
      throw new NumberFormatException("Not a proper Plane string format: " + str + ".");
    }
    String vectorStr = s.substring(idx + 1).trim();
    Vector3D v1 = Vector3D.fromString(vectorStr);

    s = parts[1];
    idx = s.lastIndexOf(SIGN);
    if (idx == -1) {
      throw new NumberFormatException("Not a proper Plane string format: " + str + ".");
    }
    vectorStr = s.substring(idx + 1).trim();
    Vector3D v2 = Vector3D.fromString(vectorStr);

    // The first vector is the normal and is renormalized here. The second vector is the point.
    return new Plane(v1, v2);
  }

  /**
   * Creates a {@link Plane} given the plane normal equation: a*x + b*y + c*z + d = 0
   *
   * @param a The a coefficient of the plane normal equation.
   * @param b The b coefficient of the plane normal equation.
   * @param c The c coefficient of the plane normal equation.
   * @param d The d coefficient of the plane normal equation.
   *
   * @throws ArithmeticException If the given plane parameters result in a wrong plane
   * definition for this class.
   */
  public Plane(double a, double b, double c, double d) {
    // Example: a=0, b=0, c=2, d=-4 gives normal (0,0,1), point (0,0,2) and a stored d of -2. d is
    // recomputed against the unit normal, so getD differs from the argument unless (a,b,c) has
    // length 1.
    this.normal = new Vector3D(a, b, c);
    this.normal.divide(normal.size());
    this.point = new Vector3D(0, 0, -d / c);
    this.d = calculateD();
    // The check uses the Comparisons tolerance, so a c near zero also throws.
    if (Comparisons.compareDoubles(c, 0) == 0) {
      throw new ArithmeticException("Plane normal equation has c=0");
    }
  }

  public Vector3D getNormal() {
    return this.normal.clone();
  }

  public Vector3D getPoint() {
    return this.point.clone();
  }

  /**
   * Chosen so that normal·x + d = 0 for every point x on the plane.
   */
  private double calculateD() {
    return -Vector3D.dotProduct(normal, point);
  }

  public double getD() {
    return d;
  }

  /**
   * Computes the distance from the given point to this plane.
   *
   * @param point The point for which to calculate the distance to the plane.
   *
   * @return The distance between the point and the plane.
   */
  public double pointDistance(Vector3D point) {
    // This is the Euclidean distance only because the normal is unit length.
    return Math.abs(Vector3D.dotProduct(normal, point) + d);
  }

  /**
   * The result is positive on the side the normal points to and negative on the other side.
   */
  public double pointDistanceNonAbsolute(Vector3D point) {
    return Vector3D.dotProduct(normal, point) + d;
  }

  /**
   * Returns the xyz coordinates of the projection of a given point to this plane.
   */
  public Vector3D projectPointToPlane(Vector3D point) {
    // Example: for plane z=2 (normal (0,0,1), d=-2) and point (1,1,5), the distance is 3 and the
    // result is (1,1,2).
    double distance = this.pointDistanceNonAbsolute(point);
    Vector3D scaledNormal = new Vector3D(normal);
    Vector3D out = point.clone();
    scaledNormal.multiply(distance);
    out.subtract(scaledNormal);
    return out;
  }

  /**
   * Projects the given point onto this plane, overwriting its coordinates.
   */
  public void projectPointToPlaneFaster(Vector3D point) {
    // This closed form reduces to p - (n·p + d)n only when a²+b²+c²=1. The argument itself is
    // overwritten.
    double a = normal.getX();
    double a2 = Math.pow(a, 2);
    double b = normal.getY();
    double b2 = Math.pow(b, 2);
    double c = normal.getZ();
    double c2 = Math.pow(c, 2);
    double e = point.getX();
    double f = point.getY();
    double g = point.getZ();
    double x = -(-e * b2 + a * f * b - e * c2 + a * g * c + a * d);
    double y = -(-f * a2 + b * e * a - f * c2 + b * g * c + b * d);
    double z = -(-g * a2 + c * e * a - g * b2 + c * f * b + c * d);
    point.setVector(x, y, z);
  }

  /**
   * Returns the projection of a vector to this plane. If a vector is parallel to the plane
   * normal, the projection will be a (0,0,0) vector.
   */
  public Vector3D projectVectorToPlane(Vector3D v) {
    // (n×v)×n = v - (n·v)n for a unit normal. This removes the normal component of v.
    Vector3D normalVec = new Vector3D(this.normal);
    Vector3D perp = normalVec.cross(v);
    Vector3D proj = perp.cross(normalVec);
    return proj;
  }

  /**
   * Computes the best fitting plane (SVD method) for a set of points (minimum 3 points are
   * required!).
   *
   * @param points The points to fit.
   *
   * @return null if the set has less than 3 points.
   */
  public static Plane fitPlaneToPoints(Collection<Vector3D> points) {
    if (!(points == null || points.size() < 3)) {
      // JAMA's SVD needs at least as many rows as columns. With 3 points the fourth row stays
      // zero, and a zero row does not change the fit.
      Matrix A = new Matrix(Math.max(points.size(), 4), 4);
      int i = 0;

      for (Vector3D point : points) {
        A.set(i, 0, point.getX());
        A.set(i, 1, point.getY());
        A.set(i, 2, point.getZ());
        // The 1 in the last column makes each row times (a,b,c,d) equal the residual
        // a·x+b·y+c·z+d.
        A.set(i, 3, 1);
        i++;
      }

      SingularValueDecomposition svdA = A.svd();
      Matrix v = svdA.getV();

      // The last column of V belongs to the smallest singular value. It is the unit (a,b,c,d) with
      // the least squared residual. A fit with c≈0 (a vertical plane) throws in the constructor.
      return new Plane(v.get(0, 3), v.get(1, 3), v.get(2, 3), v.get(3, 3));
    }
    return null;
  }

  /**
   * Computes the intersection between a line (parameterized with a point and a direction) and this
   * plane
   *
   * @param linePoint A point belonging to the line
   * @param lineDirection A vector with the lines direction
   *
   * @return The point where the line and the plane intersect.
   */
  public Vector3D intersectionWithLine(Vector3D linePoint, Vector3D lineDirection) {
    Vector3D w = Vector3D.sub(point, linePoint);
    // A direction parallel to the plane makes the divisor zero, so the coordinates come out
    // infinite or NaN.
    double t = Vector3D.dotProduct(w, this.normal) / Vector3D.dotProduct(lineDirection, this.normal);
    Vector3D out = new Vector3D(lineDirection);
    out.multiply(t);
    out.add(linePoint);
    return out;
  }

  public String toString(int decimals) {
    return "normal" + SIGN + normal.toString(decimals) + DELIMITER
      + " point" + SIGN + point.toString(decimals);
  }

  public void saveToFile(String filepath) throws IOException {
    File file = new File(filepath);
    OutputStreamWriter writer = new FileWriter(file);
    try {
      // This writes the full-precision toString() so loadFromFile can read it back. An existing
      // file is overwritten.
      writer.write(toString());
      writer.flush();
    } finally {
      writer.close();
    }
  }

  public static Plane loadFromFile(String filepath) throws IOException {
    String content = Plane.readFileAsString(filepath);
    // This returns null when the text does not split into exactly two comma-separated parts.
    Plane out = Plane.fromString(content);
    return out;
  }

  private static String readFileAsString(String filePath) throws IOException {
    StringBuilder fileData = new StringBuilder();
    BufferedReader reader
      = new BufferedReader(new FileReader(filePath));
    char[] buf = new char[1024];
    int numRead;
    try {
      // A trailing newline is kept in the text. fromString trims it from the last part.
      while ((numRead = reader.read(buf)) != -1) {
        String readData = String.valueOf(buf, 0, numRead);
        fileData.append(readData);
        buf = new char[1024];
      }
    } finally {
      reader.close();
    }
    return fileData.toString();
  }
}
