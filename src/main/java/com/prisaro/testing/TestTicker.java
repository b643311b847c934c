/*
 * Exercises MovingAverageTicker by scheduling ten tasks at different fixed rates on one thread for
 * ten seconds. Each task alternates between tic and toc, so every logged moving average comes out
 * close to that task's period.
 */
package com.prisaro.testing;

import com.prisaro.api.utils.profiling.MovingAverageTicker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple testing class for ticker.
 *
 * It will print measured average running time with measurement error.
 */
public class TestTicker implements Runnable {

    private static final Logger log = Logger.getLogger(TestTicker.class.getName());

    private final MovingAverageTicker mat;
    private boolean tic;

    public TestTicker(String name, int historyLength) {
        mat = new MovingAverageTicker(name, historyLength);
        tic = true;
    }

    public static void main(String[] args) {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        for (int i = 0; i < 10; i++) {
            // Task i runs every (10 - i) * 5 ms, from 50 ms down to 5 ms. It starts i * 5 ms late
            // and keeps (i + 1) * 10 samples. The names differ, so each task uses its own timer
            // entry.
            int delay = (10 - i) * 5;
            ses.scheduleAtFixedRate(new TestTicker("T" + (i + 1) + " " + delay, (i + 1) * 10), i * 5, delay, TimeUnit.MILLISECONDS);
        }

        try {
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            log.log(Level.SEVERE, null, ex);
        }
        // By default, periodic tasks are cancelled on shutdown, so the wait below returns once the
        // running task finishes.
        ses.shutdown();

        try {
            ses.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void run() {
        if (tic) {
            mat.tic();
        } else {
            mat.toc();
        }
        tic = !tic;
    }
}
