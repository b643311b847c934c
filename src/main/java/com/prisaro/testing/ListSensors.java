package com.prisaro.testing;

import com.prisaro.api.sensor.TrackingSensor;

import java.util.List;

/**
 *
 * Class that lists all the sensor devices which the library
 * found and their identifiers.
 *
 */
public class ListSensors {

    public static void main(String[] args) {

        List<String> devices = TrackingSensor.listAllDevices();
        // Devices are numbered from 1, in the order listAllDevices returns them.
        int c = 1;
        for (String string : devices) {
            System.out.println("Device " + c + ": " + string);
            c++;
        }

    }
}
