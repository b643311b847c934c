/*
 * Holds a 3x4 matrix that maps 3D points to 2D coordinates and stores it as comma-separated text,
 * one row per line. The matrix comes from a constructor argument, the setter, or a file of twelve
 * numbers, and saveTransMatrix writes the same layout back. convertKinectToProjector uses rows 0
 * and 1 as numerators and row 2 as a shared denominator.
 */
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
 * NOTE: the least squares matrix is 3 rows x 4 cols.
 *
 *
 */
public class TransformationMatrix {

  /**
   * The getter, setter and Matrix constructor share this instance by reference; only clone copies
   * the values.
   */
  Matrix transMatrix;

  public static final String DEFAULT_SAVE_PATH = "./trans.csv";

  public TransformationMatrix() {
    transMatrix = new Matrix(3, 4);
  }

  public TransformationMatrix(Matrix transformationMatrix) {
    this.transMatrix = transformationMatrix;
  }

  public TransformationMatrix(String filepath) {
    loadTransMatrix(filepath);
  }

  public void saveTransMatrix(String filepath) throws IOException {
    OutputStreamWriter writer = null;
    StringBuilder sb = new StringBuilder(1024);

    try {
      File file = new File(filepath);
      writer = new FileWriter(file);
      for (int i = 0; i
        < transMatrix.getRowDimension(); i++) {
        for (int j = 0; j
          < transMatrix.getColumnDimension(); j++) {
          sb.append(transMatrix.get(i, j)).append(",");
        }
        // Drops the trailing comma after each row, so a row of 1,2,3,4 is written as "1,2,3,4".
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

  private void loadTransMatrix(String filepath) {
    // The matrix is created before the file is opened, so a missing file is only logged and leaves
    // an all-zero 3x4 matrix.
    this.transMatrix = new Matrix(3, 4);
    String s;
    double d;
    File file = new File(filepath);
    // Splitting on newline or comma lets this read files written by saveTransMatrix; it reads
    // exactly twelve values in row-major order and ignores anything after them.
    try (Scanner scanner = new Scanner(file).useDelimiter("[\n,]")) {
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 4; j++) {
          s = scanner.next();
          d = Double.parseDouble(s);
          transMatrix.set(i, j, d);
        }
      }
    } catch (FileNotFoundException ex) {
      Logger.getLogger(TransformationMatrix.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

  /**
   * @return the transformationMatrix
   */
  public Matrix getTransMatrix() {
    return transMatrix;
  }

  /**
   * @param transformationMatrix the transformationMatrix to set
   */
  public void setTransMatrix(Matrix transformationMatrix) {
    this.transMatrix = transformationMatrix;
  }

  /**
   * Convert a point from the kinect space to the projector space.
   */
  public Vector2D convertKinectToProjector(Vector3D kinectPoint) {
    Vector2D out = new Vector2D();
    double arr[][] = this.transMatrix.getArray();
    double in[] = kinectPoint.toArray();

    // The denominator uses the first three entries of row 2 plus 1, not arr[2][3]. For the point
    // (1,2,3) with row 0 = (1,0,0,5) and row 2 all zero, x = (1+5)/1 = 6.
    double x = ((arr[0][0] * in[0] + arr[0][1] * in[1] + arr[0][2] * in[2] + arr[0][3]))
      / ((arr[2][0] * in[0] + arr[2][1] * in[1] + arr[2][2] * in[2] + 1));
    double y = ((arr[1][0] * in[0] + arr[1][1] * in[1] + arr[1][2] * in[2] + arr[1][3]))
      / ((arr[2][0] * in[0] + arr[2][1] * in[1] + arr[2][2] * in[2] + 1));
    out.setVector(x, y);
    return out;
  }

  @Override
  public TransformationMatrix clone() {
    double[][] doubles = transMatrix.getArrayCopy();
    Matrix outMatrix = new Matrix(doubles);
    TransformationMatrix out = new TransformationMatrix(outMatrix);
    return out;
  }

  public static void main(String[] args) {
    new TransformationMatrix("test2.csv");
  }
}
