/*
 * Tests the CSV saving path. SensorData snapshots are queued in a bounded SynchroList, and a
 * CSVDataSaver running on its own thread takes them off and writes _hands.csv, _users.csv and
 * _skeletons.csv next to a base path. The list also carries control: pauseSave drops what is
 * added, startSave resumes, changeLogName sends later rows to files under a new base, and stopSave
 * leaves a stop marker that ends the saver thread. The other tests show saving going on after a
 * failed write, and a full list dropping its oldest entry.
 */
package com.prisaro.api.saving;

import static org.junit.Assert.*;

import com.prisaro.api.hands.Hand;
import com.prisaro.api.math.Vector3D;
import com.prisaro.api.skeleton.User;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVDataSaverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<String> lines(String base, String suffix) throws Exception {
        return Files.readAllLines(new File(base + suffix).toPath());
    }

    @Test
    public void saverThreadWritesHandsUsersAndSkeletons() throws Exception {
        String first = new File(tmp.getRoot(), "a").getPath();
        String second = new File(tmp.getRoot(), "b").getPath();
        // Capacity 100 is far above the four snapshots added, so none is dropped for lack of room.
        SynchroList list = new SynchroList(100);
        // The saver reads the list on its own thread, so every file check waits until join shows
        // that the thread ended.
        Thread saver = new Thread(new CSVDataSaver(list, first));
        saver.start();

        Hand hand = new Hand(2, new Vector3D(10.7, -20.2, 900), 123);
        User plain = new User(4);
        plain.updateCoM(1, 2, 3);
        // Giving this user a skeleton makes the saver write a skeleton row for him; plain has no
        // skeleton and gets no row.
        User tracked = new User(5) {
            {
                createSkeleton();
            }
        };
        tracked.updateCoM(100.9f, -5, 2500);
        tracked.setLastUpdate(456);
        SensorData sd = new SensorData(new Hand[] {hand}, new User[] {plain, tracked});
        list.add(sd);
        // The snapshot added while paused is never written; the expected hands file has no row for
        // it.
        list.pauseSave();
        list.add(new SensorData(hand));
        list.startSave();
        SensorData onlyHands = new SensorData(new Hand[] {hand});
        list.add(onlyHands);
        // Snapshots added from here on go to files under the second base, and the first base's
        // files keep what they already have.
        list.changeLogName(second);
        list.add(onlyHands);
        list.stopSave();
        saver.join(5000);
        assertFalse(saver.isAlive());

        long t = sd.getTimeStamp();
        // 10.7 and -20.2 come back as 10 and -20, so coordinates are truncated. The 123 in the
        // LastUpdate column is the Hand's third constructor argument.
        assertEquals(Arrays.asList("Timestamp,LastUpdate,handId,posX,posY,posZ",
                t + ",123,2,10,-20,900", onlyHands.getTimeStamp() + ",123,2,10,-20,900"),
                lines(first, "_hands.csv"));
        assertEquals(Arrays.asList("Timestamp,LastUpdate,userId,posX,posY,posZ",
                t + ",0,4,1,2,3", t + ",456,5,100,-5,2500"), lines(first, "_users.csv"));
        List<String> skel = lines(first, "_skeletons.csv");
        assertEquals(2, skel.size());
        assertTrue(skel.get(0).startsWith("Timestamp,HEADX,HEADY,HEADZ,HEADConf,NECKX,"));
        // Each of the 24 joint groups is x, y and z as integers plus a confidence as a float, all
        // zero for a fresh skeleton. The row ends in a comma and a space.
        assertEquals(t + "," + "0,0,0,0.0,".repeat(24) + " ", skel.get(1));

        assertEquals(2, lines(second, "_hands.csv").size());
        // The only snapshot written after changeLogName held hands alone, so no users file was
        // created for the second base.
        assertFalse(new File(second + "_users.csv").exists());
    }

    @Test
    public void keepsSavingAfterAFailedWrite() throws Exception {
        String base = new File(tmp.getRoot(), "c").getPath();
        File blocked = new File(base + "_users.csv");
        CSVDataSaver saver = new CSVDataSaver(new SynchroList(1), base);
        SensorData sd = new SensorData(new Hand[] {new Hand(2, new Vector3D(1, 2, 3), 7)},
                new User[] {new User(4)});
        // A directory standing where the users file goes makes opening that file fail, while the
        // hands row is still written.
        assertTrue(blocked.mkdir()); // the users file cannot be opened
        saver.saveToDisk(sd);
        assertTrue(blocked.delete());
        // With the directory gone, this save opens the users file, which gets a header and one
        // row; the hands file ends with a header and two rows.
        saver.saveToDisk(sd);
        saver.closeLogFile();
        assertEquals(3, lines(base, "_hands.csv").size());
        assertEquals(2, lines(base, "_users.csv").size());
    }

    @Test
    public void fullListDropsTheOldestAndPausedListTakesNothing() {
        // Capacity 2: adding the third snapshot drops d[0], the oldest, so the head becomes d[1].
        SynchroList list = new SynchroList(2);
        SensorData[] d = {new SensorData(), new SensorData(), new SensorData()};
        for (SensorData e : d) {
            list.add(e);
        }
        assertEquals(2, list.size());
        assertSame(d[1], list.poll());
        list.pauseSave();
        // Adds to a paused list are ignored, so the size stays at the single entry left after the
        // poll.
        list.add(d[0]);
        assertEquals(1, list.size());
        list.stopSave();
        // stopSave also ends the pause.
        assertFalse(list.isPaused());
        list.poll();
        // The first poll takes the remaining d[2]; behind it stopSave left the marker that
        // isStopObj recognises.
        assertTrue(SynchroList.isStopObj(list.poll()));
    }
}
