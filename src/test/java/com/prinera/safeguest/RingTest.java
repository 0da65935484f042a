/*
 * Robolectric tests of ringing a door and answering. A guest knocks or speaks at another owner's
 * door, the owner gets a notification that opens IcomingBell, and a spoken reply comes back to the
 * guest. The Mic shadow replaces the microphone, so a recording is a file whose bytes are its own
 * path. Those bytes are kept in Mic.said to compare with the sound a notification plays. One
 * device plays both parts by subscribing to both phone channels. The last tests cover a busy
 * microphone and attachment names that would resolve outside the files folder.
 */
package com.prinera.safeguest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.PushService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RingTest.Mic.class)
public class RingTest {

    /** Microphone: stop() writes its output path as the phrase said; a busy one fails to prepare, and start() needs prepare. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Bytes of the last finished recording. The field is static, so the shadow and the test
         * share it, and each stop overwrites it.
         */
        static byte[] said;
        /**
         * Reset in setUp, so only the test that sets it sees a busy microphone.
         */
        static boolean busy;

        @Implementation
        protected void prepare() {
            if (busy) throw new IllegalStateException("microphone busy");
            super.prepare();
        }

        @Implementation
        protected void start() {
            if (getState() != STATE_PREPARED) throw new IllegalStateException("start before prepare");
            super.start();
        }

