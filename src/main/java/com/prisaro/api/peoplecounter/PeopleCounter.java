package com.prisaro.api.peoplecounter;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.math.shapes.Shape3D;
import com.prisaro.api.skeleton.User;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Takes Users and writes-out info about their presence in the view range and
 * stores number of users.
 *
 *
 */
public class PeopleCounter implements PeopleCounterInterface {

    private CounterDataSaver cds;
    /**
     * userMap and realUsers hold the same RealUser objects. Every removal has to update both.
     */
    private Map<User, RealUser> userMap;
    private List<RealUser> realUsers;
    private int counter = 0;
    private final int savingPeriod;
    private final Shape3D activeArea;
    

    /**
     *
     *
     * @param cds Implementation of CounterDataSaver (e.g.
     * CSVCounterDataSaver).
     * @param savePeriod number of frames after which the data for all users
     * should be saved again even if nothing changed for them.
     * @param activeArea a Shape3D, defining area to be considered active.
     * People outside from this area are ignored.
     */
    public PeopleCounter(CounterDataSaver cds, int savePeriod, Shape3D activeArea) {
        this.cds = cds;
        userMap = new HashMap<>();
        realUsers = new LinkedList<>();
        savingPeriod = savePeriod;
        this.activeArea = activeArea;
    }

    /**
     * Initialization of this class an also Datasaver underneath is initialized.
     * This should happen before first call of update method
     */
    @Override
    public synchronized void init() {
        cds.init();

    }

    /**
     * Goes through users and updates informations of all already saved users
     * and saves information about new users and those, which left.
     *
     * @param users collection of Users containing user data
     */
    @Override
    public synchronized void update(Collection<User> users) {

        // counter cycles up to savingPeriod and then back to 0. With savePeriod 3, frames give 1,
        // 2, 0, 1, 2, 0, so positions are saved every third frame. A value of 1 saves positions
        // every frame.
        counter++;
        if (counter == savingPeriod) {
            counter = 0;
        }

        RealUser r;
        boolean isValidUser;
        for (User user : users) {
            Vector3D realPos = user.getCoM();
            isValidUser = isValid(realPos, activeArea);
            // The map is keyed by User, so a User object seen in a later frame maps to the same
            // RealUser.
            r = userMap.get(user);

            //existuje uz?
            if (r == null) {
                if (isValidUser) {
                    //vytvor noveho
                    r = RealUser.getNewUser(user, cds);
                    realUsers.add(r);
                    userMap.put(user, r);
                    r.setUpdated(true);
                }
            } else {
                if (!isValidUser) {
                    //je vsak  neplatny -> uz neexistuje

                    r.dispose();
                    realUsers.remove(r);
                    userMap.remove(user);

                } else {
                    //je dalej validny
                    //zapis nove polohy v urcitych casoch 
                    if (counter == 0) {
                        r.savePosition(realPos);
                    }
                    r.setUpdated(true);
                }
            }

        }

        //dispose not updated
        Iterator<RealUser> it = realUsers.iterator();

        RealUser realUser;
        while (it.hasNext()) {
            realUser = it.next();
            if (!realUser.isUpdated()) {
                realUser.dispose();
                it.remove();
                userMap.remove(realUser.getUser());
            }
        }

        // Flags are reset so the next update can detect users that have disappeared.
        for (RealUser realUser1 : realUsers) {
            realUser1.setUpdated(false);
        }

    }

    /**
     * Called for finishing work, to assure, output is saved properly.
     */
    @Override
    public synchronized void dispose() {
        cds.dispose();
    }

    private boolean isValid(Vector3D realPos, Shape3D activeArea) {
        return activeArea.contains(realPos);
    }

    public List<RealUser> getRealUsers() {
        // This is a read-only view of the live list, not a copy, and reading it is not guarded by
        // this object's lock.
        return Collections.unmodifiableList(realUsers);
    }

    public RealUser getRealUser(User user) {
        return userMap.get(user);
    }
}
