/*
 * Robolectric tests of the main screen and of Locations.getMyPosition. They check that the map
 * centres on the last GPS fix and follows new fixes, and that a push on the user's phone channel
 * raises a notification. They also check that location listeners are removed on destroy and that
 * disabled GPS leads to the location-settings dialog. Further checks cover a screen that finishes
 * without a network, and which of two fixes counts as the user's position.
 */
package com.prinera.safeguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParsePush;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's LocationManager, through which each test plants fixes and provider
     * states.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void mainScreenCentresMapAsksForDoorAndGetsPushes() throws Exception {
        ParseObject owner = new ParseObject("Owners");
        owner.put("phone", "+79020001122");
        owner.save();
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("owner", owner.getObjectId()).putString("phone", "79020001122").commit();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 55.75, 37.61, 5));

        ActivityController<MyActivity> screen = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        LatLng target = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMap().getCameraPosition().target;
        assertEquals(55.75, target.latitude, 1e-9);
        assertEquals(37.61, target.longitude, 1e-9);
        // With no doors saved for this owner, the screen is expected to open DoorEditActivity
        // straight away.
        assertEquals(DoorEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        JSONObject data = new JSONObject().put("action", "com.prinera.safeguest.UPDATE_STATUS").put("type", "bell")
                .put("guest", "g").put("phone", "79020009999").put("attachment", "").put("name", "Дом").put("address", "Улица");
        ParsePush push = new ParsePush();
        // The channel is "phone" plus the pref phone, the one the main screen is expected to
        // subscribe to.
        push.setChannel("phone79020001122");
        push.setData(data);
        push.sendInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // A new fix must move the camera, so the screen has to listen for updates while it is
        // alive.
        locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 59.93, 30.33, 5));
        shadowOf(Looper.getMainLooper()).idle();
        target = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
        assertEquals(59.93, target.latitude, 1e-9);
        screen.destroy();
        // After destroy, no listener may remain registered with the LocationManager.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsOffAsksForLocationSettingsAndNoNetworkFinishes() {
        // With GPS off, start-up is expected to show the dialog tagged "fragment_startGpsDialog".
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops activities started during start-up, so the next one checked is the settings
        // screen.
        shadowOf(activity).clearNextStartedActivities();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_startGpsDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With no active network, a new main screen must finish at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Robolectric.setupActivity(MyActivity.class).isFinishing());
    }

    @Test
    public void myPositionKeepsTheMoreAccurateFix() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Network fix at accuracy 50 m against GPS at 10 m: the smaller radius wins, giving
        // latitude 2.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 1, 1, 50));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 2, 2, 10));
        assertEquals(2, Locations.getMyPosition(app).latitude, 1e-9);

        // A GPS accuracy of 0 does not count as better, so the network fix at 50 m is chosen,
        // giving latitude 1.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 3, 3, 0));
        assertEquals(1, Locations.getMyPosition(app).latitude, 1e-9);
    }

    /**
     * Builds a fix; accuracy is a radius in metres, smaller meaning more precise.
     */
    private static Location location(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }
}
