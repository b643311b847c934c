package com.prisaro.api.hands;

import com.prisaro.api.sensor.SensorException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.Context;
import org.OpenNI.DepthGenerator;
import org.OpenNI.GeneralException;
import org.OpenNI.GestureGenerator;
import org.OpenNI.HandsGenerator;
import org.OpenNI.StatusException;

/**
 * HandTrackingSensor
 * Represent a Kinect sensor tracking hands and provides interface to the Open NI
 */
public class HandTrackingSensor {

    /**
     * Same value as Gesture.WAVE, so callers can pass either.
     */
    public static final Gesture GESTURE_WAVE = Gesture.WAVE;
    private static HandTrackingSensor instance;
    private Context context;
    private GestureGenerator gestures;
    private HandsGenerator handGen;
    private HandTracking handTrack;
    private ArrayList<HandsListener> handsListen = new ArrayList<HandsListener>();
    private static final Logger log = Logger.getLogger(HandTrackingSensor.class.getName());

    /**
     * Creates an instance of HandTrackingSensor
     * @throws SensorException If the sensor cannot be initialized
     */
    private HandTrackingSensor() throws SensorException {
        try {
            context = new Context();
            // The depth node is not kept in a field; it lives in the context, and
            // startGeneratingAll starts it with the gesture and hands nodes.
            DepthGenerator.create(context);
            gestures = GestureGenerator.create(context);
            handGen = HandsGenerator.create(context);
        } catch (GeneralException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * Gets single instance of HandTrackingSensor
     * @return current instance of HandTrackingSensor
     * @throws SensorException If the sensor cannot be initialized
     */
    public static HandTrackingSensor getInstance() throws SensorException {
        // Created on first use; if the constructor throws, instance stays null and the next call
        // tries again.
        if (instance == null) {
            instance = new HandTrackingSensor();
        }
        return instance;
    }

    /**
     * Starts continuous tracking of at most maxHands hands, each started by the gesture
     * @param gesture
     * @param maxHands
     * @throws SensorException If the gesture cannot be added or the generators cannot be started
     */
    public void startTracking(Gesture gesture, int maxHands) throws SensorException {
        try {
            // Each call replaces the previous tracker, so every listener collected so far is
            // handed to the new one.
            handTrack = new HandTracking(context, gestures, handGen, maxHands, gesture);
            for (HandsListener l : handsListen) {
                handTrack.addHandsListener(l);
            }
            handTrack.startTracking();
            // The tracker is set up before the context starts generating, so it is in place for
            // the first frame.
            context.startGeneratingAll();
            log.info("Started looking for hands.");
        } catch (SensorException | StatusException ex) {
            // Both exception kinds reach the caller as a SensorException carrying only the
            // message.
            throw new SensorException(ex.getMessage());
        }
    }

    public void addHandsListener(HandsListener l) {
        // Kept here so a tracker started later gets it too; a listener added after startTracking
        // also goes to the running tracker. Adding the same listener twice keeps it twice.
        handsListen.add(l);
        if (handTrack != null) {
            handTrack.addHandsListener(l);
        }
    }

    /**
     * Updates current data coming from the Kinect
     */
    public void updateWait() {
        try {
            // Blocks until the context has new data. Before startTracking there is no tracker and
            // only the context is updated; a StatusException is logged, not thrown, so an update
            // loop keeps running.
            context.waitAndUpdateAll();
            if (handTrack != null) {
                handTrack.update();
            }
        } catch (StatusException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }
}
