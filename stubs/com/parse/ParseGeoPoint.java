// Stand-in for the Parse SDK class ParseGeoPoint (in-memory, for running under Robolectric).
package com.parse;

public class ParseGeoPoint {

    private final double latitude;
    private final double longitude;

    public ParseGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
