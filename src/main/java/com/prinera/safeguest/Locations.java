package com.prinera.safeguest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Locations {

    public static LatLng getMyPosition(Context context){

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        // Loop over the enabled providers backwards, keeping the most accurate last known location
        Location result = null;

        for (int i = providers.size() - 1; i >= 0; i--) {
            Location l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) result = chooseBestByAccuracy(result, l);
        }

        if (result == null) return null;
        else return new LatLng(result.getLatitude(), result.getLongitude());

    }

    /*returns the more accurate of two locations; an accuracy of 0 means the accuracy is unknown*/
    private static Location chooseBestByAccuracy(Location l1, Location l2) {
        Location result = null;

        if (l1 == null) {
            if (l2 == null) result = null;
            else result = l2; // old null, new non-null
        } else if (l2 == null)  result = l1; // old non-null, new null
        else {
            // both are valid locations, return the one which is more accurate
            if ((l1.getAccuracy() == 0) && (l2.getAccuracy() > 0)) result= l2;
            else if ((l2.getAccuracy() == 0) && (l1.getAccuracy() > 0)) result = l1;  // only one has a known accuracy
            else {
                // older is more accurate, use older
                if (l1.getAccuracy() < l2.getAccuracy()) result = l1;
                else result = l2;                   // newer is at least as accurate, use newer
            }
        }
        return result;
    }

}