        @Implementation
        protected void stop() {
            super.stop();
            try {
                // The file's content is its own path, so each recording is distinct and can be
                // recognised by its bytes.
                Files.write(new File(getOutputPath()).toPath(), said = getOutputPath().getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the MediaPlayers created during a test, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Mic.busy = false;
        // Any source is accepted with default media info, so players for resources and for
        // recorded files can all be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void knockReachesOwnerAsNotificationOpeningIcomingBell() throws Exception {
        // A contact matching the guest's phone lets the bell screen show a name for it.
        TestContacts.install("Гость Петров", "79064450101");
        guestAtDoor("79064450101", "79064450201").findViewById(R.id.buttonKnock).performClick();
        idle();

        // The first player created plays the knock sound, and one History row of type knock is
        // logged for the guest.
        assertEquals(R.raw.knockknock, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(1, history("79064450101", "knock"));
        Notification n = notification();
        assertEquals(Uri.parse("android.resource://com.prinera.safeguest/" + R.raw.knockknock), n.sound);

        Activity bell = openNotification(n);
        assertEquals("Стук в дверь", text(bell, R.id.event));
        // The time is shown as HH:mm:ss digits.
        assertTrue(text(bell, R.id.time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Дача", text(bell, R.id.door));
        assertEquals("79064450101", text(bell, R.id.phone));
        assertEquals("Гость Петров", text(bell, R.id.who));
    }

    @Test
    public void speakThenAnswerCarryTheRecordedVoice() throws Exception {
        // Subscribing the guest's channel as well lets the owner's answer come back to this
        // device.
        PushService.subscribe(app, "phone79064450102", IcomingBell.class);
        guestAtDoor("79064450102", "79064450202").findViewById(R.id.buttonSpeak).performClick();
        // OK on the progress dialog ends the recording and sends it.
        pressOk();
        assertEquals(1, history("79064450102", "speak"));
        // The notified sound file holds exactly what Mic recorded.
        assertArrayEquals(Mic.said, soundBytes(notification()));

        Activity bell = openNotification(notification());
        assertEquals("Крикнули в дверь", text(bell, R.id.event));
        bell.findViewById(R.id.button).performClick();
        // Ends the answer recording and sends it to the guest.
        pressOk();
        // Exactly one notification is still expected, now the answer with its ticker text.
        Notification answer = notification();
        assertEquals("Получен ответ!", answer.tickerText.toString());
        assertArrayEquals(Mic.said, soundBytes(answer));
    }

    @Test
    public void busyMicrophoneShowsErrorInsteadOfRecording() {
        // prepare throws while busy, so both the guest's speak and the owner's answer fail.
        Mic.busy = true;
        guestAtDoor("79064450104", "79064450204").findViewById(R.id.buttonSpeak).performClick();
        Intent bell = new Intent(app, IcomingBell.class).putExtra("type", "speak").putExtra("phone", "79064450104");
        Robolectric.buildActivity(IcomingBell.class, bell).setup().get().findViewById(R.id.button).performClick();
        // Each failure shows its own toast: two in all, the last reading "ERROR!".
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("ERROR!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachmentNameLeavingFilesFolderIsRefused() throws Exception {
        PushService.subscribe(app, "phone79064450203", IcomingBell.class);
        // A file one level above the files folder, which the names below would reach if used as
        // paths.
        File outside = new File(app.getFilesDir().getParentFile(), "evil.3gp");
        // A bare ".." and a name climbing out of the folder are each sent as a speak attachment.
        for (String name : new String[]{"..", "../evil.3gp"}) {
            ParseObject attachment = new ParseObject("Attachment");
            attachment.put("file", new ParseFile(name, "evil".getBytes(), "audio"));
            attachment.save();
            ParsePush push = new ParsePush();
            push.setChannel("phone79064450203");
            push.setData(new JSONObject().put("action", "com.prinera.safeguest.UPDATE_STATUS").put("guest", "g")
                    .put("phone", "79064450103").put("type", "speak").put("attachment", attachment.getObjectId())
                    .put("name", "Дача").put("address", "Лесная 1"));
            push.sendInBackground();
            idle();
            // For ".." not even a notification may be posted.
            if (name.equals(".."))
                assertTrue(notifications().isEmpty());
        }
        // Neither push may have created a file outside the files folder.
        assertFalse(outside.exists());
    }

    /** Guest (prefs as ConfirmActivity leaves them) at another's door, opened as DoorsFragment does. */
    private Activity guestAtDoor(String guestPhone, String ownerPhone) {
        // The guest's owner id differs from the door's owner, so the guest does not count as the
        // door's owner.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("phone", guestPhone).putString("owner", "guest" + guestPhone).commit();
        // The owner's channel is subscribed here, so a ring sent from this device reaches
        // IcomingBell on it.
        PushService.subscribe(app, "phone" + ownerPhone, IcomingBell.class);
        Intent i = new Intent(app, DoorButtonActivity.class).putExtra("id", "door" + ownerPhone)
                .putExtra("name", "Дача").putExtra("address", "Лесная 1").putExtra("lat", 55.7).putExtra("lon", 37.6)
                .putExtra("owner", "owner" + ownerPhone).putExtra("owner_phone", ownerPhone);
        return Robolectric.buildActivity(DoorButtonActivity.class, i).setup().get();
    }

    /**
     * The latest dialog is the recording ProgressDialog. Its positive button is pressed, then
     * pending callbacks run.
     */
    private void pressOk() {
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Rebuilds the activity from the intent the notification saved, after checking that its target
     * is IcomingBell.
     */
    private Activity openNotification(Notification n) {
        Intent saved = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IcomingBell.class.getName(), saved.getComponent().getClassName());
        return Robolectric.buildActivity(IcomingBell.class, saved).setup().get();
    }

    private byte[] soundBytes(Notification n) throws Exception {
        File f = new File(n.sound.getPath());
        // The sound file must sit directly in the app's files folder, compared after resolving
        // ".." and links.
        assertEquals(app.getFilesDir().getCanonicalFile(), f.getCanonicalFile().getParentFile());
        return Files.readAllBytes(f.toPath());
    }

    private int history(String phone, String type) {
        // Stays -1 if the count callback never runs.
        final int[] count = {-1};
        ParseQuery.getQuery("History").whereEqualTo("phone", phone).whereEqualTo("type", type)
                .countInBackground(new CountCallback() {
                    public void done(int n, ParseException e) { count[0] = n; }
                });
        idle();
        return count[0];
    }

    private Notification notification() {
        // Fails unless exactly one notification is posted.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
