/*
 * Checks the launcher's two start paths with Robolectric. Without an "owner" preference it shows
 * the phone field. With one, it goes straight to MyActivity and finishes itself.
 */
package com.prinera.safeguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    @Test
    public void startShowsPhoneFieldOrGoesToMainScreen() {
        ActivateActivity activity = Robolectric.setupActivity(ActivateActivity.class);
        assertNotNull(activity.findViewById(R.id.editText));

        // Any stored owner id marks the app as registered, so the next launch must skip the phone
        // entry.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
                .edit().putString("owner", "someone").commit();
        activity = Robolectric.setupActivity(ActivateActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows that the activation screen removed itself instead of staying under
        // MyActivity.
        assertTrue(activity.isFinishing());
    }
}
