/*
 * Shows the user's position on a map and sends an SOS push to chosen contacts. onCreateView
 * registers this fragment as a location listener with three providers, sets up the map once and
 * wires the SOS button. Each location fix recenters the map and is passed to the hosting activity
 * until onDestroyView unregisters the listener. SendSOS fetches the owner's record from the Owners
 * class, reads its SOS contact list and sends one push per contact. Each push carries this
 * device's phone, the owner id and, when known, the last position.
 */
package com.prinera.safeguest;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPositionFragment extends Fragment implements LocationListener {

    private static final String TAG = "MyPositionFragment";
    private GoogleMap googleMap = null;

    /**
     * Interval in milliseconds and distance in meters, passed as the minimum-time and
     * minimum-distance hints to every requestLocationUpdates call below.
     */
    private static final long MIN_TIME = 400;
    private static final float MIN_DISTANCE = 1000;

    /**
     * Set in onCreateView and used again in onDestroyView to unregister this listener.
     */
    private LocationManager locationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_myposition, container, false);
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The same listener is registered on the network, passive and GPS providers, so
            // onLocationChanged may receive fixes from any of them. An exception from any
            // registration is only printed, and it also skips initializeMap, which sits in the
            // same try block.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button sos = (Button) v.findViewById(R.id.sos);
        sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendSOS();
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // One removeUpdates call drops this listener from all three providers, so no fix reaches
        // onLocationChanged after the view is gone.
        locationManager.removeUpdates(this);
    }

    /**
     * Phone and owner come from the private "pref" file, with empty strings when absent. The owner
     * id selects the Owners record that holds sos_list, a JSON array of contact numbers.
     */
    private void SendSOS() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        final String phone = sharedPref.getString("phone", "");
        final String owner = sharedPref.getString("owner", "");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Owners");
        query.getInBackground(owner, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // A null sos_list sends nothing and shows no message. A failed fetch shows the
                    // toast in the else branch instead.
                    String sos_list = object.getString("sos_list");
                    if (sos_list != null)
                    try {
                        JSONArray list = new JSONArray(sos_list);
                        JSONObject data = new JSONObject();
                        // The action string is the one MyReceiver matches to raise an SOS
                        // notification. lat and lon are added only when a last position is known,
                        // and the receiver checks for lat before reading either.
                        data.put("action", "com.prinera.safeguest.SOS");
                        data.put("guest", owner);
                        data.put("phone", phone);
                        LatLng pos = Locations.getMyPosition(getActivity());
                        if (pos != null) {
                            data.put("lat", pos.latitude);
                            data.put("lon", pos.longitude);
                        }
                        for (int i = 0; i < list.length(); i++) {
                            ParsePush push = new ParsePush();
                            // Channel name is "phone" plus the stored number with every '+'
                            // removed, e.g. "+15550100" becomes "phone15550100".
                            push.setChannel("phone" + list.getString(i).replace("+", ""));
                            push.setData(data);
                            // The push expires after 60 seconds, so a contact who stays offline
                            // longer than that never receives it.
                            push.setExpirationTimeInterval(60);
                            push.sendInBackground();
                        }
                    }catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                } else {
                    Toast.makeText(getActivity(), "SOS не отправлен! Возможно отсутствует подключение к интернет!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The body runs only while googleMap is null, so the map is configured at most once. It takes
     * the map from the activity's fragment manager under R.id.map, hides the zoom controls, and
     * zooms to level 16 on the last known position. If there is no known position, it shows a hint
     * toast instead.
     */
    private void initializeMap() {
        if (googleMap == null) {
            googleMap = ((SupportMapFragment) getActivity().getSupportFragmentManager().
                    findFragmentById(R.id.map)).getMap();

            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getActivity(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            LatLng latLng = Locations.getMyPosition(getActivity());
            if (latLng != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
                googleMap.animateCamera(cameraUpdate);
            } else {
                Toast.makeText(getActivity(), getString(R.string.tryfind_my_position_fragment), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix recenters the map at zoom 16, but the camera step is skipped if the map was
        // never created. The hosting activity, cast to MyActivity, receives the location either
        // way.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                location.getLongitude()), 16);
        if (googleMap != null)
            googleMap.animateCamera(cameraUpdate);
        ((MyActivity)getActivity()).Update(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
