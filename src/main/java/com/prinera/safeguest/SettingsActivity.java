/*
 * Hosts the settings screen as action-bar tabs. The volume tab shows VolumeFragment and the SOS
 * tab shows SOSFragment, each attached through TabListener under the tag "volume" or "sos". The up
 * arrow closes the activity.
 */
package com.prinera.safeguest;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class SettingsActivity extends ActionBarActivity {

    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Настройка");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);
        ActionBar.Tab tab = actionBar.newTab()
                .setText("Громкость")
                .setTabListener(new TabListener<>(
                        this, "volume", VolumeFragment.class));
        actionBar.addTab(tab);

        tab = actionBar.newTab()
                .setText("SOS")
                .setTabListener(new TabListener<>(
                        this, "sos", SOSFragment.class));
        actionBar.addTab(tab);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The up button finishes the activity. Any other item falls through to the superclass's
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
