/*
 * Models a named point and measures the distance and bearing between it and one reference position
 * held in static fields, which setSharedLatitude and setSharedLongitude overwrite for all
 * instances at once. getDistance and getBearing pass that reference into computeDistance and
 * computeBearing, which choose the spherical or the flat formula by the static distance mode and
 * store the results in this instance's cache fields. The reference and modes should be set before
 * waypoints are built or queried, because the constructors fill the caches immediately and later
 * changes only show up on the next computation.
 */
package app.renverex;

/**
 * Holds a named latitude and longitude plus the last computed distance and bearing. Calculation
 * mode, unit mode and unit label are static, so they are shared by every waypoint.
 */
public class Waypoint implements Comparable {

    /**
     * The reference point every waypoint measures against; it is only ever updated in place
     * through copyFrom, so the object itself is never replaced.
     */
    private static Coordinate sharedLatitude = new Coordinate();
    private static Coordinate sharedLongitude = new Coordinate();
    /**
     * 1 selects sphericalDistance and initialBearing; any other value selects
     * equirectangularDistance and planarBearing.
     */
    private static int distanceMode = 0;
    /**
     * 1 and 2 scale computed distances by fixed factors; any other value leaves the kilometre
     * result from the formulas unchanged.
     */
    private static int unitMode = 0;
    private static String unitLabel = "";
    private Coordinate latitude, longitude;
    private String name;
    /**
     * Last values stored by computeDistance or computeBearing, or copied by copyFrom; reading them
     * does not recompute anything.
     */
    private Double cachedDistance, cachedBearing;
    private Boolean marked;

    protected Waypoint() {
        this.name = "";
        this.latitude = new Coordinate();
        this.longitude = new Coordinate();
        this.cachedDistance = 0.0;
        this.cachedBearing = 0.0;
        this.marked = false;
    }

    protected Waypoint(String name, Coordinate latitude, Coordinate longitude) {
        // Fresh Coordinate objects are built and filled with copyFrom instead of storing the
        // caller's references.
        this.name = name;
        this.latitude = new Coordinate();
        this.latitude.copyFrom(latitude);
        this.longitude = new Coordinate();
        this.longitude.copyFrom(longitude);
        // The cached values come from the static shared coordinates, so they depend on what
        // setSharedLatitude and setSharedLongitude last stored.
        this.cachedDistance = this.computeDistance(Waypoint.sharedLatitude, Waypoint.sharedLongitude);
        this.cachedBearing = this.computeBearing(Waypoint.sharedLatitude, Waypoint.sharedLongitude);
        this.marked = false;
    }

    protected Waypoint(String name, Double latitude, Double longitude) {
        this.name = name;
        // 0 is passed for the latitude and 1 for the longitude, the same as in setLatitude and
        // setLongitude.
        this.latitude = new Coordinate(latitude, 0);
        this.longitude = new Coordinate(longitude, 1);
        // getDistance and getBearing already write the cache fields themselves, so these
        // assignments store the same values again.
        this.cachedDistance = getDistance();
        this.cachedBearing = getBearing();
        this.marked = false;
    }

    public Double getDistance() {
        return this.computeDistance(Waypoint.sharedLatitude, Waypoint.sharedLongitude);
    }

    public Double computeDistance(Coordinate latitude, Coordinate longitude) {
        Double distance;
        // Returns 0.0 without touching cachedDistance.
        if ((latitude == null) || (longitude == null)) {
            return 0.0;
        }
        //Handle special cases
        if ((latitude.getDecimal() == 0.0) && (longitude.getDecimal() == 0.0)) {
            distance = 99998.0;
        } else {
            switch (distanceMode) {
            case 1:
                distance = this.sphericalDistance(latitude.getDecimal(), longitude.getDecimal());
                break;
            default:
                distance = this.equirectangularDistance(latitude.getDecimal(), longitude.getDecimal());
                break;
            }
            // Scaling runs after the formula, so the out-of-range marker 99999.0 is scaled too; in
            // mode 1 it becomes about 62136.5.
            switch (unitMode) {
            case 1:
                distance *= 0.621371192;
                break;
            case 2:
                distance *= 0.539956803;
                break;
            default:
                break;
            }
            // The cache is written only on this branch, so the 99998.0 case leaves the previous
            // cached distance in place.
            this.cachedDistance = distance;
        }
        return distance;
    }

