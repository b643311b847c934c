package com.prisaro.api.saving;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple list that can get synchronized access through the functions
 * {@link #add(com.prisaro.api.saving.SensorData)} and
 * {@link #poll()}. This list is used to store all polls from the sensors before
 * saving them to disk.
 *
 *
 */
public class SynchroList {

    /**
     * FIFO queue between the producers calling add and the single saver thread calling poll.
     */
    private LinkedList<SensorData> list;
    private final int maxLength;
    static final Logger log = Logger.getLogger(SynchroList.class.getName());
    private boolean isPaused = false;

    /**
     * Create a new list with the specified maximum length. If this lenght is
     * reached the oldest elements get choped.
     *
     * @param maxLength maximum length for the list
     */
    public SynchroList(int maxLength) {
        list = new LinkedList<SensorData>();
        this.maxLength = maxLength;
    }

    /**
     * Adds a polled {@link SensorData} object to the end of the list
     */
    synchronized public void add(SensorData e) {
        // While paused, new data is silently dropped. Markers from stopSave and changeLogName are
        // still queued.
        if (!isPaused) {
            // When the list is full, the oldest entry is dropped, so add never grows the list
            // beyond maxLength.
            if (list.size() < maxLength) {
                list.add(e);
            } else {
                list.poll();
                list.add(e);
                log.log(Level.WARNING, "Save list is full!");
            }
            notifyAll(); //informiere den Polling Thread, dass jetzt etwas in der Liste steht
        }

    }

    /**
     * Returns the element from the list and deltes it. Blocks while the list
     * is empty.
     */
    synchronized public SensorData poll() {

        // The loop rechecks after every wake-up because notifyAll is also sent on pause and start.
        // Interrupts are swallowed, so poll only returns with an element.
        while (list.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return list.poll();
    }

    synchronized public boolean isEmpty() {
        return list.isEmpty();
    }
    
    synchronized public int size() {
        return list.size();
    }

    //TODO move somwhere else
    public static boolean isStopObj(SensorData e) {
        // instanceof is false for null, so a null entry is treated as data.
        if (e instanceof StopObj) {
            return true;
        }
        return false;
    }
    
    //TODO move somwhere else
    public static boolean isChangeLogNameObj(SensorData e) {
        if (e instanceof ChangeLogName) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Pausing only affects add. Entries already queued are still drained by poll.
     */
    synchronized public void pauseSave(){
        isPaused = true;
        notifyAll();
    }
    
    synchronized public void startSave(){
       isPaused = false;
        notifyAll();
    }
  
    synchronized public void stopSave(){
        isPaused = false; //unpause reader thread
        // Added after the queued data and without the length limit, so everything before it is
        // saved first.
        list.add(new StopObj()); //the saver thread exits when it reaches this object
        notifyAll();
    }
    synchronized public void changeLogName(final String fname){      
        // Queued in order, so data added before the rename still goes to the old files.
        list.add(new ChangeLogName(fname));
        notifyAll();
    }

    public synchronized boolean isPaused() {
        return isPaused;
    }
  
    //TODO move somwhere else
    class StopObj extends SensorData {

        public StopObj() {
        }
    }

     //TODO move somwhere else
    class ChangeLogName extends SensorData {
        private final String fname;

        public ChangeLogName(final String fname) {
            super();
            this.fname = fname;
        }
        
        public String getLogFileName(){
            return fname;
        }
    }
}
