/*
 * Wraps an OpenNI context in a single, lazily created instance that detects users, calibrates one
 * of them and copies that user's joint positions into its Skeleton. The constructor builds the
 * depth and user generators and registers event observers. startTracking then starts generation,
 * and each updateWait call waits for new data and refreshes the skeleton. Only the first user seen
 * is followed, and new-user events are ignored until that user is lost. Calibration runs from new
 * user to either saved data or pose detection, then to pose detected, then to calibration
 * complete, which starts joint tracking and notifies listeners.
 */
package com.prisaro.api.skeleton;

import com.prisaro.api.sensor.SensorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.CalibrationProgressEventArgs;
import org.OpenNI.CalibrationProgressStatus;
import org.OpenNI.Context;
import org.OpenNI.DepthGenerator;
import org.OpenNI.GeneralException;
import org.OpenNI.IObservable;
import org.OpenNI.IObserver;
import org.OpenNI.PoseDetectionCapability;
import org.OpenNI.PoseDetectionEventArgs;
import org.OpenNI.SkeletonCapability;
import org.OpenNI.SkeletonJoint;
import org.OpenNI.SkeletonJointPosition;
import org.OpenNI.StatusException;
import org.OpenNI.UserEventArgs;
import org.OpenNI.UserGenerator;

/**
 * SkeletonTrackingSensor
 * Represent a Kinect sensor and provides interface to the Open NI
 */
public class SkeletonTrackingSensor {

    private static SkeletonTrackingSensor instance;
    private Context context;
    private PoseDetectionCapability poses;
    private SkeletonCapability skeletons;
    /**
     * Name of the pose the skeleton capability requires before calibration, passed to every
     * startPoseDetection call.
     */
    private String calibPose;
    private ArrayList<UserListener> userListen;
    private UserGenerator userGen;
    private static final Logger log = Logger.getLogger(SkeletonTrackingSensor.class.getName());
    /**
     * The single followed user, null until a new-user event and again after that user is lost.
     */
    private User user;
    /**
     * When true, onNewUser loads calibration from a file instead of waiting for the pose.
     */
    private boolean useSavedData = false;