    public Double getBearing() {
        return this.computeBearing(Waypoint.sharedLatitude, Waypoint.sharedLongitude);
    }

    public Double computeBearing(Coordinate latitude, Coordinate longitude) {
        Double bearing;
        if ((latitude == null) || (longitude == null)) {
            return 0.0;
        }
        switch (distanceMode) {
        case 1:
            bearing = this.initialBearing(latitude.getDecimal(), longitude.getDecimal());
            break;
        default:
            bearing = this.planarBearing(latitude.getDecimal(), longitude.getDecimal());
            break;
        }
        // Unlike the distance, the bearing cache is written on every non-null call, including when
        // the 99999.0 marker is returned.
        this.cachedBearing = bearing;
        return this.cachedBearing;
    }

    private Double toRadians(Double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    public Double sphericalDistance(Double latitude, Double longitude) {
        // Only the parameter point is range-checked, not this waypoint's own coordinates.
        if (latitude < -90 || latitude > 90 ||
                longitude < -180 || longitude > 180) {
            return 99999.0;
        }
        Double φ1 = toRadians(latitude);
        Double φ2 = toRadians(this.latitude.getDecimal());
        Double Δλ = toRadians(Math.abs(longitude - this.longitude.getDecimal()));
        Double R = 6371.0d;         //Earth radius in kilometers
        // Spherical law of cosines; the min caps rounding above 1, which would make acos return
        // NaN. Identical points give sin²+cos² = 1, acos 1 = 0 km.
        Double distance = (Math.acos(Math.min(1.0, Math.sin(φ1) * Math.sin(φ2) + Math.cos(φ1) * Math.cos(φ2) * Math.cos(Δλ))) * R);
        return distance;
    }

    public Double initialBearing(Double latitude, Double longitude) {
        Double bearing;
        if (latitude < -90 || latitude > 90 ||
                longitude < -180 || longitude > 180) {
            return 99999.0;
        }
        Double φ1 = toRadians(latitude);
        Double φ2 = toRadians(this.latitude.getDecimal());
        // Kept in degrees and unsigned; the east or west direction is recovered separately in pos.
        Double Δλ = Math.abs(this.longitude.getDecimal() - longitude);
        Double Δλ2 = Δλ;
        Boolean pos;
        //Correction for correct compass orientation
        if (this.longitude.getDecimal() > longitude) {
            if (Δλ < 180) {
                pos = true;
            } else {
                pos = false;
            }
        } else {
            if (Δλ < 180) {
                pos = false;
            } else {
                pos = true;
            }
        }
        //Avoid tangent asymptotes by nudging the angle by a small factor
        Double f = 1e-6;
        // Checks 0, 90, 180, 270 and 360; a Δλ2 within 1e-6 of one is moved just below it, so 90
        // becomes 89.999999 and 0 becomes 0.000001, keeping sin and tan of Δλ nonzero for the
        // divisions below.
        for (Double i = 0.0; i <= 360; i += 90) {
            if (Math.abs(Δλ2 - i) < f) {
                Δλ2 = Math.abs(i - f);
            }
        }
        Δλ = toRadians(Δλ2);
        // y is the cotangent of the bearing angle, from the standard initial-bearing formula
        // divided through by cos φ2 times sin Δλ.
        Double y = Math.cos(φ1) * Math.tan(φ2) * (1 / Math.sin(Δλ)) - Math.sin(φ1) * (1 / Math.tan(Δλ));
        //Avoid tangent asymptotes
        if (Math.abs(y) < f) {
            y = f;
        }
        Double x = 1 / y;
        // atan of the tangent gives degrees between -90 and 90, which the branches below move into
        // the correct quadrant.
        bearing = 180 * (Math.atan(x)) / Math.PI;
        // Example: parameter at latitude 0, this waypoint at latitude 10, same longitude. Δλ is
        // nudged to 1e-6 and pos is false, so y is about 1e7 and bearing is near 0. The result 360
        // - bearing is just under 360, due north.
        if (y > 0) {
            if (pos) {
                return bearing;
            } else {
                return (360 - bearing);
            }
        } else {
            if (pos) {
                return (180 + bearing);
            } else {
                return (180 - bearing);
            }
        }
    }

    public Double equirectangularDistance(Double latitude, Double longitude) {
        if (latitude < -90 || latitude > 90 ||
                longitude < -180 || longitude > 180) {
            return 99999.0;
        }
        Double R = 6371.0d;     //Kilometer
        // Worked value: with this latitude 0, latitude 1 and longitude equal to this longitude, x
        // is 0 and y is 0.0174533 rad, giving about 111.19 km.
        Double φm = toRadians(this.latitude.getDecimal() + latitude) / 2;
        Double Δφ = toRadians(latitude - this.latitude.getDecimal());
        Double Δλ = toRadians(this.longitude.getDecimal() - longitude);
        Double x = Δλ * Math.cos(φm);
        Double y = Δφ;
        // The offsets are squared, so the distance is the same whichever point is taken first.
        return Math.sqrt(x * x + y * y) * R;
    }

    public Double planarBearing(Double latitude, Double longitude) {
        Double bearing;
        if (latitude < -90 || latitude > 90 ||
                longitude < -180 || longitude > 180) {
            return 99999.0;
        }
        Double x, y, φm, Δφ;
        φm = toRadians(this.latitude.getDecimal() + latitude) / 2;
        Δφ = toRadians(this.latitude.getDecimal() - latitude);
        // The offsets run from the parameter point to this waypoint; one degree due north gives x
        // 0, y 0, bearing 0.
        x = toRadians(this.longitude.getDecimal() - longitude);
        if (Math.abs(Δφ) < 1e-6) {
            Δφ = 1e-6;       //Avoid tangent asymptote
        }
        y = x * Math.cos(φm) / Δφ;
        bearing = (180 * (Math.atan(y))) / Math.PI;
        // Moves southward results into the opposite half. Due south gives atan(-0) + 180 = 180, so
        // results lie between -90 and 270.
        if (Δφ < 0) {
            bearing += 180;
        }
        return bearing;
    }

    public void reset() {
        this.name = "";
        // Zeroes the existing Coordinate objects instead of replacing them, so references returned
        // by getLatitude stay attached to this waypoint.
        this.latitude.setDecimal(0.0d, 0);
        this.longitude.setDecimal(0.0d, 1);
        this.cachedDistance = 0.0d;
        this.cachedBearing = 0.0d;
        this.marked = false;
    }

    void copyFrom(Waypoint source) {
        this.name = source.getName();
        this.latitude.copyFrom(source.getLatitude());
        this.longitude.copyFrom(source.getLongitude());
        // Cached values are copied as they are, not recomputed against the current reference
        // point.
        this.cachedDistance = source.getCachedDistance();
        this.cachedBearing = source.getCachedBearing();
        this.marked = source.isMarked();
    }

    public static void setSharedLatitude(Coordinate latitude) {
        sharedLatitude.copyFrom(latitude);
    }

    public static void setSharedLongitude(Coordinate longitude) {
        sharedLongitude.copyFrom(longitude);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Coordinate getLatitude() {
        // Returns the internal object, so changes made through it alter this waypoint.
        return latitude;
    }

    public int setLatitude(Double latitude) {
        // Passes along whatever setDecimal returns; the cache fields are not refreshed.
        return this.latitude.setDecimal(latitude, 0);
    }

    public Coordinate getLongitude() {
        return longitude;
    }

    public int setLongitude(Double longitude) {
        return this.longitude.setDecimal(longitude, 1);
    }

    public Double getCachedDistance() {
        return cachedDistance;
    }

    public Double getCachedBearing() {
        return cachedBearing;
    }

    public Boolean isMarked() {
        return this.marked;
    }

    public void setMarked(Boolean marked) {
        this.marked = marked;
    }

    public static void setDistanceMode(int mode) {
        distanceMode = mode;
    }

    public static int getUnitMode() {
        return unitMode;
    }

    public static void setUnitMode(int mode) {
        unitMode = mode;
    }

    public static String getUnitLabel() {
        return unitLabel;
    }

    public static void setUnitLabel(String label) {
        // Stored only; computeDistance does not read the label.
        unitLabel = label;
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any argument, so all waypoints compare as equal.
        return 0;
    }

}
