package com.prisaro.api.math;

import Jama.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing Euclidean transformation 
 * 3 translations and 3 rotations
 *
 */
public class EuclideanTransformation {
    /**
     * Holds a 4x4 homogeneous matrix: rotation in the upper-left 3x3, translation in column 3, and
     * row 3 expected to be [0, 0, 0, 1].
     */
    Matrix transformationMatrix;
   
    /**
     * Tolerance for detecting r31 = ±1 in computeRotations and for the per-entry comparison in
     * isIdentity.
     */
    private double eps = 0.0001;
    
    /**
     * Cached parameters kept in step with the matrix by every constructor and setter; the getters
     * return these, not values re-read from the matrix.
     */
    double tx = 0.0, ty = 0.0, tz = 0.0;
    
    double rotX = 0.0, rotY = 0.0, rotZ = 0.0;
    
    /**
     * Generates identity transformation matrix
     */
    public EuclideanTransformation () {
        transformationMatrix = Matrix.identity(4, 4);
    }
    
    /**
     * Generates new transformation from matrix
     * 
     * @param transMatrix 4x4 transformation matrix
     * @throws WrongTransformationMatrixException 
     */

    public EuclideanTransformation (Matrix transMatrix) throws WrongTransformationMatrixException {
        setMatrix(transMatrix);
    }

    /**
     * Expects at least 16 comma- or newline-separated numbers, read row by row. Rotations and
     * translations are then derived from the loaded matrix.
     */
    public EuclideanTransformation (String filepath) throws FileNotFoundException {
        loadTransMatrix(filepath);
        computeRotations();
        computeTranslations();
    }

    /**
     * Returns x rotation angle
     * @return in radians
     */
    public double getRotX() {
        return rotX;
    }

    /**
     * Returns y rotation angle
     * @return in radians
     */
    public double getRotY() {
        return rotY;
    }

    /**
     * Returns z rotation angle
     * @return in radians
     */
    public double getRotZ() {
        return rotZ;
    }

    /**
     * Returns 4x4 euclidean transformation matrix
     * @return matrix
     */
    public Matrix getTransformationMatrix() {
        // Returns the internal matrix itself. Changing it does not update the cached angles or
        // translations.
        return transformationMatrix;
    }

    /**
     * Returns x translation
     * @return 
     */
    public double getTx() {
        return tx;
    }

    /**
     * Returns y translation
     * @return 
     */
    public double getTy() {
        return ty;
    }

    /**
     * Returns z translation
     * @return 
     */
    public double getTz() {
        return tz;
    }

    /**
     * Generates new transformation
     * @param tx
     * @param ty
     * @param tz
     * @param rotX
     * @param rotY
     * @param rotZ 
     */
    public EuclideanTransformation (double tx, double ty, double tz, double rotX, double rotY, double rotZ) {
        // Starts from identity because computeMatrixFromParameters never writes entries (3,0) to
        // (3,2) and relies on them being zero.
        transformationMatrix = Matrix.identity(4, 4);
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;

        computeMatrixFromParameters();
    }

    /**
     * Computes transformation matrix from given rotations and translations
     */
    private void computeMatrixFromParameters() {
        // Builds R = Rz(rotZ)·Ry(rotY)·Rx(rotX), so a point is turned about x first, then y, then
        // z. Example: rotZ = π/2 with the others 0 gives a11 = 0, a12 = -1, a21 = 1, so (1,0,0)
        // maps to (0,1,0).
        double a11 = Math.cos(rotY)*Math.cos(rotZ);
        double a12 = Math.sin(rotX)*Math.sin(rotY)*Math.cos(rotZ) - Math.cos(rotX)*Math.sin(rotZ);
        double a13 = Math.cos(rotX)*Math.sin(rotY)*Math.cos(rotZ) + Math.sin(rotX)*Math.sin(rotZ);
        double a21 = Math.cos(rotY)*Math.sin(rotZ);
        double a22 = Math.sin(rotX)*Math.sin(rotY)*Math.sin(rotZ) + Math.cos(rotX)*Math.cos(rotZ);
        double a23 = Math.cos(rotX)*Math.sin(rotY)*Math.sin(rotZ) - Math.sin(rotX)*Math.cos(rotZ);
        double a31 = -Math.sin(rotY);
        double a32 = Math.sin(rotX)*Math.cos(rotY);
        double a33 = Math.cos(rotX)*Math.cos(rotY);
       
        transformationMatrix.set(0, 0, a11);
        transformationMatrix.set(0, 1, a12);
        transformationMatrix.set(0, 2, a13);
        transformationMatrix.set(1, 0, a21);
        transformationMatrix.set(1, 1, a22);
        transformationMatrix.set(1, 2, a23);
        transformationMatrix.set(2, 0, a31);
        transformationMatrix.set(2, 1, a32);
        transformationMatrix.set(2, 2, a33);

        transformationMatrix.set(0, 3, tx);
        transformationMatrix.set(1, 3, ty);
        transformationMatrix.set(2, 3, tz);

        transformationMatrix.set(3, 3, 1.0);
    }

