/*
 * Tests PeopleCounter together with CSVCounterDataSaver. Users whose centre of mass is inside the
 * Block become real users with ids of their own. Their ENTER, custom and EXIT events go to a
 * _user.csv file, and sampled positions go to a _pos.csv file, both named from a base path. The
 * first test feeds frames by hand through update and reads both files after dispose. The second
 * shows that a saver never given init leaves no file, while counting still works.
 */
package com.prisaro.api.peoplecounter;

import static org.junit.Assert.*;

import com.prisaro.api.math.shapes.Block;
import com.prisaro.api.skeleton.User;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PeopleCounterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Moves the user's centre of mass and returns the same instance, so a frame list can be built
     * inline. The user itself is changed, so a later frame that passes it unchanged keeps this
     * position.
     */
    private static User at(User u, float x, float y, float z) {
        u.updateCoM(x, y, z);
        return u;
    }

    /** Column 1.. of each data line (the timestamp dropped). */
    private static List<String> rows(File f) throws Exception {
        List<String> l = Files.readAllLines(f.toPath());
        for (int i = 1; i < l.size(); i++) {
            l.set(i, l.get(i).substring(l.get(i).indexOf(',') + 1));
        }
        return l;
    }

    @Test
    public void logsEnterPositionAndExitOfUsersInTheActiveBlock() throws Exception {
        String base = new File(tmp.getRoot(), "count").getPath();
        // With 2 as the second argument, the position file ends up with a single row, taken from
        // the second update below.
        PeopleCounter pc = new PeopleCounter(new CSVCounterDataSaver(base), 2,
                new Block(-1000, -1000, 500, 2000, 2000, 3000));
        pc.init();
        User a = new User(1);
        User b = new User(2);
        pc.update(Arrays.asList(at(a, 0, 0, 1000), at(b, 0, 0, 100))); // b is in front of the block
        // getRealUser maps a sensor user to the counter's own user. The ids it hands out are
        // captured here rather than assumed to be 1 and 2.
        int ia = pc.getRealUser(a).getId();
        assertNull(pc.getRealUser(b));
        pc.update(Arrays.asList(at(a, 100.6f, -50, 1200), at(b, 0, 0, 1000))); // every 2nd frame: positions
        int ib = pc.getRealUser(b).getId();
        // The comma in the event text comes back as an underscore, "wave_left", so the event stays
        // in one CSV column.
        pc.getRealUser(b).logEvent("wave,left");
        // a, at z 4000, leaves the block. b is passed unchanged, so he stays at z 1000 and stays
        // counted.
        pc.update(Arrays.asList(at(a, 0, 0, 4000), b)); // a walks out
        assertEquals(1, pc.getRealUsers().size());
        // An empty frame loses every remaining user, which writes b's EXIT after a's.
        pc.update(Collections.<User>emptyList()); // b is lost
        assertTrue(pc.getRealUsers().isEmpty());
        pc.dispose();

        List<String> users = rows(new File(base + "_user.csv"));
        assertEquals(Arrays.asList("Timestamp,UserId,Event,Duration", ia + ",ENTER,", ib + ",ENTER,",
                ib + ",wave_left,"), users.subList(0, 4));
        // EXIT rows end with a duration that depends on timing, so only the prefix is checked.
        assertTrue(users.get(4).startsWith(ia + ",EXIT,"));
        assertTrue(users.get(5).startsWith(ib + ",EXIT,"));
        assertEquals(6, users.size());
        // 100.6 is written as 100: positions are truncated to integers, not rounded.
        assertEquals(Arrays.asList("Timestamp,UserId,X,Y,Z", ia + ",100,-50,1200"), rows(new File(base + "_pos.csv")));
    }

    @Test
    public void countsWithoutFilesWhenTheSaverIsNotInitialized() {
        String base = new File(tmp.getRoot(), "none").getPath();
        PeopleCounter pc = new PeopleCounter(new CSVCounterDataSaver(base), 1,
                new Block(-1000, -1000, 500, 2000, 2000, 3000));
        User a = new User(1);
        pc.update(Arrays.asList(at(a, 0, 0, 1000)));
        // Two updates with the user inside make him a real user, even though the saver was never
        // given init.
        pc.update(Arrays.asList(at(a, 0, 0, 1000)));
        assertEquals(1, pc.getRealUsers().size());
        pc.dispose();
        // After dispose without init, no user file exists under the base.
        assertFalse(new File(base + "_user.csv").exists());
    }
}
