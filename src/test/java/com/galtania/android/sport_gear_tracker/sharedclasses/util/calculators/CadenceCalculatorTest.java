package com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cadence from the crank data of cycling speed and cadence measurements. */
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
        assertEquals(0, calculator.calculate(1000L, 65534, 64000 / 1024.0));
        assertEquals(120, calculator.calculate(2000L, 0, 65024 / 1024.0));
        assertEquals(120, calculator.calculate(3000L, 2, 512 / 1024.0));
        assertEquals(120, calculator.getPrimaryMax(), 0);
    }
}
