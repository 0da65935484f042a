// Stand-in for the Google Maps renderer that Google Play services supply on a device: it draws nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
