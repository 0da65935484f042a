/*
 * Finishes sign-up for the phone number passed in the "phone" extra. A tap on the button looks up
 * an Owners row with that exact phone and creates one with volume 10 when none exists. It then
 * records the owner in preferences and moves on to MyActivity. Both Parse calls run in the
 * background, and each callback starts the next step. On any failure a toast shows the Parse
 * message and the screen stays open for another tap.
 */
package com.prinera.safeguest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class ConfirmActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Kept exactly as received, with any leading "+", because the lookup and a newly created owner
     * both use this form.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        phone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.phone)).setText(phone);
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Owners");
        query.whereEqualTo("phone", phone);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> owners, ParseException e) {
                if (e != null) {
                    showError(e);
                } else if (!owners.isEmpty()) {
                    // When several rows share the phone, the first one returned is the one
                    // registered.
                    register(owners.get(0));
                } else {
                    // Reached only on an empty result, so a tap for a phone that already has an
                    // owner never adds a second row.
                    final ParseObject owner = new ParseObject("Owners");
                    owner.put("phone", phone);
                    owner.put("volume", 10);
                    owner.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            if (e != null) showError(e);
                            else register(owner);
                        }
                    });
                }
            }
        });
    }

    private void register(ParseObject owner) {
        SharedPreferences.Editor editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        editor.putString("owner", owner.getObjectId());
        // Stores the phone without "+": "+79010001122" becomes "79010001122". DoorsAdapter puts
        // the "+" back before it matches access lists.
        editor.putString("phone", phone.replace("+", ""));
        // commit() writes synchronously, so the prefs are stored before MyActivity is started.
        editor.commit();
        startActivity(new Intent(this, MyActivity.class));
        // finish() removes this screen, so Back from MyActivity does not return to the
        // confirmation step.
        finish();
    }

    private void showError(ParseException e) {
        Toast.makeText(this, getString(R.string.connecterror_activate_activity) + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
