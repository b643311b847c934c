/*
 * Runs one sensor with coordinate conversion, hand tracking on the wave gesture, a CSVDataSaver
 * and skeleton profile ALL, then watches the tracked hand for state changes. The hand listener
 * keeps the current hand in a static field. The user listener requests a skeleton for each new
 * user. On every update, while a hand is set, the main loop passes the depth map and the hand's
 * current and previous positions to a HandRecognizer. The program disposes the sensor and ends
 * when a hand with Z above 1000 is reported as just closing.
 */
package com.prisaro.testing;

import com.prisaro.api.hands.Gesture;
import com.prisaro.api.hands.Hand;
import com.prisaro.api.hands.HandsListener;
import com.prisaro.api.hands.handrecognition.HandChangeState;
import com.prisaro.api.hands.handrecognition.HandRecognizer;
import com.prisaro.api.saving.CSVDataSaver;
import com.prisaro.api.saving.SynchroList;
import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;
import com.prisaro.api.skeleton.SkeletonProfile;
import com.prisaro.api.skeleton.User;
import com.prisaro.api.skeleton.UserListener;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class testTrackingSensor {


    /**
     * Written by the hand listener and read by the main loop. It is null while no hand is tracked.
     */
    static Hand hand;

    public static void main(String[] args) {
        try {

            //Prepare list for storing data
            CSVDataSaver ds = null;
            try {
                ds = new CSVDataSaver(new SynchroList(500));
            } catch (IOException ex) {
                Logger.getLogger(testTrackingSensor.class.getName()).log(Level.SEVERE, null, ex);
            }

            //define tracking sensor settings
            TrackingSensor ts = TrackingSensor.getBuilder().enableCoordinatesConv()
                    .enableHands(Gesture.WAVE, 1, 0.1f)
                    .enableDataSave(ds)
                    .enableSkeleton(SkeletonProfile.ALL)
                    .build();

            //set hand listener
            ts.getHandTracking().addHandsListener(new HandsListener() {

                @Override
                public void onCreateHands(Hand h) {
                    testTrackingSensor.setHand(h);
                }

                @Override
                public void onDestroyHands(Hand h) {
                    // A destroyed hand clears the field, which pauses recognition in the main loop
                    // until a new hand is created.
                    testTrackingSensor.setHand(null);
                }

                @Override
                public void onUpdateHands(Hand h) {
                }
            });

            ts.getUserTracking().addUserListener(new UserListener() {
                @Override
                public void onNewUser(User u) {
                    try {
                        // Each new user gets a skeleton request by its id. A failure is logged,
                        // and the message below is still printed.
                        ts.getUserTracking().requestSkeleton(u.getId(), false);
                    } catch (SensorException ex) {
                        Logger.getLogger(testTrackingSensor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    System.out.println("new user");
                }

                @Override
                public void onLostUser(User u) {
                }

                @Override
                public void onUserCalibrated(User u) {
                    System.out.println("User calibrated");
                }
            });

            //Example of advanced "External" processing
            HandRecognizer hr = new HandRecognizer(ts);

            //Start tracking
            ts.startTracking();

            // The loop has no other exit, so unless a closing hand appears beyond Z 1000 the
            // program runs until a SensorException.
            while (true) {
                //Update the tracker and wait for new data
                ts.updateWait();

                //Process only when hand is available
                if (hand != null) {

                    //Getting the depth map in advanced processing to get details to decide
                    int[] p = ts.getDepthMap();

                    //We use Sensor Depth map to decide whether the hand state changed
                    HandChangeState hs = hr.getDecisionChange(p, hand.getPosition(), hand.getPrevPosition());

                    // Only changes are printed. Frames where the recognizer reports no change stay
                    // silent.
                    if (hs != HandChangeState.HAND_NO_CHANGE) {
                        System.out.println("" + hs);
                    }

                    // when hand depth is over 1000 and state is changed to closing, then exit
                    if (hand.getPosition().getZ() > 1000.0 && hs == HandChangeState.HAND_JUST_CLOSING) {
                        System.out.println("Exiting");
                        ts.dispose();
                        return;
                    }
                }
            }

        } catch (SensorException ex) {
            Logger.getLogger(testTrackingSensor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Used by the listener callbacks to swap the tracked hand in or out.
     */
    private static void setHand(Hand h) {
        hand = h;
    }
}
