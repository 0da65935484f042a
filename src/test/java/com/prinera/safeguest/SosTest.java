/*
 * Robolectric tests of the SOS path from the sender's main screen to what a receiver sees.
 * pressSos stores the sender's Owners row and prefs, subscribes each receiver number to its push
 * channel, presses SOS and follows notification 1 into GetsosActivity. The tests then check the
 * pushes sent, the map camera, the notification volume and the sender's number shown, or, with no
 * owner row, the error toast.
 */
package com.prinera.safeguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.parse.ParseObject;
import com.parse.PushService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SosTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void sosReachesEveryNumberWithPosition() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7);
        here.setLongitude(37.6);
        // Gives the GPS provider a last known fix, which the SOS is expected to carry to the
        // receiver's map.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        GetsosActivity sos = pressSos("79070000001", "79070001111", "79070002222");
        List<String> channels = new ArrayList<>();
        // Each push shows up as a broadcast whose "com.parse.Channel" extra names its target
        // channel.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            channels.add(broadcast.getStringExtra("com.parse.Channel"));
        }
        // One push per listed number, in list order: the second goes to "phone" plus the second
        // number.
        assertEquals(2, channels.size());
        assertEquals("phone79070002222", channels.get(1));
        CameraPosition camera = ((SupportMapFragment) sos.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition();
        assertEquals(55.7, camera.target.latitude, 1e-9);
        assertEquals(37.6, camera.target.longitude, 1e-9);
        // The receiver's notification volume is set from the value 6 that pressSos puts under
        // "volume" in the prefs.
        assertEquals(6, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void sosWithoutPositionStillNotifies() throws Exception {
        GetsosActivity sos = pressSos("79070000002", "79070003333");
        assertEquals("79070000002", ((TextView) sos.findViewById(R.id.phone)).getText().toString());
        // With no fix sent, the map camera is never moved and stays null.
        assertNull(((SupportMapFragment) sos.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition());
    }

    @Test
    public void sosWithoutOwnerRecordTellsTheSender() {
        // An owner id with no stored row makes the send fail; the test expects the error toast
        // instead of a notification.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("owner", "deleted").commit();
        Robolectric.setupActivity(MyActivity.class).findViewById(R.id.sos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SOS не отправлен! Возможно отсутствует подключение к интернет!", ShadowToast.getTextOfLatestToast());
    }

    /** The sender presses SOS on the main screen; returns the screen its receivers' notification opens. */
    private GetsosActivity pressSos(String phone, String... sosList) throws Exception {
        JSONArray list = new JSONArray();
        for (String to : sosList) {
            // Numbers are stored in sos_list with a leading "+", while channels and the prefs
            // phone use the bare digits.
            list.put("+" + to);
            PushService.subscribe(app, "phone" + to, IcomingBell.class);
        }
        ParseObject owner = new ParseObject("Owners");
        owner.put("phone", "+" + phone);
        owner.put("sos_list", list.toString());
        owner.save();
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("owner", owner.getObjectId()).putString("phone", phone).putInt("volume", 6).commit();

        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        activity.findViewById(R.id.sos).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The SOS raised notification id 1; its content intent must open GetsosActivity, which is
        // then built from that same intent so it gets what a receiver would.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GetsosActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(GetsosActivity.class, open).setup().get();
    }
}
