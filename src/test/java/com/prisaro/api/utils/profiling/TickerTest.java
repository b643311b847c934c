package com.prisaro.api.utils.profiling;

import static org.junit.Assert.*;

import org.junit.Test;

public class TickerTest {

    @Test
    public void tocMeasuresFromItsTic() throws Exception {
        Ticker.tic("t");
        Thread.sleep(20);
        long d = Ticker.toc("t", false);
        assertTrue(d >= 20000000L && d < 2000000000L);
        assertEquals(Ticker.ERROR_VAL, Ticker.toc("never started", false));
        Ticker.setENABLED(false);
        try {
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
}
