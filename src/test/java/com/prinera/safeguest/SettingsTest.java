/*
 * Robolectric tests of SettingsActivity's two tabs, run against the in-memory Parse store and the
 * "pref" shared preferences. Each test first registers an owner, so the activity loads that
 * owner's row id from the prefs. It then builds the activity and idles the main looper so posted
 * results reach the views, and checks both the screen and the stored Owners row through fetch().
 */
package com.prinera.safeguest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A registered user: the Owners row and the prefs ConfirmActivity leaves. */
    private static ParseObject register(String phone, int volume) throws Exception {
        ParseObject owner = new ParseObject("Owners");
        owner.put("phone", phone);
        owner.put("volume", volume);
        owner.save();
        // The prefs keep the row id under "owner" and the phone without its first character:
        // "+79080000001" is stored as "79080000001".
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("owner", owner.getObjectId()).putString("phone", phone.substring(1)).commit();
        // An empty pointer to the same row, so every value the test reads from it comes from a
        // later fetch() of what the app stored.
        return ParseObject.createWithoutData("Owners", owner.getObjectId());
    }

    private static SeekBar openVolumeTab() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Runs the Parse callbacks posted to the main looper before the seek bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (SeekBar) activity.getSupportFragmentManager().findFragmentByTag("volume")
                .getView().findViewById(R.id.seekBar);
    }

    @Test
    public void volumeTabShowsAndSavesVolume() throws Exception {
        register("+79080000001", -1);
        // A stored volume of -1 is expected to show as progress 10.
        assertEquals(10, openVolumeTab().getProgress());

        // Registering again overwrites "owner" in the prefs, so the next activity loads this
        // second row.
        ParseObject owner = register("+79080000002", 4);
        SeekBar bar = openVolumeTab();
        assertEquals(4, bar.getProgress());
        bar.setProgress(7);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the bar to 7 must reach both the prefs key "volume" and the Owners row.
        assertEquals(7, RuntimeEnvironment.getApplication()
                .getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("volume", 0));
        owner.fetch();
        assertEquals(7, owner.getInt("volume"));
    }

    @Test
    public void sosTabTogglesContactsAndSearches() throws Exception {
        TestContacts.install("Anna", "+79080000011", "Boris", "+79080000012");
        ParseObject owner = register("+79080000003", 10);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        activity.getSupportActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("sos")
                .getView().findViewById(R.id.listView);
        // The list fills from a loader on a background thread, so one idle is not enough; this
        // polls until both contacts show.
        TestContacts.idleUntil(() -> list.getAdapter() != null && list.getCount() == 2);

        // Clicking the second row adds its number to sos_list as a JSON array; the same click
        // again removes it, leaving "[]".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        owner.fetch();
        assertEquals("[\"+79080000012\"]", owner.getString("sos_list"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        owner.fetch();
        assertEquals("[]", owner.getString("sos_list"));

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(activity).getOptionsMenu().findItem(R.id.action_search));
        search.setQuery("bor", false);
        TestContacts.idleUntil(() -> list.getCount() == 1);
        assertEquals("Boris", ((Cursor) list.getItemAtPosition(0)).getString(1));
    }

    @Test
    public void sosCheckAllWithoutLoadedListSavesNothing() throws Exception {
        ParseObject owner = register("+79080000004", 10);
        // The row starts with an empty sos_list; save() merges it over the row register created.
        owner.put("sos_list", "");
        owner.save();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        activity.getSupportActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // No contacts are installed and check-all is pressed without waiting for a list; sos_list
        // must stay the empty string.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_checkall, 0);
        shadowOf(Looper.getMainLooper()).idle();
        owner.fetch();
        assertEquals("", owner.getString("sos_list"));
    }
}
