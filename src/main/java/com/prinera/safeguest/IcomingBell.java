/*
 * Screen opened for an incoming door event. It clears notification 1, fills its labels from the
 * launching intent's type, time, name and phone extras, and resolves the phone number to a contact
 * name. The call button dials that phone directly. The answer button records a microphone clip
 * into app storage until a dialog is confirmed or cancelled. SendAttachment then uploads the clip
 * as an Attachment, logs a History row and pushes an "answer" message to the caller's phone
 * channel, using the "phone" and "owner" values stored in "pref" to identify the answering side.
 */
package com.prinera.safeguest;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePush;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;

public class IcomingBell extends ActionBarActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icoming_bell);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under id 1 once the event is on screen.
        notificationManager.cancel(1);

        TextView event = (TextView)findViewById(R.id.event);
        // Only the types "bell", "knock" and "speak" set a label; any other type leaves the
        // layout's text unchanged.
        if (getIntent().getStringExtra("type").equals("bell")) event.setText("Звонок в дверь");
        if (getIntent().getStringExtra("type").equals("knock")) event.setText("Стук в дверь");
        if (getIntent().getStringExtra("type").equals("speak")) event.setText("Крикнули в дверь");

        TextView time = (TextView)findViewById(R.id.time);
        time.setText(getIntent().getStringExtra("time"));

        TextView name = (TextView)findViewById(R.id.door);
        name.setText(getIntent().getStringExtra("name"));

        TextView phone = (TextView)findViewById(R.id.phone);
        phone.setText(getIntent().getStringExtra("phone"));

        TextView who = (TextView)findViewById(R.id.who);
        // Any exception during the lookup shows a "not in address book" message; a lookup that
        // finds no match shows the number itself.
        try {
            who.setText(getContactName(getIntent().getStringExtra("phone")));
        }
        catch (Exception e) {
            who.setText("Контакта нет в адресной книге");
        }

        Button answer = (Button)findViewById(R.id.button);
        answer.setOnClickListener(this);

        Button call= (Button) findViewById(R.id.call);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call immediately rather than opening the dialer.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+getIntent().getStringExtra("phone")));
                startActivity(callIntent);
            }
        });
    }

    //Fetching name of the contact, whose number is in intent

    @SuppressWarnings("deprecation")
    private String getContactName(String phoneNumber) {
        // Starts from the deprecated Contacts provider, and switches to the PhoneLookup URI and
        // the DISPLAY_NAME column when the CONTENT_FILTER_URI field can be found by reflection; if
        // that lookup throws, the deprecated pair is kept.
        Uri baseUri = Contacts.Phones.CONTENT_FILTER_URL;
        String[] projection = new String[] { Contacts.People.NAME };
        try {
            Field f = ContactsContract.PhoneLookup.class
                    .getField("CONTENT_FILTER_URI");
            // The field is static, so the argument passed to get is ignored.
            baseUri = (Uri) f.get(baseUri);
            projection = new String[] { ContactsContract.Data.DISPLAY_NAME };
        } catch (Exception e) {
        }
        // The number is URI-encoded and appended as the filter path segment.
        Uri uri = Uri.withAppendedPath(baseUri, Uri.encode(phoneNumber));
        Cursor cursor = getContentResolver().query(uri, projection, null, null,null);

        // Defaults to the number itself, which is returned when no row matches.
        String contactName = phoneNumber;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(0);
        }
        cursor.close();
        return contactName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.icoming_bell, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
            // Each answer gets a fresh random UUID file name in the app's private files directory,
            // so recordings never overwrite one another.
            String filename = (this.getFilesDir().getAbsolutePath()+"/" + UUID.randomUUID().toString()+".3gp");
            recordAudioAndSent(filename);
    }


    public void recordAudioAndSent(String fileName) {
        final MediaRecorder recorder = new MediaRecorder();
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        // MediaRecorder needs this order: source, output format, encoder and output file, then
        // prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(fileName);
        try {
            recorder.prepare();
        }
        catch (Exception e) {
            // A failed prepare releases the recorder and returns before any dialog is shown.
            e.printStackTrace();
            recorder.release();
            Toast.makeText(this, "ERROR!", Toast.LENGTH_LONG).show();
            return;
        }

        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("Говорите!");
        mProgressDialog.setMessage("Произнесите фразу и нажмите ОК");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Pressing OK and cancelling the dialog both stop and release the recorder and send the
        // clip, so a back press still sends it.
        mProgressDialog.setButton("ОК", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mProgressDialog.dismiss();
                recorder.stop();
                recorder.release();
                SendAttachment(fileName);
            }
        });

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recorder.stop();
                recorder.release();
                SendAttachment(fileName);
            }
        });

        // Recording starts just before the dialog appears and runs until one of the two handlers
        // above stops it.
        recorder.start();
        mProgressDialog.show();
    }

    private void SendAttachment(String filename ) {
        SharedPreferences sharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        String phone = sharedPref.getString("phone","");
        String owner = sharedPref.getString("owner","");

        File file = new File(filename);
        // Clips over 1,000,000 bytes are deleted and not uploaded.
        if (file.length() >1000000) { //Максимальный размер записи - 1 мегабайт
            Toast.makeText(this, "Слишком длинная запись!", Toast.LENGTH_LONG).show();
            file.delete();
        }
        else {
            byte[] filedata = null;
            try {
                filedata = IOUtil.readFile(file);
            } catch (Exception e) {
                Toast.makeText(this, "Слишком длинная запись!", Toast.LENGTH_LONG).show();
                file.delete();
            }

            final ParseFile pfile = new ParseFile(file.getName(), filedata, "audio");
            // The file's bytes are already in memory, so the local copy is deleted right after the
            // ParseFile is built.
            file.delete();
            final ParseObject attachment = new ParseObject("Attachment");
            attachment.put("file", pfile);

            final JSONObject data;// the JSON formatted data

            try {
                        // A blocking save on the calling thread. It must finish before the push is
                        // built, because the payload carries the attachment's object id; if it
                        // fails, an error is shown and neither the history row nor the push is
                        // sent.
                        attachment.save();
                        data = new JSONObject();
                        data.put("action", "com.prinera.safeguest.UPDATE_STATUS");
                        data.put("guest", owner);
                        data.put("phone", phone);
                        data.put("type", "answer");
                        data.put("attachment", attachment.getObjectId());
                        data.put("name", getIntent().getStringExtra("name"));
                        data.put("address", getIntent().getStringExtra("address"));
            } catch (Exception e) {
                Toast.makeText(this, "ERROR!", Toast.LENGTH_LONG).show();
                return;
            }

            // The history row stores the same fields as the push, but with guest as a pointer to
            // the Owners row and attachment as the saved object.
            final ParseObject history = new ParseObject("History");
            history.put("action", "com.prinera.safeguest.UPDATE_STATUS");
            history.put("guest", ParseObject.createWithoutData("Owners",owner));
            history.put("phone", phone);
            history.put("type", "answer");
            history.put("attachment", attachment);
                    history.put("name", getIntent().getStringExtra("name"));
                    history.put("address", getIntent().getStringExtra("address"));
            history.saveInBackground();

            ParsePush push = new ParsePush();
            // Targets the "phone"+number channel, the same form MyActivity subscribes to, using
            // the caller's phone from the intent; the push expires after 60 seconds.
            push.setChannel("phone"+getIntent().getStringExtra("phone"));
            push.setData(data);
            push.setExpirationTimeInterval(60);
            push.sendInBackground();
        }
    }
}
