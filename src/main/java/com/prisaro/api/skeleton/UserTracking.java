package com.prisaro.api.skeleton;

import com.prisaro.api.peoplecounter.PeopleCounterInterface;
import com.prisaro.api.sensor.SensorException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.CalibrationProgressEventArgs;
import org.OpenNI.CalibrationProgressStatus;
import org.OpenNI.Context;
import org.OpenNI.IObservable;
import org.OpenNI.IObserver;
import org.OpenNI.Point3D;
import org.OpenNI.PoseDetectionCapability;
import org.OpenNI.PoseDetectionEventArgs;
import org.OpenNI.SceneMap;
import org.OpenNI.SkeletonCapability;
import org.OpenNI.SkeletonJoint;
import org.OpenNI.SkeletonJointPosition;
import org.OpenNI.StatusException;
import org.OpenNI.UserEventArgs;
import org.OpenNI.UserGenerator;

/**
 *
 * This class offers user tracking and skeleton capabilities. Once functioning skeleton is obtained, User
 * instance has a Skeleton attached. The user has id that is recognised in further calls to skeleton loading.
 */
public final class UserTracking {

    private final Context context;
    private List<UserListener> userListen;
    private UserGenerator userGen;
    private final static Logger log = Logger.getLogger(UserTracking.class.getName());
    private UserManager users;
    private ByteBuffer bb;
    private int initXRes, initYRes;
    /**
     * userPixels is the array handed out to callers. newUserPixels is decoded first and then
     * copied over, so userPixels only changes while userPixelsLock is held.
     */
    private int userPixels[], newUserPixels[];
    private final Object userPixelsLock = new Object();
    /**
     * Starts true so the first getUsersPixels call reads a label map. update() sets it again, so
     * the map is read from the sensor at most once per update, by whichever caller gets there
     * first.
     */
    private AtomicBoolean pixelsNeedUpdate = new AtomicBoolean(true);
    private PoseDetectionCapability poses;
    private SkeletonCapability skeletons;
    private String calibPose;
    private final Class<? extends User> userClass;
    private PeopleCounterInterface peopleCounter;

    /**
     *
     * @param context Context is a class that needs to be known by all sensors. Context synchronization is needed to use
     * multiple sensors at once.
     * @param userGen UserGenerator offers user tracking.
     * @param poses PoseDetectionCapabilty offers pose detection, so targets for calibration can be detected.
     * @param skeletons SkeletonCapability offers skeleton loading.
     * @param userClass Class that can be produced when constructing a new user - this offers users of this api to
     * specify custom user class, that can overwrite the original User
     * @throws SensorException If anything goes wrong during construction of UserTracking instance, SensorException is
     * thrown.
     */
    public UserTracking(Context context, UserGenerator userGen, PoseDetectionCapability poses, SkeletonCapability skeletons, Class<? extends User> userClass) throws SensorException {

        try {
            this.context = context;
            this.userGen = userGen;
            this.poses = poses;
            this.skeletons = skeletons;

            synchronized (context) {
                // skeletons may be null. Then calibPose stays null and no pose or calibration
                // observers are bound.
                if (this.skeletons != null) {
                    // The calibration pose name is read once. Pose detection in requestSkeleton
                    // and after a failed calibration reuses it.
                    this.calibPose = skeletons.getSkeletonCalibrationPose();
                }
                bindListeners();
            }
            this.userClass = userClass;
            this.userListen = new CopyOnWriteArrayList<>();
            users = new UserManager();

        } catch (StatusException ex) {
            throw new SensorException(ex);
        }

    }

    /**
     * Attaches a people counter, initializes it and feeds it the tracked users on every update.
     *
     * @param peopleCounter 
     */
    public void usePeopleCounter(PeopleCounterInterface peopleCounter) {
        this.peopleCounter = peopleCounter;
        this.peopleCounter.init();
    }

    /**
     * Logs that looking for users has started.
     *
     * @throws com.prisaro.api.sensor.SensorException
     */
    public void startTracking() throws SensorException {
        log.info("Started looking for users.");
    }

    /**
     * Logs that tracking of users has stopped.
     *
     * @throws SensorException
     */
    public void stopTracking() throws SensorException {
        log.info("Stopped tracking users");
        
    }

    /**
     * 
     * @param id User's id as given by user tracking.
     * @return User with the required id.
     */
    public User getUser(int id) {
        return users.getUser(id);
    }

    /**
     * 
     * @return All currently tracked users.
     */
    public User[] getAllUsers() {
        return users.getAllUsers();
    }
    
