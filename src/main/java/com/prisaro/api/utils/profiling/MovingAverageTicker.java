package com.prisaro.api.utils.profiling;

import java.util.logging.Logger;

/**
 * Class providing computation of moving average and its standard deviation.
 * Usage: Call tic() at the beginning and toc at the end of the code segment.
 * This class will then provide you moving average from several previous runs.
 *
 */
public class MovingAverageTicker {

    /**
     * Shared by every instance. Each ticker logs under this class's logger, so output from
     * different tickers is told apart only by the bracketed name.
     */
    private static final Logger log = Logger.getLogger(MovingAverageTicker.class.getName());

    private final long[] diffs;
    private final double[] diffsSq;

    private int count = 0;
    private int index = 0;
    private long sDiff;
    private double sDiffSq;

    private String name;
    private double ma;
    private double mstd;

    private final long length;

    /**
     * Constructor.
     * @param name timer name to print before measurement results
     * @param historyLength number of measurements to hold
     */
    public MovingAverageTicker(String name, int historyLength) {
        this.name = name;
        diffs = new long[historyLength];
        diffsSq = new double[historyLength];
        length = historyLength;
    }

    /**
     * Start measurement
     */
    public synchronized void tic() {
        Ticker.tic(name);
    }

    /**
     * See toc(true)
     */
    public synchronized void toc() {
        toc(true);
    }

    /**
     * End measurement and store the results
     * @param printResults whether to print results using Logger
     */
    public synchronized void toc(boolean printResults) {
        // Passing false stops Ticker from logging the single run, so only the moving average is
        // printed. If tic was never called, or profiling is off, the history and averages stay
        // unchanged.
        long d = Ticker.toc(name, false);
        if (d == Ticker.ERROR_VAL) {
            log.warning("Toc call before tic call - please call tic first!");
            return;
        }
        double dSq = (double) d * d;

        // The running sums drop the value being overwritten. Slots start at zero, so during the
        // first historyLength calls this only adds. historyLength must be at least 1.
        long oldD = diffs[index];
        double oldDSq = diffsSq[index];

        diffs[index] = d;
        diffsSq[index] = dSq;

        sDiff += (d - oldD);
        sDiffSq += (dSq - oldDSq);

        if (count < length) {
            count++;
        }
        ma = (double) sDiff / count;
        // This is the sample deviation (n*Σd² − (Σd)²) / (n(n−1)). For runs 2 and 4: (2*20 − 36) /
        // 2 / 1 = 2, so the deviation is about 1.41. With one run the numerator is 0, and max(…,1)
        // avoids dividing by zero.
        mstd = Math.sqrt((count * sDiffSq - (double) sDiff * sDiff) / count / Math.max(count - 1, 1));

        // Wrap to 0 so that the oldest slot is the next one overwritten.
        if ((++index) == length) {
            index = 0;
        }
        if (printResults) {
            log.info("[" + name + "]: " + Ticker.printTimeDiff(ma) + " +- " + Ticker.printTimeDiff(mstd));
        }
    }

    public double getMovingAverage() {
        return ma;
    }

    public double getMovingSTD() {
        return mstd;
    }

    public String getName() {
        return name;
    }
}
