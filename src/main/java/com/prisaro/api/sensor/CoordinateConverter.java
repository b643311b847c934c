package com.prisaro.api.sensor;

import com.prisaro.api.math.Vector3D;

/**
 * Interface for classes that convert coordinates between two reference systems.
 * 
 * Defines protocol(s) for such communication with arbitrary type of sensors
 * 
 */
public interface CoordinateConverter {

    /**
     * Converts a given projective point from sensor to real world coordinates
     * @param p the point in projective coordinates
     * @return the converted point
     * @throws SensorException sensor level error occurred during the conversion
     */
    public abstract Vector3D convertProjectiveToRealWorld(Vector3D p) throws SensorException;

    /**
     * Converts a given real world point from sensor to projective coordinates
     * @param p the point in real world coordinates
     * @return the converted point
     * @throws SensorException sensor level error occurred during the conversion
     */
    public abstract Vector3D convertRealWorldToProjective(Vector3D p) throws SensorException;

    /**
     * Interface fields are implicitly public static final, so every implementation and caller
     * shares this one value. Nothing shown here uses it in the conversions.
     */
    double CONVERSION_CONSTANT = 575.81573;
}
