/*
 * Checks that each unit enum prints a value given in metres or metres per second as a rounded
 * string with its unit label, and that next() steps through each enum's units and wraps at the
 * end.
 */
package com.braleza.aviator.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unit conversions the main screen's instruments and markers print with (base units m, m/s). */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Test
    public void altitudeInMetresAndFeet() {
        assertEquals("1000\u00a0m", AltitudeUnits.METERS.print(1000));
        // 1000 m divided by 0.3048 is 3280.84 ft, which prints as 3281; the -50 m case shows that
        // negative altitudes keep their sign.
        assertEquals("3281\u00a0ft", AltitudeUnits.FEET.print(1000));
        assertEquals("-164\u00a0ft", AltitudeUnits.FEET.print(-50));
    }

    @Test
    public void varioAlwaysSignedInMetresPerSecondOrFeetPerMinute() {
        assertEquals("+1.5\u00a0m/s", VarioUnits.METERS.print(1.5));
        // -0.25 m/s prints as -0.3, so a half rounds away from zero; 1.5 m/s is 295.3 ft/min,
        // which prints as +295.
        assertEquals("-0.3\u00a0m/s", VarioUnits.METERS.print(-0.25));
        assertEquals("+295\u00a0ft/m", VarioUnits.FEET.print(1.5));
    }

    @Test
    public void speedInFourUnits() {
        assertEquals("10\u00a0m/s", SpeedUnits.METERSPERSECOND.print(10));
        assertEquals("19\u00a0kts", SpeedUnits.KNOTS.print(10));
        assertEquals("36\u00a0km/h", SpeedUnits.KILOMETERSPERHOUR.print(10));
        assertEquals("22\u00a0mph", SpeedUnits.MILESPERHOUR.print(10));
    }

    @Test
    public void distanceKeepsOneDecimalBelowTenUnits() {
        // Below ten units the value keeps one decimal and an ordinary space; from ten up it is
        // whole with a non-breaking space.
        assertEquals("9.9 km", DistanceUnits.KILOMETERS.print(9940));
        assertEquals("10\u00a0km", DistanceUnits.KILOMETERS.print(10000));
        assertEquals("5.4 nm", DistanceUnits.NM.print(10000));      // 10 km is under 10 nm
        assertEquals("20\u00a0nm", DistanceUnits.NM.print(37040));
        assertEquals("6.2 mil", DistanceUnits.MILES.print(10000));
    }

    @Test
    public void tapsCycleThroughTheUnitsAndWrapAround() {
        assertEquals(AltitudeUnits.METERS, AltitudeUnits.FEET.next());
        assertEquals(VarioUnits.METERS, VarioUnits.FEET.next());
        assertEquals(SpeedUnits.KILOMETERSPERHOUR, SpeedUnits.KNOTS.next());
        // next() on the last constant returns the first.
        assertEquals(SpeedUnits.METERSPERSECOND, SpeedUnits.MILESPERHOUR.next());
        assertEquals(DistanceUnits.MILES, DistanceUnits.NM.next());
        assertEquals(DistanceUnits.KILOMETERS, DistanceUnits.MILES.next());
    }
}
