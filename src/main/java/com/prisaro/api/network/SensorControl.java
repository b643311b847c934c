/*
 * Runs a tracking sensor and streams its data to a Sender. Callers of messageReceived queue raw
 * commands, and the run loop drains that queue under its lock, decoding each command with Coder
 * and applying INIT, skeleton requests or shutdown. The loop then waits for a sensor update and
 * sends an UPDATE message. Hand and user listener callbacks send NEW and DESTROY messages as they
 * happen. Setting requestClose ends the loop, after which the sensor is disposed and the sender is
 * asked to close.
 */
package com.prisaro.api.network;

import com.prisaro.api.hands.Gesture;
import com.prisaro.api.hands.Hand;
import com.prisaro.api.hands.HandsListener;
import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.sensor.TrackingSensor;
import com.prisaro.api.skeleton.SkeletonProfile;
import com.prisaro.api.skeleton.User;
import com.prisaro.api.skeleton.UserListener;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SensorControl implements Receiver, Runnable, UserListener, HandsListener {
    
    private static final Logger log = Logger.getLogger(SensorControl.class.getName());
    private final Coder coder;
    private TrackingSensor sensor;
    private Sender sender;
    /**
     * Shared between the threads calling messageReceived and the run loop, and guarded by its own
     * monitor.
     */
    private final List<byte[]> messageQueue = new LinkedList<>(); 
    
    // set when the control loop should stop
    private volatile boolean requestClose =false;

    /**
     * Holds the only user whose skeleton this class has requested; -1 means none.
     */
    private int rqSkeletonUserId = -1;
    
    public SensorControl() {
        // 65000 bytes is the capacity for every outgoing message.
        this.coder = new Coder(65000);
    }
    
    public void setSender(Sender sender){
        this.sender = sender;
    }
    
    /**
     * Enables only the requested features: hands with the WAVE gesture when the count is positive,
     * user tracking, and a skeleton unless the profile is NONE. Listeners are attached only to the
     * trackers the build produced. If build throws, sensor keeps its previous value.
     */
    private void InitSensor(int hands, boolean user, SkeletonProfile sk){
        try {
            TrackingSensor.SensorBuilder builder = TrackingSensor.getBuilder();
            if(hands>0) builder.enableHands(Gesture.WAVE, hands);
            if(user) builder.enableUser();
            if(sk!=SkeletonProfile.NONE) builder.enableSkeleton(sk);
            sensor = builder.build();
            if(sensor.getHandTracking()!=null)
                sensor.getHandTracking().addHandsListener(this);
            if(sensor.getUserTracking()!=null)
                sensor.getUserTracking().addUserListener(this);
            //update
            sensor.startTracking();
        } catch (SensorException ex) {
            Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void messageReceived(byte[] data) {
        // Null data is dropped. notifyAll wakes any thread waiting on the queue's monitor.
        if(data!=null){
            synchronized (messageQueue) {
                messageQueue.add(data);
                messageQueue.notifyAll();
            }
        }
    }
   
    
    /**
     * The whole drain runs under the queue lock, so messageReceived blocks until it finishes, and
     * the list can't change during iteration. Commands that fail to decode are skipped, and the
     * queue is emptied afterwards.
     */
    private void processMessages(){
       synchronized (messageQueue) {
        if(!messageQueue.isEmpty()){
            for(byte[] msg : messageQueue){
                ReceivedMsg received = coder.getMessageFromWire(msg);
                if (received == null) continue;
                try {
                    switch (received.getMsgType()){
                        case INIT: InitSensor(received.getHands(), received.isUserEnabled(), received.getSkeletonProfile()); break;
                        // Skeleton requests are ignored until a sensor with user tracking exists.
                        case RQ_SKELET: if(sensor!=null&& sensor.getUserTracking()!=null)
                            requestSkeleton(received.getRqSkeletonId()); break;   
                        // This only sets the flag; the loop stops at its next check.
                        case RQ_OFF: requestClose(); break;
                    }
                } catch (SensorException ex) {
                    Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            messageQueue.clear();
        }
        }
        
    }
    
    @Override
    public void run(){       
        // Starts with a default setup before any command arrives. If the sensor isn't created, the
        // next loop polls every 250 ms and processes commands, so an INIT can still create it or
        // RQ_OFF can end the run.
        InitSensor(1, true, SkeletonProfile.UPPER_BODY);
        while(sensor==null && !requestClose){
            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
            }
            processMessages();
        }
        //Loop |update| |process messages| 
        while(!requestClose){
            try {
                // Commands are applied before each update, so a skeleton request affects the next
                // frame.
                processMessages();
                sensor.updateWait();
                byte[] data = coder.msgUpdate(sensor.getSensorData());
                if (sender != null) {
                    sender.messageToSend(data);
                }
            } catch (SensorException ex) {
                Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
            }                        
        }
        
        // sensor is set to null in finally, so it is dropped even when dispose throws.
        try {
            if (sensor != null) {
                sensor.dispose();
            }
        } catch (SensorException ex) {
            Logger.getLogger(SensorControl.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            sensor = null;
        }
        // Passes the shutdown on so the sending side closes too.
        if (sender != null) {
            sender.requestClose();
        }
    }

    @Override
    public void onNewUser(User u) {
        byte[] data = coder.msgNew(Coder.MsgPartType.MSG_USER_PART, u.getId(), u.getCoM());
                    if (sender != null) {
                        sender.messageToSend(data);
                    }            
    }

    @Override
    public void onLostUser(User u) {
        // Forgets the lost user's request, so a later request doesn't stop tracking for a user
        // that no longer exists.
        if (u.getId() == rqSkeletonUserId) {
            rqSkeletonUserId = -1;
        }

        byte[] data = coder.msgDestroy(Coder.MsgPartType.MSG_USER_PART, u.getId());
        if (sender != null) {
            sender.messageToSend(data);
        }
    }

    @Override
    public void onUserCalibrated(User u) {
    }

    @Override
    public void onCreateHands(Hand h) {
        byte[] data = coder.msgNew(Coder.MsgPartType.MSG_HAND_PART, h.getId(), h.getPosition());
                    if (sender != null) {
                        sender.messageToSend(data);
                    }   
    }

    @Override
    public void onDestroyHands(Hand h) {
        byte[] data = coder.msgDestroy(Coder.MsgPartType.MSG_HAND_PART, h.getId());
                    if (sender != null) {
                        sender.messageToSend(data);
                    }   
    }

    @Override
    public void onUpdateHands(Hand h) {
        
    }

    @Override
    public void requestClose() {
        requestClose =true;
    }

    /**
     * A repeated id is ignored. Otherwise the earlier user's tracking is stopped first, so this
     * class keeps at most one skeleton request active.
     */
    private void requestSkeleton(int userId) throws SensorException {
        if (rqSkeletonUserId == userId) {
            return;
        }

        if (rqSkeletonUserId != -1) {
            sensor.getUserTracking().stopSkeletonTracking(rqSkeletonUserId);
        }

        sensor.getUserTracking().requestSkeleton(userId, false);
        rqSkeletonUserId = userId;
    }

    @Override
    public void messageReceived(Object data) {
        // Only byte arrays are accepted as commands.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
