/*
 * Shows an incoming alert from the intent: the sender's phone and the time as text. When a "lat"
 * extra is present, it also puts a marker titled with the phone on the map and animates the camera
 * to it at zoom 16.
 */
package com.prinera.safeguest;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GetsosActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getsos);
        String phone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.phone)).setText(phone);
        ((TextView) findViewById(R.id.time)).setText(getIntent().getStringExtra("time"));

        // Without coordinates the map keeps its default view; "lon" falls back to 0 if only "lat"
        // was sent.
        if (getIntent().hasExtra("lat")) {
            LatLng position = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0));
            GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            map.addMarker(new MarkerOptions().position(position).title(phone));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        }
    }
}
