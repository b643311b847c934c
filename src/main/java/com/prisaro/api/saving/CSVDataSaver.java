/*
 * Drains sensor frames from the shared queue through the inherited run loop and writes them as CSV
 * text into three files named from the base path: "_hands.csv", "_users.csv" and "_skeletons.csv".
 * Each file is opened only when its first row arrives, and a header is written if the file is
 * empty. After a failed write, all writers are closed and set to null, and reopen is set, so the
 * next frame reopens the files in append mode. A log-name change or stop closes the writers. The
 * files are then recreated lazily under the new base path.
 */
package com.prisaro.api.saving;

import com.prisaro.api.hands.Hand;
import com.prisaro.api.skeleton.Joint;
import com.prisaro.api.skeleton.Skeleton;
import com.prisaro.api.skeleton.User;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVDataSaver extends AbstractDataSaver {

    BufferedWriter csvFileHands;
    BufferedWriter csvFileUsers;
    BufferedWriter csvFileSkeletons;
    boolean reopen; // files closed after a failed write are appended to when reopened
    static final Logger log = Logger.getLogger(CSVDataSaver.class.getName());
    public static final char separator = ',';

    public CSVDataSaver(SynchroList data) throws IOException {
        // The default base name is "data_" followed by the current millisecond count, so each
        // saver created this way gets fresh files.
        this(data, "data" + "_" + System.currentTimeMillis());
    }

    public CSVDataSaver(SynchroList data, String filepath) throws IOException {
        super(data, filepath);
    }
    
    private void initHandFile() throws IOException {
        // The second FileWriter argument is the append flag. With reopen false an existing file is
        // truncated, and with reopen true rows are added after the old content.
        csvFileHands = new BufferedWriter(new FileWriter(getFilePath() + "_hands.csv", reopen));
        // The length is read from disk before anything is buffered. After truncation it is always
        // 0, so the header is written. In append mode the header is written only if the file was
        // empty.
        if (new File(getFilePath() + "_hands.csv").length() == 0) {
            csvFileHands.write("Timestamp" + separator + handCSVHeader());
            csvFileHands.newLine();
        }
    }

    private void initUserFile() throws IOException {
        csvFileUsers = new BufferedWriter(new FileWriter(getFilePath() + "_users.csv", reopen));
        if (new File(getFilePath() + "_users.csv").length() == 0) {
            csvFileUsers.write("Timestamp" + separator + userCSVHeader());
            csvFileUsers.newLine();
        }
    }

    private void initSkeletonFile() throws IOException {
        csvFileSkeletons = new BufferedWriter(new FileWriter(getFilePath() + "_skeletons.csv", reopen));
        if (new File(getFilePath() + "_skeletons.csv").length() == 0) {
            csvFileSkeletons.write("Timestamp" + separator + skeletonCSVHeader());
            csvFileSkeletons.newLine();
        }
    }

    @Override
    public void run() {
        // Only delegates, so the queue loop and the stop and rename handling all come from the
        // parent class.
        super.run();
    }

    @Override
    protected void saveToDisk(SensorData sd) {

        try {
            // Hand poll
            Hand[] hands = sd.getHands();

            // A frame without hand data adds no rows and opens no hand file.
            if (hands != null) {
                if (csvFileHands == null) {
                    initHandFile();
                }
                for (Hand h : hands) {
                    // The empty string makes the expression string concatenation. Without it the
                    // long timestamp plus the char separator would be added as numbers, e.g. 1000
                    // + ',' gives 1044.
                    csvFileHands.write(sd.getTimeStamp() + "" + separator + hand2CSV(h));
                    csvFileHands.newLine();
                }
            }
            // User poll
            User[] users = sd.getUsers();

            if (users != null) {
                if (csvFileUsers == null) {
                    initUserFile();
                }
                for (User u : users) {
                    csvFileUsers.write(sd.getTimeStamp() + "" + separator + user2CSV(u));
                    csvFileUsers.newLine();
                    // Skeleton rows are written only for users that have a skeleton, so the
                    // skeleton file may never be created.
                    if (u.hasSkeleton()) {
                        if (csvFileSkeletons == null) {
                            initSkeletonFile();
                        }
                        csvFileSkeletons.write(sd.getTimeStamp() + "" + separator + skeleton2CSV(u.getSkeleton()));
                        csvFileSkeletons.newLine();
                    }
                }
            }

        } catch (IOException ex) {
            // Any failure stops the rest of this frame; rows already buffered may be lost when the
            // writers close.
            log.log(Level.SEVERE, null, ex);
            // This makes the next init call append rather than truncate, keeping rows written
            // before the failure.
            reopen = true;
            try {
                if (csvFileHands != null) {
                    csvFileHands.close();
                    csvFileHands = null;
                }
                if (csvFileUsers != null) {
                    csvFileUsers.close();
                    csvFileUsers = null;
                }
                if (csvFileSkeletons != null) {
                    csvFileSkeletons.close();
                    csvFileSkeletons = null;
                }
            } catch (IOException ex1) {
                log.log(Level.SEVERE, null, ex1);
            }
        }


    }

    /**
     * Coordinates are cut to int by the cast, so 12.9 becomes 12 and -3.7 becomes -3.
     */
    private String hand2CSV(Hand h) {
        return h.getLastUpdate() + "" + separator
                + h.getId() + "" + separator
                + (int) h.getPosition().getX() + "" + separator
                + (int) h.getPosition().getY() + "" + separator
                + (int) h.getPosition().getZ();
    }

    private String handCSVHeader() {
        return "LastUpdate" + separator
                + "handId" + separator
                + "posX" + separator
                + "posY" + separator
                + "posZ";
    }

    private String user2CSV(User u) {
        return u.getLastUpdate() + "" + separator
                + u.getId() + "" + separator
                + (int) u.getCoM().getX() + "" + separator
                + (int) u.getCoM().getY() + "" + separator
                + (int) u.getCoM().getZ();
    }

    private String userCSVHeader() {
        return "LastUpdate" + separator
                + "userId" + separator
                + "posX" + separator
                + "posY" + separator
                + "posZ";
    }

    private String skeleton2CSV(Skeleton s) {
        StringBuilder sb = new StringBuilder();
        // Columns follow the Joint.values() declaration order, the same order skeletonCSVHeader
        // uses, so values line up with their headers.
        for (Joint j : Joint.values()) {
            if (s.getJoint(j) != null) {
                sb = sb.append((int) s.getJoint(j).getX()).append(separator).
                        append((int) s.getJoint(j).getY()).append(separator).
                        append((int) s.getJoint(j).getZ()).append(separator).
                        append(s.getJointConfidence(j)).append(separator);

            } else {
                // A missing joint is written as 0,0,0 plus its confidence, so every row keeps four
                // columns per joint.
                sb = sb.append(0).append(separator).append(0).append(separator).append(0).append(separator).
                        append(s.getJointConfidence(j)).append(separator);
            }
        }
        // Each row ends with a separator and a space. The header is built the same way, so both
        // have the same column count.
        return sb.append(" ").toString();
    }

    private String skeletonCSVHeader() {
        StringBuilder sb = new StringBuilder();
        for (Joint j : Joint.values()) {
            sb = sb.append(j).append("X").append(separator).append(j).append("Y").
                    append(separator).append(j).append("Z").append(separator).append(j).
                    append("Conf").append(separator);
        }
        return sb.append(" ").toString();
    }

    @Override
    protected void changedLogName() {
        // Only closes the writers. The run loop has already stored the new path, and the next data
        // reopens files under it.
        closeLogFile();
    }

    @Override
    protected void closeLogFile() {
        try {
            if (csvFileHands != null) {
                csvFileHands.close();
            }
            if (csvFileSkeletons != null) {
                csvFileSkeletons.close();
            }
            if (csvFileUsers != null) {
                csvFileUsers.close();
            }
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        } finally {
            // Clearing reopen makes the next open truncate, and nulling the writers forces the
            // init methods to run again.
            reopen = false;
            csvFileUsers = null;
            csvFileSkeletons = null;
            csvFileHands = null;
        }
    }
}
