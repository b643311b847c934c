package com.prisaro.api.skeleton;

import com.prisaro.api.sensor.SensorException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.Context;
import org.OpenNI.DepthGenerator;
import org.OpenNI.GeneralException;
import org.OpenNI.IObservable;
import org.OpenNI.IObserver;
import org.OpenNI.Point3D;
import org.OpenNI.SceneMap;
import org.OpenNI.StatusException;
import org.OpenNI.UserEventArgs;
import org.OpenNI.UserGenerator;

/**
 * This represents the physical sensor. It uses OpenNI framework and offers user tracking.
 */
public class UserTrackingSensor {

    private static UserTrackingSensor instance;
    private Context context;
    private ArrayList<UserListener> userListen;
    private UserGenerator userGen;
    private final static Logger log = Logger.getLogger(UserTrackingSensor.class.getName());
    private UserManager users;
    private boolean useSavedData = false;
    private ByteBuffer bb;
    private int initXRes, initYRes;
    private int pixels[];

    private UserTrackingSensor() throws SensorException {
        try {

            context = new Context();
            // A depth generator is created on the context before the user generator.
            DepthGenerator.create(context);
            this.userGen = UserGenerator.create(context);
            // Set on the context, so mirroring applies to every generator created on it.
            context.setGlobalMirror(true);
            this.userListen = new ArrayList<>();
            bindListeners();
            users = new UserManager();
        } catch (GeneralException ex) {
            throw new SensorException(ex);
        }

    }

    /**
     * UserTrackingSensor uses the Singleton pattern.
     *
     * @return Instance of the sensor.
     * @throws SensorException If the sensor cannot be initialized.
     */
    public static UserTrackingSensor getInstance() throws SensorException {
        // Created on the first call. If construction throws, instance stays null and the next call
        // tries again.
        if (instance == null) {
            instance = new UserTrackingSensor();
            return instance;
        }
        return instance;
    }

    /**
     * Starts the all available generators.
     *
     * @throws SensorException If the generators cannot be started.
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
     * Stops all generators.
     */
    public void stopTracking() {
        try {
            context.stopGeneratingAll();
            log.info("Stopped tracking users");
        } catch (StatusException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * @param id ID of a user is the same as the one obtained from OpenNI users module.
     * @return User for given ID.
     */
    public User getUser(int id) {
        return users.getUser(id);
    }

    /**
     * Updates the position and the last update time of all users without waiting for new data.
     */
    public void updateNoWait() {
        try {
            // Returns at once with the newest data available, so positions may repeat the previous
            // frame.
            context.waitNoneUpdateAll();


            for (User u : users.getAllUsersCollection()) {
                // A StatusException is only logged and ends the loop. The user it hit already has
                // a new timestamp but keeps its old position.
                u.setLastUpdate(System.currentTimeMillis());
                Point3D p = userGen.getUserCoM(u.getId());
                u.updateCoM(p.getX(), p.getY(), p.getZ());
            }

        } catch (StatusException ex) {
            Logger.getLogger(UserTrackingSensor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * @return int[] array, where each pixel is either 0 if there has not been any user or user_id, if there is a user.
     */
    public int[] getUsersPixels() {


        // Reads frame 0 on every call. The returned array is reused and overwritten by the next
        // call.
        SceneMap sm = userGen.getUserPixels(0).getData();

        if (bb == null ||
                sm.getXRes() != this.initXRes ||
                sm.getYRes() != this.initYRes) {
            // Reallocated only on the first call or when the resolution changes.
            bb = ByteBuffer.allocateDirect(sm.getXRes()
                    * sm.getYRes()
                    * sm.getBytesPerPixel());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            this.initXRes = sm.getXRes();
            this.initYRes = sm.getYRes();
            this.pixels = new int[initXRes * initYRes];
        }

        sm.copyToBuffer(bb, bb.capacity());
        bb.rewind();

        int c = 0;
        while (bb.remaining() > 0) {
            // One little-endian 16-bit label per pixel, 0 where there is no user.
            pixels[c] = bb.getShort();
            c++;
        }

        return pixels;
    }

    /**
     *
     * @return depth image resolution in the "width" direction.
     */
    public int getXRes() {
        // 0 until getUsersPixels has run once.
        return initXRes;
    }

    /**
     *
     * @return depth image resolution in the "height" direction.
     */
    public int getYRes() {
        return initYRes;
    }

    /**
     * Adds an observer waiting for new and lost users.
     *
     * @param u
     */
    public void addUserListener(UserListener u) {
        this.userListen.add(u);
    }

    /**
     * Removes an observer of changes in tracked users.
     *
     * @param u
     */
    public void removeUserListener(UserListener u) {
        this.userListen.remove(u);
    }

    protected void onNewUser(int userId) {
        // Always a plain User. It is added before listeners are told.
        User u = new User(userId);
        users.addUser(u);

        for (UserListener l : userListen) {
            l.onNewUser(u);
        }
    }

    protected void onLostUser(int userId) {
        // Fetched before removal so listeners receive the removed object.
        User u = users.getUser(userId);
        users.removeUser(userId);

        for (UserListener l : this.userListen) {

            l.onLostUser(u);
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
    }
}
