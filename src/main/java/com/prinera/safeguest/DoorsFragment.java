/*
 * Shows the user's doors in a list backed by DoorsAdapter, which is built from the device's last
 * known position and the owner id stored in the "pref" preferences. The adapter is refreshed on
 * every resume and whenever the host calls Update with a new location. A tap on the last row opens
 * the door editor with no data. A tap on a door that the stored owner owns opens the editor filled
 * with that door's fields. Any other door first fetches its owner record in the background, then
 * opens the door button screen with that owner's id and phone.
 */
package com.prinera.safeguest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

public class DoorsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView, so Update and onResume rely on the view having been created first.
     */
    private DoorsAdapter adapter;

    public DoorsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_doors, container, false);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // An empty string is the default when no owner id has been stored.
        String owner = sharedPref.getString("owner", "");

        ListView doors = (ListView)v.findViewById(R.id.listView);
        // The starting position comes from Locations.getMyPosition, which returns null when no
        // enabled provider has a last known location.
        adapter = new DoorsAdapter(getActivity(), Locations.getMyPosition(getActivity()), owner);
        doors.setAdapter(adapter);
        doors.setOnItemClickListener(this);

        return v;
    }

    public void Update(FragmentActivity context, LatLng loc) {
        adapter.Update(context, loc);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.Update(getActivity(), Locations.getMyPosition(getActivity()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last row opens the editor with no extras, unlike the branch below that edits a door
        // the user owns.
        if (position == adapter.getCount() - 1) {
            Intent i = new Intent(getActivity(), DoorEditActivity.class);
            startActivity(i);
        } else {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            String owner = sharedPref.getString("owner","");
            ParseObject door = adapter.getItem(position);
            ParseObject ownerObject = door.getParseObject("owner");

            // Ownership is decided by comparing the door owner's object id with the stored owner
            // string; only an exact match opens the editor.
            if (ownerObject.getObjectId().equals(owner))
            {
                Intent i = new Intent(getActivity(), DoorEditActivity.class);
                i.putExtra("id", door.getObjectId());
                i.putExtra("address", door.getString("address"));
                i.putExtra("name", door.getString("name"));
                ParseGeoPoint pos = door.getParseGeoPoint("position");
                i.putExtra("lat", pos.getLatitude());
                i.putExtra("lon", pos.getLongitude());
                i.putExtra("type", door.getString("type"));
                i.putExtra("from", door.getString("from"));
                i.putExtra("to", door.getString("to"));
                i.putExtra("access_list", getAccessList(door));
                i.putExtra("owner", owner);
                startActivity(i);
            }
            else {
                // Declared final because the fetch callback below adds the owner fields to it and
                // starts it later, when the fetch completes.
                final Intent i = new Intent(getActivity(), DoorButtonActivity.class);
                i.putExtra("id", door.getObjectId());
                i.putExtra("address", door.getString("address"));
                i.putExtra("name", door.getString("name"));
                ParseGeoPoint pos = door.getParseGeoPoint("position");
                i.putExtra("lat", pos.getLatitude());
                i.putExtra("lon", pos.getLongitude());
                i.putExtra("type", door.getString("type"));

                ParseObject host = door.getParseObject("owner");
                // The owner pointer is fetched so that its phone field is available; on failure a
                // connection-error toast is shown and no screen opens.
                host.fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (e != null) {
                            Toast.makeText(getActivity(), "Неполадки с подключением к базе данных через интернет!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        i.putExtra("owner",parseObject.getObjectId());
                        // Every '+' is removed, so "+15551234" is passed on as "15551234".
                        i.putExtra("owner_phone", parseObject.getString("phone").replace("+",""));
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Returns the door's access_list string, or "[]" when it is null or empty, so the editor
     * always receives a non-empty value.
     */
    private String getAccessList(ParseObject door){
        String res = door.getString("access_list");
        if (res==null) res = "[]";
        else
        if (res.equals("")) res = "[]";
        return res;

    }
}
