/*
 * Creates or edits a door. Text fields are filled from intent extras, and the access list can be
 * replaced by picking contacts in ContactsActivity. Saving writes everything to a Doors object in
 * Parse. An intent with "id" updates that door, otherwise a new one is made. An intent with "lat"
 * keeps its given position, otherwise the device's current one is used. The screen closes only
 * after a successful save.
 */
package com.prinera.safeguest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class DoorEditActivity extends ActionBarActivity {

    private static final int ACCESS_REQUEST = 1;
    /**
     * FIELDS and KEYS are parallel arrays: FIELDS[i] is the EditText filled from extra KEYS[i] and
     * saved under Parse key KEYS[i]. Both must keep the same length and order.
     */
    private static final int[] FIELDS = {R.id.name, R.id.address, R.id.type, R.id.from, R.id.to};
    private static final String[] KEYS = {"name", "address", "type", "from", "to"};

    /**
     * JSON-array text of allowed phones; "[]" is used when the intent gives no list.
     */
    private String accessList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_edit);
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setText(getIntent().getStringExtra(KEYS[i]));
        }
        accessList = getIntent().hasExtra("access_list") ? getIntent().getStringExtra("access_list") : "[]";

        findViewById(R.id.access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(DoorEditActivity.this, ContactsActivity.class);
                i.putExtra("access_list", accessList);
                startActivityForResult(i, ACCESS_REQUEST);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the earlier list unchanged.
        if (requestCode == ACCESS_REQUEST && resultCode == RESULT_OK) {
            accessList = data.getStringExtra("access_list");
        }
    }

    private void save() {
        LatLng position = getIntent().hasExtra("lat")
                ? new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0))
                : Locations.getMyPosition(this);
        // With neither a given nor a current position nothing is saved, and the user only gets a
        // toast.
        if (position == null) {
            Toast.makeText(this, getString(R.string.tryfind_my_position_fragment), Toast.LENGTH_LONG).show();
            return;
        }
        String id = getIntent().getStringExtra("id");
        // createWithoutData makes a pointer to the existing row, so saving sends only the fields
        // put below and updates that door instead of adding a row.
        ParseObject door = id == null ? new ParseObject("Doors") : ParseObject.createWithoutData("Doors", id);
        String owner = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("owner", "");
        door.put("owner", ParseObject.createWithoutData("Owners", owner));
        for (int i = 0; i < FIELDS.length; i++) {
            door.put(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString());
        }
        door.put("access_list", accessList);
        door.put("position", new ParseGeoPoint(position.latitude, position.longitude));
        door.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                // On failure the Parse message is shown and the form stays open with the user's
                // input, ready for another save.
                if (e != null) {
                    Toast.makeText(DoorEditActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    finish();
                }
            }
        });
    }
}