    /**
     * Creates an instance of SkeletonTrackingSensor
     * @throws SensorException If the sensor cannot be initialized
     */
    private SkeletonTrackingSensor() throws SensorException {
        try {
            context = new Context();
            // Created only inside the context and not stored, because startTracking starts every
            // generator in the context at once.
            DepthGenerator.create(context);
            userGen = UserGenerator.create(context);
            skeletons = userGen.getSkeletonCapability();
            skeletons.setSkeletonProfile(org.OpenNI.SkeletonProfile.ALL);
            poses = userGen.getPoseDetectionCapability();
            calibPose = skeletons.getSkeletonCalibrationPose();
            userListen = new ArrayList<UserListener>();
            // Observers are registered last because bindListeners subscribes to events on both
            // poses and skeletons, which must already be assigned.
            bindListeners();
        } catch (GeneralException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * Gets single instance of STSensor
     * @return current instance of STSensor
     * @throws SensorException If the sensor cannot be initialized
     */
    public static SkeletonTrackingSensor getInstance() throws SensorException {
        // The first call builds the sensor, and if construction throws, instance stays null so a
        // later call tries again.
        if (instance == null) {
            instance = new SkeletonTrackingSensor();
            return instance;
        } else {
            return instance;
        }

    }

    /**
     * Starts continuous tracking
     * @throws SensorException If the generators cannot be started
     */
    public void startTracking() throws SensorException {
        try {
            context.startGeneratingAll();
            log.info("Started looking for users.");
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }

    }

    /**
     * Stops continuous tracking
     */
    public void stopTracking() {
        try {
            context.stopGeneratingAll();
            log.info("Stopped tracking users");
        } catch (StatusException ex) {
            // A failure to stop is only logged, so callers get no exception.
            log.log(Level.SEVERE, null, ex);
        }

    }
    
    /**
     * Returns null while no user is followed, otherwise the live object that updateWait keeps
     * changing.
     */
    public User getUser(){
        return user;
    }
    
    /**
     * Updates current data coming from the Kinect
     */
    public void updateWait() {
        try {

            context.waitAndUpdateAll();
            // The skeleton is refreshed only after a successful calibration has created it.
            if (user != null && user.hasSkeleton()) {
                updateSkeleton(user);
            }
        } catch (StatusException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    public void addUserListener(UserListener u) {
        userListen.add(u);
    }

    public void removeUserListener(UserListener u) {
        userListen.remove(u);
    }

    public void useSavedCalibrationData(boolean b) {
        useSavedData = b;
    }

    /**
     * Copies the position and confidence of each available, active joint into the user's skeleton,
     * translating the OpenNI joint id through Joint.fromNative. Joints that are not active keep
     * their previous values and active flag. The first StatusException ends the loop, so joints
     * after the failing one are not updated in that call.
     */
    private void updateSkeleton(User user) {
        Skeleton s = user.getSkeleton();
        for (SkeletonJoint sj : SkeletonJoint.values()) {
            try {
                if (skeletons.isJointAvailable(sj)) {
                    if (skeletons.isJointActive(sj)) {
                        SkeletonJointPosition p =
                                skeletons.getSkeletonJointPosition(user.getId(), sj);
                        s.updateJoint(Joint.fromNative(sj.toNative()), p.getPosition(), p.getConfidence(), true);
                    }
                }
            } catch (StatusException ex) {
                log.log(Level.SEVERE, null, ex);
                log.severe(sj.name());
                break;
            }

        }

    }

    protected void onNewUser(int userId) {
        // A second user appearing while one is followed is ignored entirely, listener notification
        // included.
        if (user == null) {
            user = new User(userId);
            try {
                if (useSavedData) {
                    // Saved calibration skips the pose step and calls the completion handler
                    // directly with OK, so in this path listeners receive onUserCalibrated before
                    // onNewUser.
                    skeletons.loadSkeletonCalibrationDatadFromFile(userId, "calibration.skel");
                    onCalibrationComplete(userId, CalibrationProgressStatus.OK);
                } else {
                    poses.startPoseDetection(calibPose, userId);
                    log.info("Waiting for calibration pose");
                }
            } catch (StatusException ex) {
                log.log(Level.SEVERE, null, ex);
            }
            Iterator<UserListener> it = userListen.iterator();
            while (it.hasNext()) {
                it.next().onNewUser(user);
            }
        }
    }

    protected void onLostUser(int userId) {
        // Events for any user other than the followed one are ignored.
        if (user == null || user.getId() != userId) {
            return;
        }
        Iterator<UserListener> it = userListen.iterator();
        while (it.hasNext()) {
            it.next().onLostUser(user);
        }
        // Cleared only after notifying so listeners still receive the user, after which the next
        // new-user event can pick a new one.
        user = null;
    }

    protected void onPoseDetected(int userId, String pose) {
        try {
            // The calibration result arrives later through the calibration-complete event.
            poses.stopPoseDetection(userId);
            skeletons.requestSkeletonCalibration(userId);
        } catch (StatusException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    protected void onCalibrationComplete(int userId, CalibrationProgressStatus status) {
        if (user == null || user.getId() != userId) {
            return;
        }
        try {
            // Only OK starts tracking, while any other status restarts pose detection for another
            // attempt.
            if (status.compareTo(CalibrationProgressStatus.OK) == 0) {
                skeletons.startTracking(userId);
                // The skeleton is created and filled before the listeners run, so onUserCalibrated
                // already sees joint data.
                user.createSkeleton();
                updateSkeleton(user);
                Iterator<UserListener> it = userListen.iterator();
                while (it.hasNext()) {
                    it.next().onUserCalibrated(user);
                }
            } else {
                poses.startPoseDetection(calibPose, userId);
            }
        } catch (StatusException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each observer only logs and forwards the event's ids to the matching on-method.
     */
    private void bindListeners() throws StatusException {
        userGen.getNewUserEvent().addObserver(new IObserver<UserEventArgs>() {

            @Override
            public void update(IObservable<UserEventArgs> io, UserEventArgs args) {
                log.fine("New user : " + args.getId());
                onNewUser(args.getId());
            }
        });
        userGen.getLostUserEvent().addObserver(new IObserver<UserEventArgs>() {

            @Override
            public void update(IObservable<UserEventArgs> io, UserEventArgs args) {
                log.fine("Lost user : " + args.getId());
                onLostUser(args.getId());
            }
        });
        poses.getPoseDetectedEvent().addObserver(new IObserver<PoseDetectionEventArgs>() {

            @Override
            public void update(IObservable<PoseDetectionEventArgs> io, PoseDetectionEventArgs args) {
                log.fine("Pouse " + args.getPose() + " detected,  user : " + args.getUser());
                onPoseDetected(args.getUser(), args.getPose());
            }
        });
        skeletons.getCalibrationCompleteEvent().addObserver(new IObserver<CalibrationProgressEventArgs>() {

            @Override
            public void update(IObservable<CalibrationProgressEventArgs> io, CalibrationProgressEventArgs args) {

                log.fine("User " + args.getUser() + " is calibrated with status "
                        + args.getStatus().name());
                onCalibrationComplete(args.getUser(), args.getStatus());
            }
        });
    }
}