    /**
     * 
     * @return All currently tracked users in a collection.
     */
    public Collection<User> getUsersCollection() {
        return users.getAllUsersCollection();
    }

    /**
     * 
     * @return Lock object for use when dealing with general user tracking.
     */
    public Object getUsersLock() {
        return users.getLock();
    }

    /**
     * Updates all users- their position, skeleton. This method is the one, that offers new information to all User and
     * Skeleton objects.
     *
     * @throws com.prisaro.api.sensor.SensorException
     */
    public void update() throws SensorException {

        // Marks the label map stale before users are updated, so the next getUsersPixels call
        // reads fresh data.
        pixelsNeedUpdate.set(true);

        // Holding the users lock keeps the collection fixed while it is iterated and handed to the
        // people counter. The first StatusException ends the loop, so later users are not updated
        // in that round.
        synchronized (getUsersLock()) {
            for (User u : users.getAllUsersCollection()) {
                try {
                    updateUser(u);
                } catch (StatusException ex) {
                    throw new SensorException(ex);
                }
            }

            if (peopleCounter != null) {
                peopleCounter.update(users.getAllUsersCollection());
            }
        }
    }

    private void updateSkeleton(User user) throws StatusException {
        Skeleton s = user.getSkeleton();
        for (SkeletonJoint sj : SkeletonJoint.values()) {
            // Only joints that are both available and active are read. Other joints are not
            // touched here.
            if (skeletons.isJointAvailable(sj) && skeletons.isJointActive(sj)) {
                SkeletonJointPosition p;
                synchronized (context) {
                    p = skeletons.getSkeletonJointPosition(user.getId(), sj);
                }
                // Joints are matched through their native value, not through enum order.
                s.updateJoint(Joint.fromNative(sj.toNative()), p.getPosition(), p.getConfidence(), true);
            }
        }
    }

    /**
     * 
     * @return int[] array, where each pixel is either 0 if there has not been any user or user_id, if there is a user.
     */
    public int[] getUsersPixels() {

        // getAndSet clears the flag atomically, so only one caller per update reads the sensor.
        // Other callers return userPixels as it stands.
        if (pixelsNeedUpdate.getAndSet(false)) {
            // Locks are taken as userPixelsLock, then context. Code that takes both must keep this
            // order.
            synchronized (getUserPixelsLock()) {
                synchronized (context) {
                    SceneMap sm = userGen.getUserPixels(0).getData();
                    // Buffers are reallocated only on the first read or when the resolution
                    // changes. For example, 640 x 480 at 2 bytes per pixel gives a 614,400-byte
                    // buffer and two 307,200-element arrays.
                    if (bb == null
                            || sm.getXRes() != this.initXRes
                            || sm.getYRes() != this.initYRes) {
                        bb = ByteBuffer.allocateDirect(sm.getXRes() * sm.getYRes() * sm.getBytesPerPixel());
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        this.initXRes = sm.getXRes();
                        this.initYRes = sm.getYRes();
                        this.userPixels = new int[initXRes * initYRes];
                        newUserPixels = new int[initXRes * initYRes];
                    }
                    // Only the native copy runs under the context lock. Decoding happens after the
                    // lock is released.
                    sm.copyToBuffer(bb, bb.capacity());
                }
                bb.rewind();
                int c = 0;
                while (bb.remaining() > 0) {
                    // Reads one little-endian 16-bit label per pixel, with 0 where there is no
                    // user.
                    newUserPixels[c] = bb.getShort();
                    c++;
                }
                // Copies a fully decoded frame in one step, so userPixels never holds a partly
                // decoded one.
                System.arraycopy(newUserPixels, 0, userPixels, 0, newUserPixels.length);
            }
        }
        return userPixels;
    }

    /**
     * 
     * @return Lock object for use when dealing with user pixels.
     */
    public Object getUserPixelsLock() {
        return userPixelsLock;
    }

    /**
     * 
     * @return The x resolution of user labeled pixels.
     */
    public int getXRes() {
        // Reads under userPixelsLock so width and height come from the same reallocation. Both are
        // 0 until getUsersPixels has run once.
        synchronized (userPixelsLock) {
            return initXRes;
        }
    }

    /**
     * 
     * @return The y resolution of user labeled pixels.
     */
    public int getYRes() {
        synchronized (userPixelsLock) {
            return initYRes;
        }
    }

    /**
     * Adds an observer waiting for new and lost users.
     *
     * @param u
     */
    public void addUserListener(UserListener u) {
        userListen.add(u);
    }

