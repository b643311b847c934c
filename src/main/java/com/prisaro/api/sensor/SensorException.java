/*
 * Checked exception for sensor-level failures; it carries only a message, taken from an OpenNI
 * GeneralException when given one.
 */
package com.prisaro.api.sensor;

import org.OpenNI.GeneralException;

/**
 * Wraps Sensor (sub-api module) exceptions
 *
 */
public class SensorException extends Exception{

    private static final long serialVersionUID = 1L;

    public SensorException(String message){
        super(message);
    }

    public SensorException(GeneralException ex){
        super(ex.getMessage());
    }

}
