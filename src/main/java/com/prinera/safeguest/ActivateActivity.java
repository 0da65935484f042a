/*
 * Decides where the app starts and handles phone activation. When the "owner" preference is set,
 * the user goes straight to MyActivity. Otherwise the activation form is shown. The button
 * normalizes the typed phone and saves an "Activation" object in the background. On success it
 * passes the phone to ConfirmActivity and closes. On failure it shows a toast and keeps the form
 * open so the user can try again.
 */
package com.prinera.safeguest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class ActivateActivity extends ActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences("pref",Context.MODE_PRIVATE);
        String owner = sharedPref.getString("owner","");
        // A missing key yields the "" default, so both an absent and an empty owner mean not yet
        // registered.
        boolean isRegistered = !owner.equals("");

        if (isRegistered) {
            // Start MyActivity
            Intent i = new Intent(this, MyActivity.class);
            startActivity(i);
            // Finishing here keeps this screen off the back stack, so Back from MyActivity does
            // not return to activation.
            finish();
        } else {
            setContentView(R.layout.activity_activate);
            Button button = (Button) findViewById(R.id.button);
            button.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Declared final so the save callback can dismiss it on both outcomes.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.wait_activity_activate));
        progress.setMessage(getString(R.string.connecttoserver_activity_activate));
        progress.setIndeterminate(true);
        progress.show();

        EditText edit = (EditText)findViewById(R.id.editText);
        // The code removes every space and every plus, then adds a single leading plus. For
        // example, " +7 912 345" becomes "+7912345". Other characters such as dashes are kept.
        final String phone = "+"+edit.getText().toString().trim().replace(" ", "").replace("+","");

        // send request
        ParseObject activation = new ParseObject("Activation");

        activation.put("phone", phone);
        activation.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e != null) {
                    Toast toast = Toast.makeText(ActivateActivity.this, getString(R.string.connecterror_activate_activity) + e.getMessage(), Toast.LENGTH_SHORT);
                    toast.show();
                    progress.dismiss();
                } else {
                    Intent i = new Intent(ActivateActivity.this, ConfirmActivity.class);
                    i.putExtra("phone", phone);
                    startActivity(i);
                    progress.dismiss();
                    // The form closes only after ConfirmActivity starts, so a failed save leaves
                    // it available for a retry.
                    finish();
                }
            }
        });
    }
}
