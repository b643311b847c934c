/*
 * Drives a TrackingSensor through a locked state machine: each run() call, made by a single-thread
 * scheduled executor or, in sameThread mode, by the caller through init() and update(), builds and
 * starts the sensor on the first call, updates it on later calls, and disposes it once dispose()
 * has requested exit. Listeners are told of initialization, every update and disposal. stateLock
 * guards the state and the sensor, so getSensor, getUserAt and copyDepthImage wait for any run in
 * progress and touch the sensor only once it is initialized.
 */
package com.prisaro.api.sensor;

import com.prisaro.api.skeleton.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SensorThreadUpdater implements Runnable {

    /**
     * The executor is created even in sameThread mode, where init never schedules on it.
     */
    public SensorThreadUpdater(TrackingSensor.SensorBuilder sensorBuilder, long updateInterval, boolean buildMultiple, boolean sameThread) {
        synchronized (stateLock) {
            this.builder = sensorBuilder;
            this.updateInterval = updateInterval;
            this.buildMultiple = buildMultiple;
            this.exec = Executors.newSingleThreadScheduledExecutor();
            this.currentState = State.NOT_INITIALIZED;
            // CopyOnWriteArrayList lets listeners be added or removed from any thread, even while
            // a run is iterating them.
            listeners = new CopyOnWriteArrayList<>();
            this.sameThread = sameThread;
        }
    }
    
    public SensorThreadUpdater(TrackingSensor.SensorBuilder sensorBuilder, long updateInterval, boolean buildMultiple) {
       this(sensorBuilder,updateInterval,buildMultiple,false);
    }

    public void addListener(SensorThreadListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(SensorThreadListener listener) {
        this.listeners.remove(listener);
    }

    public void init() {
        synchronized (stateLock) {
            this.currentState = State.NOT_INITIALIZED;
        }
        // In sameThread mode only the first run happens here, which builds the sensor; later
        // updates and the disposal run occur only when the caller calls update().
        if (sameThread){
            this.update();
        }
        else {
            // The first run comes one interval after scheduling and then one per interval, e.g. 33
            // ms gives runs at 33, 66, 99 ms; the single thread never overlaps runs.
            this.exec.scheduleAtFixedRate(this, updateInterval, updateInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns at once; the real disposal happens on the next run(), and in sameThread mode only if
     * the caller calls update() again.
     */
    public void dispose() {
        //shut down scheduled executor service by a single run in the same thread as the other scheduled invocations
        synchronized (stateLock) {
            this.currentState = State.EXITING;
        }
    }

    /**
     * Null before the first successful build and after disposal.
     */
    public TrackingSensor getSensor() {
        synchronized (stateLock) {
            return ts;
        }
    }

    private void initSensor(TrackingSensor.SensorBuilder builder, boolean buildMultiple) {
        log.info("Sensor intialization: "+this.hashCode());
        try {
            if (buildMultiple) {
                log.info("Building multiple: "+this.hashCode());
                ts = builder.buildMultiple();
            } else {
                log.info("Building single: "+this.hashCode());
                ts = builder.build();
            }
            log.info("Sensor built: "+this.hashCode());
            // The state becomes INITIALIZED only after startTracking succeeds, so later runs
            // update a sensor that is already tracking.
            ts.startTracking();
            log.info("Tracking started: "+this.hashCode());
            currentState = State.INITIALIZED;
            // Listener callbacks here and in the other notifications run with stateLock held, so
            // threads calling the locked accessors block until they return.
            for (SensorThreadListener sensorThreadListener : listeners) {
                sensorThreadListener.sensorInitialized(ts);
            }
        } catch (SensorException ex) {
            Logger.getLogger(SensorThreadUpdater.class.getName()).log(Level.SEVERE, null, ex);
            // A build or start failure moves the state to EXITING, so the next run disposes
            // whatever was built and shuts the executor down.
            dispose();
        }
    }

    public void update() {
        run();
    }

    private void updateSensor() {
        log.fine("Sensor update: "+this.hashCode());
        if (ts != null) {
            try {
                ts.updateNoWait();
                for (SensorThreadListener sensorThreadListener : listeners) {
                    sensorThreadListener.sensorUpdated(ts);
                }
            } catch (SensorException ex) {
                Logger.getLogger(SensorThreadUpdater.class.getName()).log(Level.SEVERE, null, ex);
                // An update error likewise leads to disposal on the next run rather than a retry.
                dispose();
            }
        }
    }

    private void disposeSensor() {
        log.info("Sensor disposal: "+this.hashCode());
        if (ts != null) {
            try {
                ts.dispose();
            } catch (SensorException ex) {
                Logger.getLogger(SensorThreadUpdater.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The reference is cleared even if dispose failed, and listeners hear sensorDisposed
            // even when no sensor was ever built.
            ts = null;
        }
        for (SensorThreadListener sensorThreadListener : listeners) {
            sensorThreadListener.sensorDisposed();
        }
    }

    @Override
    public void run() {
        synchronized (stateLock) {
            switch (currentState) {
                case NOT_INITIALIZED:
                    // INITIALIZING is set before building, so a run that finds it does nothing.
                    currentState = State.INITIALIZING;
                    initSensor(builder, buildMultiple);
                    break;
                case INITIALIZING:
                    break;
                case INITIALIZED:
                    updateSensor();
                    break;
                case EXITING:
                    disposeSensor();
                    // Shutdown is called from inside a run, after disposal, which is what lets
                    // awaitTermination in waitTillDisposal return.
                    exec.shutdown();
                    break;
                default:
                    log.severe("Unknown state: "+currentState);
            }
        }
    }

    /**
     * Blocks up to one minute for the executor to terminate after the exit run; an interrupt is
     * logged and the thread's interrupt flag restored.
     */
    public void waitTillDisposal() {
        try {
            //wait a reasonable interval
            exec.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException ex) {
            Logger.getLogger(SensorThreadUpdater.class.getName()).log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }
    }
    
    public User getUserAt(int x,int y){
        User u=null;
        synchronized(stateLock){
            if (currentState==State.INITIALIZED && ts != null) {
                int[] userPix = ts.getUserTracking().getUsersPixels();
                // The user label array is row-major at depth resolution: with a width of 640,
                // pixel (10, 2) reads index 10 + 2*640 = 1290; only labels above 0 select a user.
                int id=userPix[x+y*ts.getDepthXRes()];
                log.log(Level.INFO, "User found: " + id);
                if (id>0){
                    u = ts.getUserTracking().getUser(id).clone();
                    //stop skeleton tracking of every other user, then track the selected one
                    for (User user : ts.getUserTracking().getUsersCollection()) {
                        // Every other user holding a skeleton stops being tracked before a
                        // skeleton is requested for the chosen one; failures on either step are
                        // only logged.
                        if (u.getId()!=user.getId() && user.hasSkeleton()) {
                            try {
                                ts.getUserTracking().stopSkeletonTracking(user.getId());
                            } catch (SensorException ex) {
                                log.log(Level.SEVERE, "", ex);
                            }
                        }
                    }
                    try {
                        ts.getUserTracking().requestSkeleton(id);
                    } catch (SensorException ex) {
                        log.log(Level.SEVERE, "", ex);
                    }
                }
            }
        }
        // Null when the sensor is not initialized or the pixel has no user.
        return u;
    }
    
    public void copyDepthImage(int[] array){
        synchronized (stateLock) {
            if (currentState==State.INITIALIZED && ts != null) {
                try {
                    // Before initialization or after disposal the caller's array is left as it
                    // was, and copy errors are only logged.
                    ts.copyDepthImage(array);
                } catch (SensorException ex) {
                    log.log(Level.SEVERE, "", ex);
                }
            }
        }
    }
    
    /**
     * NOT_INITIALIZED leads to INITIALIZING and then INITIALIZED, with EXITING reached through
     * dispose() or a sensor error.
     */
    private enum State {

        NOT_INITIALIZED, INITIALIZING, INITIALIZED, EXITING
    }
    /**
     * Guards currentState and ts; every run and every public method that reads the sensor takes
     * it.
     */
    private final Object stateLock = new Object();
    private static final Logger log = Logger.getLogger(SensorThreadUpdater.class.getName());
    private final List<SensorThreadListener> listeners;
    private State currentState;
    private TrackingSensor ts;
    private final boolean sameThread;
    private final TrackingSensor.SensorBuilder builder;
    private final long updateInterval;
    private final ScheduledExecutorService exec;
    private final boolean buildMultiple;
}
