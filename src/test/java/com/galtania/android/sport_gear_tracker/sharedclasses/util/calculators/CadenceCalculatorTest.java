package com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Cadence and speed from the crank and wheel data of cycling speed and cadence measurements. */
@RunWith(RobolectricTestRunner.class)
public class CadenceCalculatorTest {

    /**
     * Three measurements a second apart of a sensor near the end of both 16-bit counters, bytes
     * (flags, crank revolutions, last crank event in 1/1024 s): 02 FEFF 00FA, 02 0000 00FE,
     * 02 0200 0002.
     */
    @Test
    public void cadenceComesFromTheTurnsBetweenMeasurementsAcrossCounterWraps() {
        CadenceCalculator calculator = new CadenceCalculator();
        // The first measurement has nothing to compare with, so it gives 0.
        assertEquals(0, calculator.calculate(1000L, 65534, 64000 / 1024.0));
        // 65534 to 0 is 2 turns across the wrap, and 62.5 s to 63.5 s is 1 s. 2 turns a second is
        // 120 rpm.
        assertEquals(120, calculator.calculate(2000L, 0, 65024 / 1024.0));
        // The event time wraps at 65536 / 1024 = 64 s, so 63.5 s to 0.5 s is again 1 s for 2
        // turns.
        assertEquals(120, calculator.calculate(3000L, 2, 512 / 1024.0));
        assertEquals(120, calculator.getPrimaryMax(), 0);
    }

    /** The training screen shows the average before the sensor's first measurement. */
    @Test
    public void theAverageIsZeroBeforeAnyMeasurement() {
        assertEquals(0, new CadenceCalculator().getPrimaryAverage(), 0);
    }

    /** A ride is worth keeping once its measurements, a second apart, span more than 15 s, however recent the last. */
    @Test
    public void aRideIsKeptOnceItsMeasurementsSpanMoreThan15Seconds() {
        CadenceCalculator calculator = new CadenceCalculator();
        long now = System.currentTimeMillis();
        for (int s = 0; s <= 15; s++) {
            // Sixteen measurements from now - 16 s to now - 1 s span exactly 15 s.
            calculator.calculate(now - 16_000 + s * 1000L, 2 * s, s);
        }
        assertFalse(calculator.hasEnoughData());
        calculator.calculate(now, 32, 16);
        assertTrue(calculator.hasEnoughData());
    }

    /** Two wheel turns (2 m each) in a second are 14.4 km/h, kept while the next measurement brings no new turn. */
    @Test
    public void theSpeedIsKeptWhileNoNewWheelTurnIsMeasured() throws Exception {
        BicycleSpeedCalculator calculator = new BicycleSpeedCalculator();
        calculator.calculate(10, 1);
        calculator.calculate(12, 2);
        Thread.sleep(10);
        calculator.calculate(12, 2);
        // The speed is checked through the calculator's last log line.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BicycleSpeedCalculator");
        assertTrue(logs.get(logs.size() - 1).msg, logs.get(logs.size() - 1).msg.contains("Speed: 14.4"));
    }
}
