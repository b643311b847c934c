package com.prisaro.api.math;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class WrongTransformationMatrixException extends Exception {
  //Parameterless Constructor
  public WrongTransformationMatrixException() {}
  //Constructor that accepts a message
  public WrongTransformationMatrixException(String message)
  {
     super(message);
  }
}
