package com.prisaro.api.saving;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that is responsible for writing all Sensor Data to disk
 * 
 */
public abstract class AbstractDataSaver implements Runnable {

    /**
     * Queue shared with the producers. The saver is the only consumer, and it runs until it takes
     * a stop object.
     */
    private SynchroList data;
    private String filepath;
    static final Logger log = Logger.getLogger(AbstractDataSaver.class.getName());

    public AbstractDataSaver(SynchroList data, String filePath) {
        this.data = data;
        this.filepath = filePath;
    }

    protected String getFilePath() {
        return filepath;
    }

    public SynchroList getData() {
        return data;
    }

    @Override
    public void run() {
        // runs until a stop object is taken from the list
        while (true) {
            // poll blocks while the list is empty, so this loop waits instead of spinning.
            SensorData e = data.poll();
            if (SynchroList.isStopObj(e)) {
                log.log(Level.INFO, "Received Stop Obj - exiting");
                // The stop object ends the thread, so the files are closed before returning.
                closeLogFile();
                return;
            }
            if (SynchroList.isChangeLogNameObj(e)) {
                // The cast holds because of the instanceof check above. The new base is set before
                // changedLogName runs, so subclasses reopen under the new name.
                filepath = ((SynchroList.ChangeLogName) e).getLogFileName();
                changedLogName(); //close old files and open new ones
            } else {
                saveToDisk(e);
            }

        }
    }

    /**
     * Responsible of writing the sensor data to disk. Made abstract so the
     * designer can decide if it gets save in a binary format or CSV format.
     * 
     * @param sd the data to save
     */
    abstract protected void saveToDisk(SensorData sd);
    
    /**
     * Is called if the logfile name was changed. Should reset (close) all files
     * and recreate them with the new name base ({@link #getFilePath()})
     */
    abstract protected void changedLogName();
    
    /**
     * Should close all opened logfiles
     */
    abstract protected void closeLogFile();
    

}
