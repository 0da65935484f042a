/*
 * Main screen. On start it forces the overflow menu, offers a GPS dialog when the GPS provider is
 * off, and closes if no network is connected. It then subscribes to the "phone"+stored-phone push
 * channel with IcomingBell as the handler. Behind a blocking progress dialog it counts the Doors
 * rows owned by the stored owner id: with none it opens the door editor, and on a query error it
 * closes. Locations passed to Update are forwarded to the DoorsFragment in the layout, and the
 * settings menu item opens SettingsActivity.
 */
package com.prinera.safeguest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.PushService;

import java.lang.reflect.Field;

public class MyActivity extends FragmentActivity implements StartGPSDialogListener{

    /**
     * Returns null when the map fragment is missing or of another type, because any exception is
     * swallowed.
     */
    public GoogleMap getMap() {
        GoogleMap map = null;
        try {
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }catch (Exception e){}
        return map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        getOverflowMenu();

        // This runs before the network check, so the dialog may be requested even when the
        // activity then finishes.
        showStartGPSDialog();

        if (!isNetworkAvailable()) {
            Toast.makeText(this, "Отсуствует интернет соединение", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //Ensure Push services are registered
        SharedPreferences sharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // With no stored phone, the subscription is made to the bare "phone" channel.
        String phone = sharedPref.getString("phone","");
        // Pushes on this channel open IcomingBell; setDefaultPushCallback sends other pushes there
        // as well.
        PushService.subscribe(this, "phone" + phone, IcomingBell.class);
        PushService.setDefaultPushCallback(this, IcomingBell.class);

                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Проверка наличия дверей");
                dialog.setTitle("Ожидание");
                // Not cancelable, so the user waits until the count query returns and dismisses
                // it.
                dialog.setCancelable(false);
                dialog.show();

                ParseQuery<ParseObject> queryMine = ParseQuery.getQuery("Doors");

                // The owner is matched through a pointer built from the stored id, without
                // fetching the Owners row.
                queryMine.whereEqualTo("owner",ParseObject.createWithoutData("Owners",sharedPref.getString("owner","")));
                queryMine.countInBackground(new CountCallback() {
                    public void done(int count, ParseException e) {
                        dialog.dismiss();
                        if (e == null) {
                            // A user with no doors is sent straight to the door editor.
                            if (count == 0) {
                                Intent intent = new Intent(MyActivity.this,DoorEditActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(MyActivity.this, "Неполадки с подключением к базе данных через интернет!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });

    }

    private void showStartGPSDialog() {
        LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; an enabled network location provider does not stop the
        // dialog.
        boolean isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!isLocationEnabled) {
            FragmentManager fm = getSupportFragmentManager();
            StartGPSDialog startGPSDialog = new StartGPSDialog();
            startGPSDialog.show(fm, "fragment_startGpsDialog");
        }
    }

    @Override
    public void onFinishStartGPSDialogListener(int dialogResult) {
    }

	@Override
	protected void onResume() {
        super.onResume();
	}

    /**
     * If GPS is off, asks the user: yes opens the location settings and finishes this activity,
     * and no just finishes it. If GPS is on, the main layout is inflated again.
     */
    private void checkGPS() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean sensor = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!sensor){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.title_gpsdialog));
            builder.setMessage(this.getString(R.string.message_gpsdialog));
            builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(i);
                    finish();
                }
            });

            builder.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        }
        else {
            setContentView(R.layout.activity_my);
        }
    }

    public void Update(Location location) {
        try {
            // Exceptions are swallowed, so a missing fragment or a null location leaves the list
            // unchanged.
            DoorsFragment fr = (DoorsFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentDoors);
            fr.Update(this, new LatLng(location.getLatitude(), location.getLongitude()));
        }
        catch (Exception e) {}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// The settings item opens SettingsActivity; any other item goes to the superclass.
		if (id == R.id.action_settings) {
			Intent i = new Intent(this,SettingsActivity.class);
			startActivity(i);
			handled = true;
		}
		else handled = super.onOptionsItemSelected(item);
        return handled;
	}


    // Forces the overflow menu to be shown even on devices with a hardware menu key
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clears the private static flag through reflection; where the field is missing, the
            // exception is printed and the menu behaves as usual.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, as does a network that is not
        // yet connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
