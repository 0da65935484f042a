/*
 * Lists the doors the signed-in user may use, plus one extra last row for adding a door. Update
 * runs a background Parse query on Doors, near the given position when there is one. It keeps the
 * owner's own doors and those whose access list is empty or names the user's phone. It then swaps
 * in the new list and refreshes the view, which shows each door's name and address.
 */
package com.prinera.safeguest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class DoorsAdapter extends BaseAdapter {
    /**
     * Object id of the signed-in owner; doors pointing at this owner always pass the filter.
     */
    private final String owner;
    private List<ParseObject> doors = new ArrayList<>();

    public DoorsAdapter(Context context, LatLng position, String owner) {
        this.owner = owner;
    }

    public void Update(Context context, LatLng position) {
        // Prefs keep the phone without "+", so it is added back to match access-list entries. For
        // example, pref "79051110002" is searched for as "+79051110002" with its surrounding
        // quotes.
        final String phone = "+" + context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("phone", "");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Doors");
        if (position != null) {
            query.whereNear("position", new ParseGeoPoint(position.latitude, position.longitude));
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> found, ParseException e) {
                // On a failed query the list shown before stays as it was.
                if (e != null) return;
                List<ParseObject> allowed = new ArrayList<>();
                for (ParseObject door : found) {
                    String access = door.getString("access_list");
                    // The match includes the quotes, so "+7905" would not match inside
                    // "+79051110002". A null, empty or "[]" list lets every user see the door.
                    if (owner.equals(door.getParseObject("owner").getObjectId()) || access == null
                            || access.equals("") || access.equals("[]") || access.contains("\"" + phone + "\"")) {
                        allowed.add(door);
                    }
                }
                doors = allowed;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // One more than the number of doors: the last position is the add-door row, which has no
        // ParseObject behind it.
        return doors.size() + 1;
    }

    @Override
    public ParseObject getItem(int position) {
        return doors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        TextView address = (TextView) convertView.findViewById(android.R.id.text2);
        if (position == doors.size()) {
            name.setText(R.string.add_door);
            address.setText("");
        } else {
            name.setText(getItem(position).getString("name"));
            address.setText(getItem(position).getString("address"));
        }
        return convertView;
    }
}
