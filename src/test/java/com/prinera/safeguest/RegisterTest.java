/*
 * Robolectric test of the full sign-up path through ActivateActivity and ConfirmActivity, checked
 * against Parse rows and preferences. Registering the same number twice must reuse one Owners row:
 * once typed with spaces, once without "+".
 */
package com.prinera.safeguest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerCreatesOwnerOnceAndOpensMainScreen() {
        // Spaces and the "+" are expected to normalise to "+79010001122" in both Activation and
        // Owners.
        String owner = register(" +7 901 000 11 22");
        assertEquals(1, find("Activation", "+79010001122").size());
        List<ParseObject> owners = find("Owners", "+79010001122");
        assertEquals(1, owners.size());
        assertEquals(owner, owners.get(0).getObjectId());
        // 10 is the volume ConfirmActivity gives a newly created owner.
        assertEquals(10, owners.get(0).getInt("volume"));
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // ConfirmActivity stores the phone without its "+".
        assertEquals("79010001122", pref.getString("phone", ""));

        // Clearing the prefs puts the app back on the activation screen, as on a fresh install.
        pref.edit().clear().commit();
        // The second registration finds the existing owner and returns its id instead of creating
        // another row.
        assertEquals(owner, register("79010001122"));
        assertEquals(1, find("Owners", "+79010001122").size());
    }

    /** Types the number on the launcher, confirms it, and returns the owner pref that MyActivity starts with. */
    private String register(String typed) {
        ActivateActivity activate = Robolectric.setupActivity(ActivateActivity.class);
        ((EditText) activate.findViewById(R.id.editText)).setText(typed);
        activate.findViewById(R.id.button).performClick();
        // Runs pending main-looper work before checking which activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent confirm = shadowOf(activate).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());

        ConfirmActivity activity = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
        activity.findViewById(R.id.button).performClick();
        // Lets the find callback, and the save callback when a new owner is made, run before
        // checking that MyActivity started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("owner", "");
    }

    /**
     * Returns every row of the class with exactly that phone. The list fills only because the main
     * looper is idled before returning.
     */
    private static List<ParseObject> find(String className, String phone) {
        final List<ParseObject> found = new ArrayList<>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        query.whereEqualTo("phone", phone).findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                found.addAll(objects);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }
}
