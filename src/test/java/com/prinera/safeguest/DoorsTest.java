/*
 * Robolectric tests for doors from both sides. An owner creates a door with a picked access list
 * and edits it from the main list. A neighbour sees someone else's door only when its list allows.
 * The contacts screen normalises, toggles and checks all phones. signIn prepares a signed-in user
 * the way ConfirmActivity leaves one, plus a GPS fix. idle drains the main looper and is called
 * after each action whose Parse callback a test waits for.
 */
package com.prinera.safeguest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoorsTest {
    /**
     * Expected access-list text after picking both contacts, in row order. Each number comes out
     * as "+" followed by digits only, e.g. "+7 905 111-00-02" becomes "+79051110002".
     */
    private static final String PICKED = "[\"+79051110002\",\"+79051110003\"]";
    private static final int[] IDS = {R.id.name, R.id.address, R.id.type, R.id.from, R.id.to};
    /**
     * TYPED[i] is typed into IDS[i] and expected back under Parse key KEYS[i].
     */
    private static final String[] KEYS = {"name", "address", "type", "from", "to"}, TYPED = {"Front", "Lenina 1", "bell", "9", "21"};

    @Test
    public void ownerCreatesDoorWithAccessListThenEditsItFromTheList() throws Exception {
        // The new door's saved position comes from this fix, because the new-door intent has no
        // "lat" extra.
        String owner = signIn("+79051110001", 55.1, 37.1);
        TestContacts.install("Anna", "+7 905 111-00-02", "Boris", "+79051110003");
        DoorEditActivity edit = Robolectric.setupActivity(DoorEditActivity.class);
        for (int i = 0; i < IDS.length; i++) ((EditText) edit.findViewById(IDS[i])).setText(TYPED[i]);
        edit.findViewById(R.id.access).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
        contacts.findViewById(R.id.checkBox).performClick(); // not "everybody"
        ListView list = contactsList(contacts);
        click(list, 0);
        click(list, 1);
        contacts.findViewById(R.id.save).performClick();
        // Hands ContactsActivity's result to the edit screen as a RESULT_OK reply, which replaces
        // its access list.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        edit.findViewById(R.id.save).performClick();
        // Lets the save callback run; only a successful save finishes the screen.
        idle();
        assertTrue(edit.isFinishing());
        List<ParseObject> doors = doorsOf(owner);
        assertEquals(1, doors.size());
        ParseObject door = doors.get(0);
        for (int i = 0; i < KEYS.length; i++) assertEquals(TYPED[i], door.getString(KEYS[i]));
        assertEquals(55.1, door.getParseGeoPoint("position").getLatitude(), 1e-9);
        assertEquals(37.1, door.getParseGeoPoint("position").getLongitude(), 1e-9);
        assertEquals(PICKED, door.getString("access_list"));

        // The owner's own door is always listed, whatever its access list says.
        MyActivity main = Robolectric.setupActivity(MyActivity.class);
        Intent again = clickDoor(main, "Front");
        assertEquals(DoorEditActivity.class.getName(), again.getComponent().getClassName());
        // The intent from the list must carry the id and the access_list. Otherwise the save below
        // would add a second row or reset the list to "[]", and the checks that follow would fail.
        edit = Robolectric.buildActivity(DoorEditActivity.class, again).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText("Back");
        edit.findViewById(R.id.save).performClick();
        idle();
        assertEquals(1, doorsOf(owner).size());
        // fetch refreshes the local copy from the server before the edited name is checked.
        door.fetch();
        assertEquals("Back", door.getString("name"));
        assertEquals(PICKED, door.getString("access_list"));
    }

    @Test
    public void neighbourSeesDoorOnlyWhenAllowedAndRingsIt() throws Exception {
        ParseObject host = new ParseObject("Owners");
        host.put("phone", "+79052220001");
        host.save();
        // This door belongs to another owner and at first lists only an unrelated number, so the
        // signed-in neighbour must not see it.
        ParseObject door = new ParseObject("Doors");
        door.put("owner", host);
        door.put("name", "Gate 2220");
        door.put("position", new ParseGeoPoint(55.2, 37.2));
        door.put("access_list", "[\"+79052220009\"]");
        door.save();
        signIn("+79052220002", 55.2, 37.2);
        ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
        // Null here means the row is absent, because the filter rejects the door.
        assertNull(clickDoor(main.get(), "Gate 2220"));

        door.put("access_list", "[\"+79052220009\",\"+79052220002\"]");
        door.save();
        // The test relies on pause and resume reloading the list to pick up the saved change.
        assertNotNull(clickDoor(main.pause().resume().get(), "Gate 2220"));

        // "[]" opens the door to every user.
        door.put("access_list", "[]");
        door.save();
        Intent ring = clickDoor(main.pause().resume().get(), "Gate 2220");
        assertEquals(DoorButtonActivity.class.getName(), ring.getComponent().getClassName());
        // The owner's phone reaches DoorButtonActivity without its "+".
        assertEquals("79052220001", ring.getStringExtra("owner_phone"));

        // This door points at an owner row that does not exist and has no access list, so the
        // filter does not hide it.
        ParseObject orphan = new ParseObject("Doors");
        orphan.put("owner", ParseObject.createWithoutData("Owners", "deleted"));
        orphan.put("name", "Gate 2221");
        orphan.put("position", new ParseGeoPoint(55.2, 37.2));
        orphan.save();
        // Clears the DoorButtonActivity start left from the previous click, so a null below means
        // nothing new was started.
        shadowOf(main.get()).clearNextStartedActivities();
        assertNull(clickDoor(main.pause().resume().get(), "Gate 2221"));
        // A failed owner lookup is expected to end in the connection-error toast.
        assertEquals("Неполадки с подключением к базе данных через интернет!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsAdapterNormalizesTogglesAndChecksAll() throws Exception {
        // Anna's number has brackets, spaces, a dash and a second "+"; it is expected back as
        // "+79053330001".
        TestContacts.install("Anna", "+7 (905) 333-00+01", "Boris", "+79053330002");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, new Intent()
                .putExtra("access_list", "[\"+79053330002\"]")).setup().get();
        ListView list = contactsList(contacts);
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        // Row 0 is Anna. One click appends her phone after the preset one, and a second click
        // removes it again.
        click(list, 0);
        assertEquals("[\"+79053330002\",\"+79053330001\"]", adapter.access_list.toString());
        click(list, 0);
        assertEquals("[\"+79053330002\"]", adapter.access_list.toString());

        Toolbar bar = (Toolbar) contacts.findViewById(R.id.action_bar);
        // The first check-all clears the list to "[]". The second selects every contact in row
        // order, as the saved result shows.
        bar.getMenu().performIdentifierAction(R.id.action_checkall, 0);
        assertEquals("[]", adapter.access_list.toString());
        bar.getMenu().performIdentifierAction(R.id.action_checkall, 0);
        contacts.findViewById(R.id.save).performClick();
        assertEquals("[\"+79053330001\",\"+79053330002\"]",
                shadowOf(contacts).getResultIntent().getStringExtra("access_list"));
    }

    /**
     * Mirrors a finished registration: an Owners row with the "+" phone, and prefs with the phone
     * minus its first character. It also enables GPS with a last-known fix and returns the owner's
     * object id.
     */
    private static String signIn(String phone, double lat, double lon) throws Exception {
        ParseObject me = new ParseObject("Owners");
        me.put("phone", phone);
        me.save();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("owner", me.getObjectId()).putString("phone", phone.substring(1)).commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return me.getObjectId();
    }

    private static ListView contactsList(Activity a) throws Exception {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Contacts load asynchronously, so this waits until both installed contacts show as rows.
        TestContacts.idleUntil(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    private static void click(ListView list, int i) {
        // Builds the row view first so the click has a view to pass, using i as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Clicks the row of that door; the activity it started, or null when the list lacks it. */
    private static Intent clickDoor(Activity main, String name) {
        idle();
        ListView list = (ListView) main.findViewById(R.id.fragmentDoors); // the <fragment> tag's id goes to its ListView
        // Stops one short of the count to skip the trailing add-door row.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (name.equals(((ParseObject) list.getAdapter().getItem(i)).getString("name"))) {
                click(list, i);
                idle();
                return shadowOf(main).getNextStartedActivity(); // the latest one
            }
        }
        return null;
    }

    /**
     * Lists an owner's doors straight from Parse, using the same pointer form that
     * DoorEditActivity saves.
     */
    private static List<ParseObject> doorsOf(String owner) {
        List<ParseObject> found = new ArrayList<>();
        ParseQuery.<ParseObject>getQuery("Doors").whereEqualTo("owner", ParseObject.createWithoutData("Owners", owner))
                .findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) { found.addAll(objects); }
                });
        idle();
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
