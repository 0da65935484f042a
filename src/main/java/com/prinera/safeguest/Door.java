/*
 * Plain data holder for a door's owner, information and map position.
 */
package com.prinera.safeguest;

import com.google.android.gms.maps.model.LatLng;

public class Door {
    public String Owner;
    public String Information;
    public LatLng position;
}
