/*
 * Checks Coordinate's range checks and its conversion between signed decimal degrees and a sign
 * plus degrees, minutes and seconds; the last argument is 0 for a latitude and 1 for a longitude,
 * as the returned flags show.
 */
package app.renverex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CoordinateTest {

    @Test
    public void setDecimalClampsAndFlagsOutOfRangeValues() {
        Coordinate c = new Coordinate();
        // Out-of-range values are clamped and flagged: 95 as a latitude gives 90 with 0x01, and
        // -200 as a longitude gives -180 with 0x02; kind 2 gives 0x10000000 and 0, while -180
        // itself passes.
        assertEquals(0x01, c.setDecimal(95, 0));
        assertEquals(90.0, c.getDecimal(), 0);
        assertEquals(0x02, c.setDecimal(-200, 1));
        assertEquals(-180.0, c.getDecimal(), 0);
        assertEquals(0x10000000, c.setDecimal(12, 2));
        assertEquals(0.0, c.getDecimal(), 0);
        assertEquals(0, c.setDecimal(-180, 1));
    }

    @Test
    public void setDmsRejectsBadPartsAndSumsPastTheLimitKeepingTheOldValue() {
        Coordinate c = new Coordinate(10.5, 0);
        // Each bad part has its own flag (degrees 0x04, minutes 0x08, seconds 0x10), and parts
        // that pass alone can still sum past 90 or 180; every failure keeps the old 10.5.
        assertEquals(0x04, c.setDms(1, -1, 0, 0, 0));
        assertEquals(0x04, c.setDms(1, 181, 0, 0, 1));
        assertEquals(0x08, c.setDms(1, 10, 60, 0, 0));
        assertEquals(0x10, c.setDms(1, 10, 0, 60, 0));
        assertEquals(0x01, c.setDms(1, 90, 0, 1, 0));
        assertEquals(0x02, c.setDms(1, 180, 0, 0.5, 1));
        assertEquals(10.5, c.getDecimal(), 0);

        // Valid input: -(40 + 26/60 + 46/3600) = -40.446111, with the sign kept separately.
        assertEquals(0, c.setDms(-1, 40, 26, 46.0, 0));
        assertEquals(-40.446111, c.getDecimal(), 1e-6);
        assertEquals(-1, c.getSign());
    }

    @Test
    public void decimalGivesUnsignedDegreesMinutesSecondsAndKeepsTheSignBelowOneDegree() {
        Coordinate c = new Coordinate(-40.446111, 0);
        assertEquals(-1, c.getSign());
        assertEquals(40, c.getDegrees());
        assertEquals(26, c.getMinutes());
        assertEquals(46.0, c.getSeconds(), 0.001);

        // Below one degree the degrees are 0, so only getSign carries the minus: -0.5 is 0° 30'
        // with sign -1.
        c = new Coordinate(-0.5, 1);
        assertEquals(-1, c.getSign());
        assertEquals(0, c.getDegrees());
        assertEquals(30, c.getMinutes());
    }
}
