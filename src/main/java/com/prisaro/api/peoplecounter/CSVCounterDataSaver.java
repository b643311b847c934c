/*
 * Writes people-counting events to two CSV files, fileName + "_user.csv" for enter, exit and named
 * events and fileName + "_pos.csv" for positions. init opens both files and writes their headers.
 * Every write holds IOLock and is skipped with a log message unless both files opened.
 * logDefaultEvent routes each event type to its own row writer. Rows are buffered and flushed at
 * most once per ten seconds, and only when a write happens. dispose closes the writers.
 */
package com.prisaro.api.peoplecounter;

import com.prisaro.api.math.Vector3D;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CSVCounterDataSaver implements CounterDataSaver
 *
 * Uses CSV format to save data. Files are named as fileName_user.csv and
 * fileName_pos.csv
 *
 *
 */
public class CSVCounterDataSaver extends CounterDataSaver {

    private final String fileName;
    private BufferedWriter csvUserFile;
    /**
     * Column separator. Any such character inside an event name is replaced by separatorReplacer,
     * so "a,b" is written as "a_b" and cannot add a column.
     */
    public static final char separator = ',';
    public static final char separatorReplacer = '_';
    private BufferedWriter csvPositionFile;

    /**
     * Called only while IOLock is held. Because lastSave starts at 0, the first write flushes at
     * once. Later writes flush only after more than SAVE_DURATION ms. Rows written after the last
     * flush stay in the buffers until a later write or dispose.
     */
    private void flushIfNecessary() throws IOException {
        long now = System.currentTimeMillis();
        if (now > lastSave + SAVE_DURATION) {

            if (csvPositionFile != null) {
                csvPositionFile.flush();
            }

            if (csvUserFile != null) {
                csvUserFile.flush();
            }
            lastSave = now;
        }
    }
    
    /**
     * Guards the writers and the initialized flag. The write methods call isInitialized while
     * already holding it, which works because Java monitors are reentrant.
     */
    private final Object IOLock = new Object();
    private boolean initialized;
    private static final Logger log = Logger.getLogger(CSVCounterDataSaver.class.getSimpleName());
    private static final long SAVE_DURATION = 10000;
    private long lastSave = 0;

    /**
     * Initializes CSVCounterDatasaver with filename specified.
     * @param fileName specify valid file path.
     */
    public CSVCounterDataSaver(String fileName) {
        this.fileName = fileName;
        initialized = false;
    }

    @Override
    void logUserEvent(UserEvent e) {
        RealUser u = e.getUser();
        int id = u.getId();
        synchronized (IOLock) {
            if (isInitialized()) {

                try {
                    // Produces "timestamp,id,name," with an empty Duration column, using the time
                    // the event was created rather than the time of writing.
                    csvUserFile.append(String.valueOf(e.getTimestamp())).append(separator).append(String.valueOf(id)).append(separator).append(e.getName().replace(separator, separatorReplacer)).append(separator).append("");
                    csvUserFile.newLine();
                    flushIfNecessary();

                } catch (IOException ex) {
                    Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
                }

            } else {
                log.severe("Not initialized");
            }
        }

    }

    @Override
    void logDefaultEvent(UserDefaultEvent e) {
        RealUser u = e.getUser();
        int id = u.getId();
        // Any type not listed writes nothing.
        switch (e.getType()) {
            case ENTER:

                userEntered(id, e.getTimestamp());
                break;
            case EXIT:

                // aliveFor is read when the exit is logged. For example, start 1000 and end 4500
                // give a Duration of 3500 ms.
                userExited(id, u.aliveFor(), e.getTimestamp());
                break;
            case POS:

                // Writes the RealUser's current getPosition taken at logging time.
                savePosition(id, u.getPosition(), e.getTimestamp());
                break;
        }

    }

    private void savePosition(int id, Vector3D pos, long time) {
        synchronized (IOLock) {
            if (isInitialized()) {
                try {
                    csvPositionFile.append(String.valueOf(time)).append(separator).append(String.valueOf(id)).append(separator).append(vector3D2CSV(pos));
                    csvPositionFile.newLine();
                    flushIfNecessary();
                } catch (IOException ex) {
                    Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                log.severe("Not initialized");
            }
        }
    }

    private void userEntered(int id, long time) {
        synchronized (IOLock) {
            if (isInitialized()) {
                try {
                    csvUserFile.append(String.valueOf(time)).append(separator).append(String.valueOf(id)).append(separator).append(UserDefaultEventType.ENTER.toString()).append(separator).append("");
                    csvUserFile.newLine();
                    flushIfNecessary();
                } catch (IOException ex) {
                    Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                log.severe("Not initialized");
            }
        }
    }

    private void userExited(int id, long duration, long time) {
        synchronized (IOLock) {
            if (isInitialized()) {
                try {
                    csvUserFile.append(String.valueOf(time)).append(separator).append(String.valueOf(id)).append(separator).append(UserDefaultEventType.EXIT.toString()).append(separator).append(String.valueOf(duration));
                    csvUserFile.newLine();
                    flushIfNecessary();
                } catch (IOException ex) {
                    Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                log.severe("Not initialized");
            }
        }
    }

    @Override
    public void init() {
        synchronized (IOLock) {

            try {
                // FileWriter(String) truncates any existing file of that name. If opening fails,
                // the field stays null and initialized below stays false.
                csvUserFile = new BufferedWriter(new FileWriter(fileName + "_user.csv"));
                csvUserFile.write("Timestamp,UserId,Event,Duration");
                csvUserFile.newLine();
            } catch (IOException ex) {
                Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
            }

            try {
                csvPositionFile = new BufferedWriter(new FileWriter(fileName + "_pos.csv"));
                csvPositionFile.write("Timestamp,UserId,X,Y,Z");
                csvPositionFile.newLine();
            } catch (IOException ex) {
                Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Only true when both writers exist, so a failure to open either file blocks all
            // writing.
            initialized = (csvPositionFile != null) && (csvUserFile != null);
        }

    }

    public boolean isInitialized() {
        synchronized (IOLock) {
            return initialized;
        }
    }

    @Override
    public void dispose() {
        synchronized (IOLock) {
            // Cleared first, so any write after dispose only logs "Not initialized". Closing a
            // BufferedWriter flushes any rows still buffered.
            initialized = false;
            if (csvPositionFile != null) {
                try {
                    csvPositionFile.close();
                } catch (IOException ex) {
                    Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (csvUserFile != null) {

                try {
                    csvUserFile.close();
                } catch (IOException ex) {
                    Logger.getLogger(CSVCounterDataSaver.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private String vector3D2CSV(Vector3D v) {
        // Each coordinate is cast to int, which truncates toward zero: (1.9, -1.9, 3.0) is written
        // as "1,-1,3".
        return "" + (int)v.getX() + CSVCounterDataSaver.separator + (int)v.getY() + CSVCounterDataSaver.separator + (int)v.getZ();
    }
}
