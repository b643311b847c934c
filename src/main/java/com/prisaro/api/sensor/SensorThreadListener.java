/*
 * Callbacks fired as a tracking sensor is initialized, updated each cycle, and disposed.
 */
package com.prisaro.api.sensor;

public interface SensorThreadListener {

	public void sensorInitialized(TrackingSensor s);
	public void sensorUpdated(TrackingSensor s);
	public void sensorDisposed();

}