    /**
     * extracts rotations from transformation matrix
     */
    private void computeRotations() {
        // r31 equals -sin(rotY). When it is ±1, cos(rotY) is 0 and rotX and rotZ cannot be
        // separated. rotZ is then fixed at 0 and the whole angle goes into rotX. With rotZ = 0 and
        // rotY = -π/2, a12 = -sin(rotX) and a13 = -cos(rotX), which is why the signs are flipped
        // here.
        double r31 = transformationMatrix.get(2, 0);

        if (Math.abs(r31 - 1.0) < eps/*==1*/) {
            rotZ = 0.0;
            rotY = -Math.PI/2.0;
            rotX = Math.atan2(-transformationMatrix.get(0, 1), -transformationMatrix.get(0, 2));
        } else if (Math.abs(r31 + 1.0) < eps/*==-1*/) {
            rotZ = 0.0;
            rotY = Math.PI/2.0;
            rotX = Math.atan2(transformationMatrix.get(0, 1), transformationMatrix.get(0, 2));
        } else {
            // asin keeps rotY in [-π/2, π/2], so cos(rotY) is positive. Dividing by it leaves the
            // atan2 quadrants unchanged, and rotX and rotZ come out in (-π, π].
            rotY = -Math.asin(r31);
            rotX = Math.atan2(transformationMatrix.get(2, 1)/Math.cos(rotY), transformationMatrix.get(2, 2)/Math.cos(rotY));
            rotZ = Math.atan2(transformationMatrix.get(1, 0)/Math.cos(rotY), transformationMatrix.get(0, 0)/Math.cos(rotY));
        }
    }

    /**
     * extracts translations from transformation matrix
     */
    private void computeTranslations() {
        // Column 3 is added after rotation, so a point maps as p' = R·p + t.
        tx = transformationMatrix.get(0, 3);
        ty = transformationMatrix.get(1, 3);
        tz = transformationMatrix.get(2, 3);
    }
    
    /**
     * Sets new transformation matrix
     * @param transformationMatrix
     * @throws WrongTransformationMatrixException 
     */
    public void setMatrix(Matrix transformationMatrix) throws WrongTransformationMatrixException {
        // Only the 4x4 shape is enforced. The angles read back are meaningful only when the
        // upper-left 3x3 is a rotation.
        if (transformationMatrix.getRowDimension() != 4) {
            throw new WrongTransformationMatrixException("Matrix has wrong row dimension, should be 4");
        }

        if (transformationMatrix.getColumnDimension() != 4) {
            throw new WrongTransformationMatrixException("Matrix has wrong column dimension, should be 4");
        }

        // Keeps the caller's matrix by reference. Later setters write into that same object.
        this.transformationMatrix = transformationMatrix;
        computeRotations();
        computeTranslations();
    }

