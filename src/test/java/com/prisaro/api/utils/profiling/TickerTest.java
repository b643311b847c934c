/*
 * Checks the static tic/toc timer keyed by name, its disabled switch, and a per-instance moving
 * average and standard deviation of timed segments.
 */
package com.prisaro.api.utils.profiling;

import static org.junit.Assert.*;

import org.junit.Test;

public class TickerTest {

    @Test
    public void tocMeasuresFromItsTic() throws Exception {
        Ticker.tic("t");
        Thread.sleep(20);
        long d = Ticker.toc("t", false);
        // Durations are in nanoseconds: a 20 ms sleep gives at least 20,000,000, and the upper
        // bound of 2 s catches a wrong start time.
        assertTrue(d >= 20000000L && d < 2000000000L);
        assertEquals(Ticker.ERROR_VAL, Ticker.toc("never started", false));
        Ticker.setENABLED(false);
        try {
            // With timing disabled, even a started name yields ERROR_VAL; the finally block
            // restores the static flag for the other tests.
            assertEquals(Ticker.ERROR_VAL, Ticker.toc("t", false));
        } finally {
            Ticker.setENABLED(true);
        }
    }

    @Test
    public void movingAverageAndDeviation() throws Exception {
        MovingAverageTicker m = new MovingAverageTicker("m", 2);
        m.toc(false); // before tic: ignored
        assertEquals(0, m.getMovingAverage(), 0);
        // A tic followed at once by toc gives a sample near 0.
        m.tic();
        m.toc(false);
        m.tic();
        Thread.sleep(100);
        m.toc(false);
        // samples ~0 and d: mean d/2, sample deviation d/sqrt(2)
        double ma = m.getMovingAverage();
        assertTrue(ma >= 50000000);
        assertEquals(Math.sqrt(2) * ma, m.getMovingSTD(), 0.2 * ma);
    }

    @Test
    public void deviationOfLongSegmentsDoesNotOverflow() throws Exception {
        // samples ~0, ~0 and d = 2.2 s in ns: 3 * (d * d) - d * d is more than a long holds
        MovingAverageTicker m = new MovingAverageTicker("long", 3);
        for (int sleep : new int[] {0, 0, 2200}) {
            m.tic();
            Thread.sleep(sleep);
            m.toc(false);
        }
        double ma = m.getMovingAverage();
        assertTrue(ma >= 2200000000.0 / 3);
        assertEquals(Math.sqrt(3) * ma, m.getMovingSTD(), 0.1 * ma);
    }
}
