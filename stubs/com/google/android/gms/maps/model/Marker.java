// Stand-in for the Google Maps renderer that Google Play services supply on a device: it draws nothing.
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
