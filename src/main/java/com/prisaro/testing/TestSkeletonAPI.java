/*
 * Starts skeleton tracking with saved calibration data enabled and prints a message when users
 * appear, vanish or get calibrated. Every 100 updates it prints the current user's skeleton, if
 * there is one.
 */
package com.prisaro.testing;

import com.prisaro.api.sensor.SensorException;
import com.prisaro.api.skeleton.SkeletonTrackingSensor;
import com.prisaro.api.skeleton.User;
import com.prisaro.api.skeleton.UserListener;

/**
 *
 * Tests the Skeleton API feature that it can detect a skeleton user
 *
 */
public class TestSkeletonAPI {

    static boolean kalibrace = false;

    public static void main(String[] args) throws SensorException {
        SkeletonTrackingSensor st = SkeletonTrackingSensor.getInstance();
        st.useSavedCalibrationData(true);
        st.startTracking();
        st.addUserListener(new UserListener() {

            @Override
            public void onNewUser(User u) {
                System.out.println("Novy user " + u.getId());
            }

            @Override
            public void onLostUser(User u) {
                System.out.println("User zmizel " + u.getId());
            }

            @Override
            public void onUserCalibrated(User u) {
                System.out.println("User " + u.getId() + " ma skeleton!");
                setKalibrace(true);
            }
        });
        int c = 0;
        while (true) {
            st.updateWait();

            // c is checked before it is incremented, so the first print comes on update 101 and
            // the later ones every 100 updates after that.
            if (c == 100) {
                // getUser is called again for each use, so the null and hasSkeleton checks must
                // pass before getSkeleton is printed.
                if (st.getUser() != null && st.getUser().hasSkeleton()) {
                    System.out.println(st.getUser().getSkeleton());
                }
                c = 0;
            }
            c++;
        }
    }

    public static void setKalibrace(boolean b) {
        kalibrace = b;
    }
}
