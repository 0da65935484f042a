/*
 * Lets a visitor announce themselves at a door. Bell and knock play a local sound and send a
 * notification. Speak records a voice clip and uploads it as an attachment. Every announcement
 * builds the same JSON payload: the guest id and phone from the "pref" preferences, and the door's
 * name and address from intent extras. It also saves a "History" object and pushes the payload to
 * the channel "phone" plus the intent's "owner_phone". The intent must therefore carry "name",
 * "address" and "owner_phone".
 */
package com.prinera.safeguest;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorButtonActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_button);

        Button btn = (Button) findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaySound(R.raw.doorbell);
                SendNotification("bell");
            }
        });

        Button btnKnock = (Button) findViewById(R.id.buttonKnock);
        btnKnock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaySound(R.raw.knockknock);
                SendNotification("knock");
            }
        });

        Button btnSpeak = (Button) findViewById(R.id.buttonSpeak);
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A random UUID gives each recording its own file in private app storage.
                // SendAttachment deletes the file after reading it.
                String filename = getFilesDir().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".3gp";
                recordAudioAndSent(filename);
            }
        });
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    public void recordAudioAndSent(final String fileName) {
        final MediaRecorder recorder = new MediaRecorder();
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.MediaColumns.TITLE, fileName);

        // MediaRecorder needs this order: source, then format, then encoder, then output file,
        // then prepare before start. Changing the order raises an illegal state error.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        recorder.setOutputFile(fileName);
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // The recorder is released on failure so it does not hold the microphone after the
            // early return.
            recorder.release();
            Toast.makeText(this, "ERROR!", Toast.LENGTH_LONG).show();
            return;
        }
        final ProgressDialog mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setTitle("Говорите!");
        mProgressDialog.setMessage("Произнесите фразу и нажмите ОК");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Pressing OK ends the recording and uploads it.
        mProgressDialog.setButton("ОК", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog.dismiss();
                recorder.stop();
                recorder.release();

                SendAttachment(fileName);
            }
        });
        // Cancelling the dialog, for example with Back, also stops the recording and sends the
        // clip rather than discarding it.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                recorder.stop();
                recorder.release();

                SendAttachment(fileName);

            }
        });
        // Recording starts only after both dialog handlers are wired, so any way of closing the
        // dialog stops the recorder.
        recorder.start();
        mProgressDialog.show();
    }
    private void SendAttachment(String filename) {
        SharedPreferences sharedPref = getSharedPreferences("pref",Context.MODE_PRIVATE);
        String phone = sharedPref.getString("phone","");
        String owner = sharedPref.getString("owner","");

        File file = new File(filename);
        // Recordings over 1,000,000 bytes are deleted and nothing is sent.
        if (file.length()>1000000) { Toast.makeText(this, "Слишком длинная запись!", Toast.LENGTH_LONG).show(); file.delete(); return; }
        byte[] filedata = null;
        try {
            filedata = IOUtil.readFile(file);
        } catch (Exception e) {
            Toast.makeText(this, "Слишком длинная запись!", Toast.LENGTH_LONG).show(); file.delete();
        }
        // The audio bytes are already in memory, so the local file can be deleted right after.
        ParseFile pfile = new ParseFile(file.getName(), filedata, "audio");
        file.delete();

        ParseObject attachment = new ParseObject("Attachment");
        attachment.put("file", pfile);
        JSONObject data;
        try {
            // save() runs synchronously, so the attachment has an object id before it goes into
            // the payload and the History object.
            attachment.save();

            data = new JSONObject();
            data.put("action", "com.prinera.safeguest.UPDATE_STATUS");
            data.put("guest", owner);
            data.put("phone", phone);
            data.put("type", "speak");
            data.put("attachment", attachment.getObjectId());
            data.put("name", getIntent().getStringExtra("name"));
            data.put("address", getIntent().getStringExtra("address"));
        } catch (Exception e) {
            Toast.makeText(this, "ERROR!", Toast.LENGTH_LONG).show();
            return;
        }

        ParseObject history = new ParseObject("History");

        history.put("action", "com.prinera.safeguest.UPDATE_STATUS");
        // History stores a pointer to the "Owners" object whose id is the saved owner, while the
        // push payload carries the raw id string.
        history.put("guest", ParseObject.createWithoutData("Owners",owner));
        history.put("phone", phone);
        history.put("type", "speak");
        history.put("attachment", attachment);
        history.put("name", getIntent().getStringExtra("name"));
        history.put("address", getIntent().getStringExtra("address"));
        // This save has no callback, so an error here goes unreported while the push still goes
        // out.
        history.saveInBackground();

        ParsePush push = new ParsePush();
        // For example, owner_phone "+7912345" gives the channel "phone+7912345".
        push.setChannel("phone"+getIntent().getStringExtra("owner_phone"));
        push.setData(data);
        // The push expires after 60 seconds, so a late delivery does not announce a visitor who
        // has already left.
        push.setExpirationTimeInterval(60);
        push.sendInBackground();
    }
    private void SendNotification(String type){
        SharedPreferences sharedPref = getSharedPreferences("pref",Context.MODE_PRIVATE);
        String phone = sharedPref.getString("phone","");
        String owner = sharedPref.getString("owner","");
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("action", "com.prinera.safeguest.UPDATE_STATUS");
            data.put("guest", owner);
            data.put("phone", phone);
            data.put("type", type);
            // An empty attachment keeps the bell and knock payloads in the same shape as the speak
            // payload.
            data.put("attachment", "");
            data.put("name", getIntent().getStringExtra("name"));
            data.put("address", getIntent().getStringExtra("address"));
        } catch (JSONException e) {
            Toast.makeText(this, "ERROR!", Toast.LENGTH_LONG).show();
            return;
        }

        ParseObject history = new ParseObject("History");
        history.put("action", "com.prinera.safeguest.UPDATE_STATUS");
        history.put("guest", ParseObject.createWithoutData("Owners",owner));
        history.put("phone", phone);
        history.put("type", type);
        history.put("name", getIntent().getStringExtra("name"));
        history.put("address", getIntent().getStringExtra("address"));
        // Only failures are shown to the user; a successful save is silent.
        history.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                    if (e!=null){
                        Toast.makeText(DoorButtonActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
            }
        });

        // The push is sent without waiting for the History save, so the owner is notified even if
        // that save fails.
        ParsePush push = new ParsePush();
        push.setChannel("phone"+getIntent().getStringExtra("owner_phone"));
        push.setData(data);
        push.setExpirationTimeInterval(60);
        push.sendInBackground();
    }
    private void PlaySound(int sound) {
        // MediaPlayer.create returns a prepared player. Each tap gets its own player, which is
        // freed when playback completes.
        MediaPlayer mp = MediaPlayer.create(this, sound);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }

        });

        mp.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.door_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate simply closes this screen.
                finish(); handled=true; break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
