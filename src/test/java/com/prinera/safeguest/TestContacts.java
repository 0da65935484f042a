/*
 * Fake contacts provider for Robolectric, registered under the ContactsContract authority and
 * backed by one in-memory SQLite table. install() inserts name and number pairs. Queries either
 * pass straight to the table or, for a phone_lookup path, match the number exactly, and
 * idleUntil() waits for loaders that read it.
 */
package com.prinera.safeguest;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/** The phone's contacts for tests: one table with the columns the app reads, and PhoneLookup by number. */
public class TestContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the contacts: name, number, name, number, ... */
    public static void install(String... nameAndNumber) {
        ContentProvider provider = Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
        // Arguments go in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
        // name.
        for (int i = 0; i < nameAndNumber.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("display_name", nameAndNumber[i]);
            values.put("data1", nameAndNumber[i + 1]);
            provider.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
    }

    /** Runs the main looper until the condition holds: loaders work on a background thread. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Idles and checks about every 10 ms, and fails the test after about ten seconds.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database living as long as this provider; the columns are
        // those named by Phone.DISPLAY_NAME and Phone.NUMBER.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath().startsWith("/phone_lookup/")) {
            // Matches the last path segment against data1 exactly, so "+79080000011" finds only a
            // number stored with the same "+"; the caller's selection and sort are ignored here.
            return db.query("data", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        return db.query("data", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every URI writes to the same table, and the given URI is returned rather than one for
        // the new row.
        db.insert("data", null, values);
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
