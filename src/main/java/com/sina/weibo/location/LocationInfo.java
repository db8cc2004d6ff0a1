/*
 * Holds a copy of one Android Location's coordinates and altitude, taken at construction so later
 * changes to that Location do not reach it.
 */
package com.sina.weibo.location;

import android.location.Location;

/**
 * A position: latitude and longitude in degrees, and the altitude in metres when it is known.
 */
public class LocationInfo {

    private final double latitude;
    private final double longitude;
    private final boolean hasAltitude;
    private final double altitude;

    /**
     * Package-private, so only code in the location package builds these, from the fixes
     * LocationProvider receives.
     */
    LocationInfo(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.hasAltitude = location.hasAltitude();
        this.altitude = location.getAltitude();
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public boolean hasAltitude() {
        return this.hasAltitude;
    }

    /**
     * Meaningful only when hasAltitude is true.
     */
    public double getAltitude() {
        return this.altitude;
    }
}
