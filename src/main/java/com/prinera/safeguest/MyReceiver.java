/*
 * Turns incoming push broadcasts into notifications. onReceive parses the JSON payload from the
 * "com.parse.Data" extra and branches on the intent action. UPDATE_STATUS builds a door-event
 * notification that opens IcomingBell, and when the event names an attachment, it downloads that
 * record's file into app storage to use as the sound. SOS builds a notification that opens
 * GetsosActivity with the sender's phone and optional coordinates. Both branches force normal
 * ringer mode, set the notification volume, wake the screen for about three seconds, and post
 * under id 1.
 */
package com.prinera.safeguest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    private static final String TAG = "MyReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // If the extras or the payload are missing or are not valid JSON, the exception is
            // caught at the bottom and nothing is shown.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (action.equals("com.prinera.safeguest.UPDATE_STATUS")) {
                // The ticker defaults to the doorbell text. "knock", "speak" and "answer" override
                // it, and any other type keeps the default.
                int icon = R.drawable.ic_launcher;
                CharSequence tickerText = "Вам звонят в дверь!";
                if (json.getString("type").equals("knock"))
                    tickerText = "Вам стучат в дверь!";
                if (json.getString("type").equals("speak"))
                    tickerText = "Вам кричат в дверь!";
                if (json.getString("type").equals("answer"))
                    tickerText = "Получен ответ!";
                long when = System.currentTimeMillis();

                // Every payload field is read with getString, which throws when a key is absent. A
                // door event must therefore carry name, address, guest, phone, type and
                // attachment, or the whole notification is dropped.
                Intent i = new Intent(context, IcomingBell.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("name", json.getString("name"));
                i.putExtra("address", json.getString("address"));
                i.putExtra("guest", json.getString("guest"));
                i.putExtra("phone", json.getString("phone"));
                i.putExtra("type", json.getString("type"));
                i.putExtra("attachment", json.getString("attachment"));
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                i.putExtra("time", df.format(new Date()));
                File f = null;
                // An empty attachment id means there is no recording. Otherwise the Attachment
                // object is fetched and its file is downloaded synchronously on this thread, then
                // written under getFilesDir through attachmentFile.
                if (!json.getString("attachment").equals("")) {
                    ParseObject attachment = new ParseObject("Attachment");
                    attachment.setObjectId(json.getString("attachment"));
                    attachment.fetch();
                    ParseFile file = attachment.getParseFile("file");
                    f = attachmentFile(context.getFilesDir(), file.getName());
                    IOUtil.saveFile(f, file.getData());
                }
                // The current time, cast to int, serves as the request code, so each notification
                // gets its own PendingIntent. FLAG_ONE_SHOT lets that intent fire only once.
                PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_ONE_SHOT);
                Notification notification = new Notification(icon, tickerText, when);
                notification.setLatestEventInfo(context, tickerText, tickerText, contentIntent);
                // bell and knock use bundled raw sounds. speak and answer use the downloaded file
                // only when it exists, and get no custom sound otherwise.
                if (json.getString("type").equals("bell"))
                    notification.sound = Uri.parse("android.resource://com.prinera.safeguest/" + R.raw.doorbell);
                if (json.getString("type").equals("knock"))
                    notification.sound = Uri.parse("android.resource://com.prinera.safeguest/" + R.raw.knockknock);
                if (json.getString("type").equals("speak") || json.getString("type").equals("answer"))     {
                    if (f != null && f.exists()) {

                        // the recorded file must be readable by the system to be played as the notification sound
                        f.setReadable(true, false);
                        Uri ringtoneUri = Uri.fromFile(f);
                        notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
                        notification.sound = ringtoneUri;
                    }
                }
                notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                AudioManager audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // The ringer is forced to normal and the notification stream is set to 10, so the
                // alert plays even if the phone was silenced.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 10, AudioManager.FLAG_SHOW_UI);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                final PowerManager.WakeLock screenOn = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "bell");
                // The timer releases the wake lock after 3000 ms and then cancels itself, which
                // ends its background thread. The lock is acquired just after the release is
                // scheduled, so the screen stays lit for about three seconds.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        screenOn.release();
                        t.cancel();
                    }
                }, 3000);
                screenOn.acquire();
                // Both branches use the fixed id 1, so each new notification replaces whichever
                // one this receiver posted last.
                mNotificationManager.notify(1, notification);
            }

            if (action.equals("com.prinera.safeguest.SOS")) {
                int icon = R.drawable.ic_launcher;
                CharSequence tickerText = "SOS от " + json.getString("phone");
                long when = System.currentTimeMillis();

                Intent i = new Intent(context, GetsosActivity.class);
                // The coordinates are optional. They are read with getString and parsed, which
                // accepts both numeric and string JSON values. Only lat is checked, and lon is
                // read whenever lat is present.
                if (json.has("lat")) {
                    i.putExtra("lat", Double.parseDouble(json.getString("lat")));
                    i.putExtra("lon", Double.parseDouble(json.getString("lon")));
                }
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                i.putExtra("time", df.format(new Date()));
                i.putExtra("phone", json.getString("phone"));

                // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request
                // code before this one is created.
                PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification notification = new Notification(icon, tickerText, when);
                notification.setLatestEventInfo(context, tickerText, tickerText, contentIntent);
                notification.sound = Uri.parse("android.resource://com.prinera.safeguest/" + R.raw.sos);
                notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                AudioManager audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                // Unlike the door-event branch, the volume here comes from the user's stored
                // setting: 0 to 10 from VolumeFragment, with 10 as the default.
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, getVolume(context), AudioManager.FLAG_SHOW_UI);

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                final PowerManager.WakeLock screenOn = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "bell");
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        screenOn.release();
                        t.cancel();
                    }
                }, 3000);
                screenOn.acquire();
                mNotificationManager.notify(1, notification);
            }

        }catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Builds the file under dir from only the last path segment of name, then throws unless its
     * canonical parent equals dir's canonical form. For example, "rec/a.3gp" gives dir/a.3gp and
     * passes. ".." gives dir/.., whose canonical parent lies above dir, so it throws IOException,
     * which onReceive catches.
     */
    private static File attachmentFile(File dir, String name) throws IOException {
        File f = new File(dir, new File(name).getName());
        File parent = f.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(dir.getCanonicalFile()))
            throw new IOException("Invalid attachment name: " + name);
        return f;
    }

    /**
     * Reads the same "pref" file and "volume" key that VolumeFragment writes, with the same
     * default of 10.
     */
    private int getVolume(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return sharedPref.getInt("volume", 10);
    }
}