    /**
     * Checks all 16 entries, row 3 included, each within eps.
     */
    public boolean isIdentity() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (i == j) {
                    if (Math.abs(transformationMatrix.get(i, j) - 1.0) > eps) {
                        return false;
                    }
                } else {
                    if(Math.abs(transformationMatrix.get(i, j)) > eps) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * Transforms vector by matrix
     * @return Transformed vector
     */
    public Vector3D transform(Vector3D in) {
        // Row 3 is not used, so no homogeneous division takes place. The input vector is left
        // unchanged.
        Vector3D out = new Vector3D();

        out.setX(in.getX()*transformationMatrix.get(0, 0) + in.getY()
                *transformationMatrix.get(0, 1) + in.getZ()
                *transformationMatrix.get(0, 2) + transformationMatrix.get(0, 3));

        out.setY(in.getX()*transformationMatrix.get(1, 0) + in.getY()
                *transformationMatrix.get(1, 1) + in.getZ()
                *transformationMatrix.get(1, 2) + transformationMatrix.get(1, 3));

        out.setZ(in.getX()*transformationMatrix.get(2, 0) + in.getY()
                *transformationMatrix.get(2, 1) + in.getZ()
                *transformationMatrix.get(2, 2) + transformationMatrix.get(2, 3));

        return out;
    }
    
    /**
     * Transforms vector in place, faster performance, modifies the given vector object
     */
    public void fastTransform(Vector3D in) {
        // Temporaries are needed because all three rows read the original x, y and z. Writing x
        // back first would corrupt y and z.
        double x, y, z;
        
        x = in.getX()*transformationMatrix.get(0, 0) + in.getY()
                *transformationMatrix.get(0, 1) + in.getZ()
                *transformationMatrix.get(0, 2) + transformationMatrix.get(0, 3);

        y = in.getX()*transformationMatrix.get(1, 0) + in.getY()
                *transformationMatrix.get(1, 1) + in.getZ()
                *transformationMatrix.get(1, 2) + transformationMatrix.get(1, 3);

        z = in.getX()*transformationMatrix.get(2, 0) + in.getY()
                *transformationMatrix.get(2, 1) + in.getZ()
                *transformationMatrix.get(2, 2) + transformationMatrix.get(2, 3);

        in.setVector(x, y, z);
    }
    
     /**
     * returns composition of transformations that will produce the same result as
     * 
     * transformation.transform(this.transform(in))
     * 
     * Attention: because of accuracy of rotation angles extraction from matrices
     * the results of both operations can differ !!!
     * 
     * @param transformation
     * @return 
     * @throws com.prisaro.api.math.WrongTransformationMatrixException 
     */
    public EuclideanTransformation transform(EuclideanTransformation transformation)
            throws WrongTransformationMatrixException {

        Matrix transMatrix = transformation.getTransformationMatrix();

        // other × this applies this transformation first and the argument second. The angles of
        // the result are extracted again from the product.
        Matrix outMat = transMatrix.times(transformationMatrix);

        EuclideanTransformation out = new EuclideanTransformation(outMat);

        return out;
    }
    
     /**
     * 
     * @return inverse transformation
     * @throws WrongTransformationMatrixException 
     */
    public EuclideanTransformation inverse() throws WrongTransformationMatrixException {
        // Uses a general matrix inverse. For a rigid matrix the result equals [Rᵀ | -Rᵀ·t].
        Matrix outMat = transformationMatrix.inverse();

        EuclideanTransformation out = new EuclideanTransformation(outMat);

        return out;
    }
    
    /**
     * Saves transformation matrix into csv file
     * @param filepath
     * @throws IOException if the file cannot be written
     */
    public void saveTransMatrix(String filepath) throws IOException {
        OutputStreamWriter writer = null;
        
        // The whole file is built in memory and written with a single write call.
        StringBuilder sb = new StringBuilder(1024);
        
        try {
            File file = new File(filepath);
            writer = new FileWriter(file);
            
            for (int i = 0; i < transformationMatrix.getRowDimension(); i++) {
                for (int j = 0; j < transformationMatrix.getColumnDimension(); j++) {
                    sb.append(transformationMatrix.get(i, j)).
                            append(",");
                }
                
                // Drops the trailing comma, so each line reads "a,b,c,d". loadTransMatrix splits
                // on the same comma and newline delimiters.
                sb.deleteCharAt(sb.length() - 1);
                sb.append("\n");
            }
            
            writer.write(sb.toString());
            
            writer.flush();
        } catch (IOException ex) {
            Logger.getLogger(TransformationMatrix.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TransformationMatrix.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Loads transformation matrix from csv file
     * @param filepath
     * @throws FileNotFoundException 
     */
    private void loadTransMatrix(String filepath) throws FileNotFoundException {
        // A fresh 4x4 matrix guarantees the shape. An empty line gives an empty token that
        // Double.parseDouble rejects, and fewer than 16 values makes scanner.next throw. Both are
        // unchecked exceptions.
        transformationMatrix = new Matrix(4, 4);
        
        File file = new File(filepath);
        try (Scanner scanner = new Scanner(file).useDelimiter("[\n,]")) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    String s = scanner.next();
                    double d = Double.parseDouble(s);

                    transformationMatrix.set(i, j, d);
                }
            }
        }
    }
    
    /**
     * sets the **rotations**
     * @param rx
     * @param ry
     * @param rz 
     */
    public void setRotation (double rx, double ry, double rz) {
        // Rewrites the whole 3x3 block and also column 3 from the cached tx, ty and tz, so the
        // current translation is kept.
        rotX = rx;
        rotY = ry;
        rotZ = rz;

        computeMatrixFromParameters();
    }
    
    /**
     * sets **translations**
     * @param tx
     * @param ty
     * @param tz 
     */
    public void setTranslation (double tx, double ty, double tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;

        // Touches only column 3, so the rotation block is unchanged.
        transformationMatrix.set(0, 3, tx);
        transformationMatrix.set(1, 3, ty);
        transformationMatrix.set(2, 3, tz);
    }
    
    /**
     * Transforms a direction vector. The translation part is cancelled out by
     * subtracting the transformed origin, so the result is not a vector that
     * starts from the [tx, ty, tz] point, but it starts from the [0,0,0] point.
     * 
     * @param v vector
     * @return 
     */
    public Vector3D transformVector(Vector3D v) {
        // Subtracting the image of the origin removes t and leaves R·v. Example: with t = (1,2,3)
        // and no rotation, v = (1,0,0) stays (1,0,0).
        Vector3D v1 = new Vector3D(0,0,0);
        Vector3D v1t = transform(v1);
        Vector3D vt = transform(v);
        
        Vector3D out = Vector3D.sub(vt, v1t);

        return out;
    }
    
    /**
     * Shifts translations along axes by given values
     * @param x shift along x axis
     * @param y shift along y axis
     * @param z shift along z axis
     */
    public void shiftTranslation(double x, double y, double z) {
        // The shift is relative to the cached values, e.g. tx = 1 shifted by 2 becomes 3.
        tx += x;
        ty += y;
        tz += z;

        transformationMatrix.set(0, 3, tx);
        transformationMatrix.set(1, 3, ty);
        transformationMatrix.set(2, 3, tz);
    }
    
    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();

        sb.append("Euclidean Transformation: \n");

        sb.append(transformationMatrix.get(0, 0) + "; "
                + transformationMatrix.get(0, 1) + "; "
                + transformationMatrix.get(0, 2) + "; "
                + transformationMatrix.get(0, 3) + "\n");

        sb.append(transformationMatrix.get(1, 0) + "; "
                + transformationMatrix.get(1, 1) + "; "
                + transformationMatrix.get(1, 2) + "; "
                + transformationMatrix.get(1, 3) + "\n");

        sb.append(transformationMatrix.get(2, 0) + "; "
                + transformationMatrix.get(2, 1) + "; "
                + transformationMatrix.get(2, 2) + "; "
                + transformationMatrix.get(2, 3) + "\n");

        sb.append(transformationMatrix.get(3, 0) + "; "
                + transformationMatrix.get(3, 1) + "; "
                + transformationMatrix.get(3, 2) + "; "
                + transformationMatrix.get(3, 3) + "\n");

        Vector3D rot = new Vector3D(rotX, rotY, rotZ);

        Vector3D trans = new Vector3D(tx, ty, tz);

        sb.append("Rotation: " + rot.toString() + "\n");
        sb.append("Translation: " + trans.toString() + "\n");

        return sb.toString();
    }
}
