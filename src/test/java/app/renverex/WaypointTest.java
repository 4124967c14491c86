/*
 * Checks Waypoint's distance and bearing from a shared origin in both distance modes and all three
 * unit modes, plus its sentinel results. Distance mode, unit mode and the shared position are
 * static. Each test therefore sets the origin first through desde, and restaurar resets both modes
 * after every test.
 */
package app.renverex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    private static void desde(double latitud, double longitud) {
        Waypoint.setSharedLatitude(new Coordinate(latitud, 0));
        Waypoint.setSharedLongitude(new Coordinate(longitud, 1));
    }

    @After
    public void restaurar() {
        Waypoint.setDistanceMode(0);
        Waypoint.setUnitMode(0);
    }

    @Test
    public void flatModeGivesDistanceInEachUnitAndBearingFromTheSharedPosition() {
        desde(40.0, -3.0);
        Waypoint norte = new Waypoint("Norte", 41.0, -3.0);
        Waypoint este = new Waypoint("Este", 40.0, -2.0);

        // One degree of latitude is 6371 km × π / 180 ≈ 111.195 km. One degree of longitude at 40°
        // is that times cos 40° ≈ 0.766, giving 85.180.
        assertEquals(111.195, norte.getDistance(), 0.001);
        assertEquals(0.0, norte.getBearing(), 0.001);
        assertEquals(85.180, este.getDistance(), 0.001);
        assertEquals(90.0, este.getBearing(), 0.01);

        Waypoint.setUnitMode(1);
        // This value and the next expected one are 111.195 divided by 1.609344 and by 1.852.
        assertEquals(69.093, norte.getDistance(), 0.001);
        Waypoint.setUnitMode(2);
        assertEquals(60.041, norte.getDistance(), 0.001);
    }

    @Test
    public void greatCircleModeGivesDistanceAndInitialBearing() {
        Waypoint.setDistanceMode(1);
        desde(40.0, -3.0);

        Waypoint norte = new Waypoint("Norte", 41.0, -3.0);
        assertEquals(111.195, norte.getDistance(), 0.001);
        // In this mode, due north comes back as 360 rather than 0.
        assertEquals(360.0, norte.getBearing(), 0.001);

        Waypoint este = new Waypoint("Este", 40.0, -2.0);
        assertEquals(85.1798, este.getDistance(), 0.0001);
        // Heading east along a great circle at 40° N starts slightly north of east. The westward
        // case below mirrors it as 360 − 89.679.
        assertEquals(89.679, este.getBearing(), 0.001);

        Waypoint oeste = new Waypoint("Oeste", 40.0, -4.0);
        assertEquals(270.321, oeste.getBearing(), 0.001);
    }

    @Test
    public void specialResultsForNoPositionAndOutOfRangeInput() {
        desde(0.0, 0.0);
        Waypoint punto = new Waypoint("Punto", 41.0, -3.0);
        // With the shared origin at (0, 0), the distance is 99998 rather than a computed value.
        assertEquals(99998.0, punto.getDistance(), 0);

        // A latitude past ±90 or a longitude past ±180 makes each of these four methods return
        // 99999.
        assertEquals(99999.0, punto.sphericalDistance(95.0, 0.0), 0);
        assertEquals(99999.0, punto.equirectangularDistance(0.0, 200.0), 0);
        assertEquals(99999.0, punto.planarBearing(-91.0, 0.0), 0);
        assertEquals(99999.0, punto.initialBearing(0.0, -181.0), 0);
    }
}