    /**
     * Removes an observer of changes in tracked users.
     *
     * @param u
     */
    public void removeUserListener(UserListener u) {
        this.userListen.remove(u);
    }

    /**
     * The user is updated before it is added and before listeners run, so listeners see a position
     * already set. A StatusException here is only logged, and the user is still added.
     */
    private void onNewUser(int userId) {
        User u = UserFactory.produceUser(userClass, userId);

        try {
            updateUser(u);
        } catch (StatusException ex) {
            Logger.getLogger(UserTracking.class.getName()).log(Level.SEVERE, null, ex);
        }

        users.addUser(u);

        // userListen is copy-on-write, so listeners may add or remove listeners during
        // notification.
        for (UserListener l : userListen) {
            l.onNewUser(u);
        }
    }

    /**
     * This method has to be called to obtain user's skeleton.
     * 
     * @param userId
     * @param useSavedData If true, calibration pose is skipped. Run useless if the user has not saved the skeleton using saveSkeletonOfUser(int userId, String savePath).
     * @param skelDataPath Here goes a path to a file, where skeleton data are saved.
     * @throws SensorException 
     */
    public void requestSkeleton(int userId, boolean useSavedData, String skelDataPath) throws SensorException {
        // Without a skeleton capability this only warns and returns; it does not throw.
        if (skeletons == null) {
            log.warning("Skeleton capability not available.");
            return;
        }

        try {

            //skeleton calibration
            if (isPoseNeeded()) {
                // Saved calibration skips the pose. Completion is handled at once, as if
                // calibration had succeeded.
                if (useSavedData) {
                    synchronized (context) {
                        skeletons.loadSkeletonCalibrationDatadFromFile(userId, skelDataPath);
                    }
                    onCalibrationComplete(userId, CalibrationProgressStatus.OK);
                } else {
                    synchronized (context) {
                        // From here onPoseDetected requests calibration, and onCalibrationComplete
                        // starts tracking.
                        poses.startPoseDetection(calibPose, userId);
                    }
                    log.info("Waiting for calibration pose");
                }
            } else {
                log.info("Automatic calibration started");
                synchronized (context) {
                    // Completion arrives through the calibration observer.
                    skeletons.requestSkeletonCalibration(userId, true);
                }
            }

        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
    }
    
    /**
     * This method stops tracking the user's skeleton. Needs to be called to stop tracking the skeleton - not to try to obtain it again.
     * @param userId
     * @throws SensorException 
     */
    public void stopSkeletonTracking(int userId) throws SensorException {
        try {
            synchronized (context) {
                skeletons.stopTracking(userId);
            }
            User u = users.getUser(userId);
            // With tracking stopped, checkUserReceivedSkeleton does not recreate the skeleton, so
            // updateUser stops feeding joints.
            u.deleteSkeleton();
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
    }
    
    public boolean isSkeletonTracking(int userId) {
        synchronized(context) {
            return skeletons.isSkeletonTracking(userId);
        }
    }
    
    @Deprecated
    public void requestSkeleton(int userId, boolean useSavedData) throws SensorException {
        requestSkeleton(userId, useSavedData, "demo.skel");
    }
    
    public void requestSkeleton(int userId) throws SensorException {
        // With useSavedData false the path is never read.
        requestSkeleton(userId, false, null);
    }

    private boolean isPoseNeeded() {
        synchronized (context) {
            if (skeletons != null) {
                return skeletons.needPoseForCalibration();
            } else {
                // No skeleton capability means no pose.
                return false;
            }
        }
    }

    /**
     * User's skeleton can be saved to be loaded in the future. This saves skeleton of user to a file.
     *
     * @param userId
     * @param savePath Where to save the user's skeleton.
     * @throws SensorException
     */
    public void saveSkeletonOfUser(int userId, String savePath) throws SensorException {

        if (users.getUser(userId).hasSkeleton()) {
            // Data are saved only when calibration needs a pose. With automatic calibration the
            // save is skipped and only logged.
            if (isPoseNeeded()) {
                try {
                    synchronized (context) {
                        skeletons.saveSkeletonCalibrationDataToFile(userId, savePath);
                    }
                } catch (StatusException ex) {
                    throw new SensorException(ex);
                }
            } else {
                log.info("Skeleton of user " + userId + " was not saved - automatic calibration is available.");
            }
        } else if (this.skeletons == null) {
            log.warning("Skeleton capability not available.");
        } else {
            log.warning("User " + userId + " does not have a skeleton.");
        }
    }

    private void onLostUser(int userId) {
        // The user is fetched before removal so listeners receive the removed object.
        User u = users.getUser(userId);
        users.removeUser(userId);
        for (UserListener l : this.userListen) {
            l.onLostUser(u);
        }
    }

    private void onPoseDetected(int userId, String pose) throws StatusException {
        synchronized (context) {
            // Both calls share one context block, so no other native call runs between them.
            poses.stopPoseDetection(userId);
            skeletons.requestSkeletonCalibration(userId);
        }
    }
    
    private void checkUserReceivedSkeleton(User u) throws StatusException {
        
        boolean notify = false;
        // The tracking state is read first. The check and createSkeleton then run under the user's
        // monitor, so only one caller creates the skeleton and notifies.
        boolean isSkeletonTracking = isSkeletonTracking(u.getId());
        
        synchronized(u) {
            if (isSkeletonTracking && !u.hasSkeleton()) {
                u.createSkeleton();
                updateSkeleton(u);
                notify = true;
            }
        }
        
        // Listeners are called outside the user's monitor.
        if (notify) {
            for (UserListener l : userListen) {
                    l.onUserCalibrated(u);
            }
        }
    }

    private void onCalibrationComplete(int userId, CalibrationProgressStatus status) throws StatusException {
        // Any status other than OK restarts pose detection with the same pose, so calibration is
        // retried until it succeeds.
        if (status.compareTo(CalibrationProgressStatus.OK) == 0) {
            synchronized (context) {
                skeletons.startTracking(userId);
            }
            User u = users.getUser(userId);
            
            // If tracking has not begun yet, no skeleton is created here. updateUser checks again
            // on every update.
            checkUserReceivedSkeleton(u);
        } else {
            synchronized (context) {
                poses.startPoseDetection(calibPose, userId);
            }
        }
    }
    
    
    private void bindListeners() throws StatusException {
        userGen.getNewUserEvent().addObserver(new IObserver<UserEventArgs>() {
            @Override
            public void update(IObservable<UserEventArgs> io, UserEventArgs args) {
                //new user detected
                log.fine("New user : " + args.getId());
                onNewUser(args.getId());
            }
        });

        userGen.getLostUserEvent().addObserver(new IObserver<UserEventArgs>() {
            @Override
            public void update(IObservable<UserEventArgs> io, UserEventArgs args) {
                //lost one
                log.fine("Lost user : " + args.getId());
                onLostUser(args.getId());
            }
        });
        
        // poses is used without a null check, so it must be non-null whenever skeletons is.
        if (skeletons != null) {
            poses.getPoseDetectedEvent().addObserver(new IObserver<PoseDetectionEventArgs>() {

                    @Override
                    public void update(IObservable<PoseDetectionEventArgs> io, PoseDetectionEventArgs args) {
                        log.fine("Pouse " + args.getPose() + " detected,  user : " + args.getUser());
                        try {
                            onPoseDetected(args.getUser(), args.getPose());
                        } catch (StatusException ex) {
                            log.log(Level.SEVERE, null, ex);
                        }
                    }
                });
                skeletons.getCalibrationCompleteEvent().addObserver(new IObserver<CalibrationProgressEventArgs>() {

                    @Override
                    public void update(IObservable<CalibrationProgressEventArgs> io, CalibrationProgressEventArgs args) {
                        log.fine("User " + args.getUser() + " is calibrated with status " + args.getStatus().name());
                        try {
                            onCalibrationComplete(args.getUser(), args.getStatus());
                        } catch (StatusException ex) {
                            log.log(Level.SEVERE, null, ex);
                        }
                    }
                });
        }
    }
    
    
    /**
     * Disposes the generators, capabilities and the people counter.
     */
    public void dispose() {

        userGen.dispose();
        // poses is disposed only together with skeletons, matching how its observer is bound.
        if (skeletons != null) {
            skeletons.dispose();
            poses.dispose();
        }
        
        if (peopleCounter != null) {
            peopleCounter.dispose();
        }
    }
    
    private void updateUser(User u) throws StatusException {
        Point3D p;
        synchronized (context) {
            p = userGen.getUserCoM(u.getId());
        }

        u.updateCoM(p.getX(), p.getY(), p.getZ());

        u.setLastUpdate(System.currentTimeMillis());
        
        if (skeletons != null) {

            // Checked on every update, so a skeleton appears on the first update once tracking
            // runs, whichever path started it.
            checkUserReceivedSkeleton(u);

            // Same monitor as checkUserReceivedSkeleton, so a skeleton being created is not
            // updated before it is filled.
            synchronized (u) {
                if (u.hasSkeleton()) {
                    updateSkeleton(u);
                }
            }
        }
    }
}
