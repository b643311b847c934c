package com.prisaro.api.utils.profiling;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Class providing profiling functionality.
 *
 */
public class Ticker {

    /**
     * List of different tickers
     */
    final static ConcurrentHashMap<String, TObject> map = new ConcurrentHashMap<>();
    public static volatile boolean ENABLED = true;

    /**
     * If false, the resolution is in milliseconds.
     * False takes less computations.
     */
    public static volatile boolean USE_NANO_TIME = true;

    /**
     * The value that is returned from {@link Ticker#toc(java.lang.String) } in
     * the case that profiling is disabled or no measurement was started.
     */
    public final static long ERROR_VAL = -1;

    /**
     * diff is in nanoseconds when USE_NANO_TIME is set, otherwise in milliseconds. For example,
     * 2500000 ns prints as "2.50ms". USE_NANO_TIME must not change between tic and toc, or the two
     * times come from different clocks.
     */
    public static String printTimeDiff(double diff) {
        double difference;
        if (USE_NANO_TIME) {
            difference = diff / 1000000.0;
        } else {
            difference = diff;
        }
	return String.format("%.2fms", difference);
    }

    /**
     * Start measurement
     * @param name ticker name
     */
    public static void tic(String name) {
        if (!isENABLED()) {
            return;
        }
        TObject t = new TObject();
        t.t1 = getTime();
        // Tickers are keyed only by name. A second tic under the same name restarts the
        // measurement, including one begun by another caller.
        map.put(name, t);
    }

    /**
     * See toc(name, true)
     * @param name ticker name to end measurement for
     */
    public static long toc(String name) {
        return toc(name, true);
    }

    /**
     * End measurement and log to Logger
     * @param name the name of the ticker
     * @param printResult whether to print results using Logger
     */
    public static long toc(String name, boolean printResult) {
        if (!isENABLED()) {
            return ERROR_VAL;
        }

        // The entry is not removed. Repeated toc calls all measure from the same tic.
        TObject t = map.get(name);
        if (t != null) {
            synchronized (t) {
                t.t2 = getTime();
                long diff = t.t2 - t.t1;
		if (printResult) {
                    Logger.getLogger(Ticker.class.getName()).info("[" + name + "]: " + Ticker.printTimeDiff(diff));
		}
		return diff;
            }
        }
        // Reached when no tic was recorded under this name. Callers compare the result against
        // ERROR_VAL, not against negative values in general.
        return ERROR_VAL;
    }

    private static long getTime() {
        if (USE_NANO_TIME) {
            // nanoTime has meaning only as a difference between two readings.
            return System.nanoTime();
        } else {
            return System.currentTimeMillis();
        }
    }

    private static class TObject {

        long t1;
        long t2;
    }

    /**
     * @param aENABLED the ENABLED to set
     */
    public synchronized static void setENABLED(boolean aENABLED) {
        ENABLED = aENABLED;
    }

    /**
     * @return the ENABLED
     */
    public synchronized static boolean isENABLED() {
        return ENABLED;
    }
}
