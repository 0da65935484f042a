/*
 * Lets the user pick which phone contacts receive SOS alerts. On creation it fetches the owner's
 * Owners record behind a blocking progress dialog, builds ContactsAdapter from the stored sos_list
 * JSON array, and only then starts the contacts loader that fills the list. The search text
 * travels through the hosting activity's intent extra "search": the options menu writes it and
 * onCreateLoader reads it. Each item tap or check-all passes the change to the adapter and writes
 * the adapter's access_list back to the Owners record.
 */
package com.prinera.safeguest;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;

public class SOSFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TAG = "SOSFragment";
    private ListView lv;
    private ContactsAdapter adapter;
    private String mSearchString;
    /**
     * Selection arguments for the loader. Index 0 is overwritten with the search pattern in
     * onCreateLoader before every query, so its initial value is never used. Index 1, "+%", keeps
     * only numbers that start with '+'.
     */
    private String[] mSelectionArgs = { mSearchString, "+%"};
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing the extra makes the first query's name pattern "%%", which matches every
        // contact.
        getActivity().getIntent().putExtra("search", "");
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_sos, container, false);
        lv = (ListView) v.findViewById(R.id.listView);
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The dialog cannot be cancelled and is dismissed only by the fetch callback below.
        dialog.setCancelable(false);
        dialog.setTitle("Ожидание");
        dialog.setMessage("Чтение настроек...");
        dialog.show();
        String owner = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("owner", "");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Owners");
        query.getInBackground(owner, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                dialog.dismiss();
                if (e == null) {
                    String sos_list = object.getString("sos_list");
                    try {
                        // A missing sos_list starts with an empty selection instead of failing to
                        // parse.
                        JSONArray list = sos_list == null ? new JSONArray() : new JSONArray(sos_list);
                        adapter = new ContactsAdapter(getActivity(), null, list);
                        // The loader is started only here, after the adapter exists, because
                        // onLoadFinished and onLoaderReset both dereference adapter.
                        getActivity().getSupportLoaderManager().initLoader(0, null, SOSFragment.this);
                        lv.setAdapter(adapter);
                        lv.setOnItemClickListener(SOSFragment.this);
                    }catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                } else {
                    // Without its settings the fragment cannot work, so the whole activity is
                    // closed.
                    Toast.makeText(getActivity(), "Не удалось прочитать настройки! Возможно отстутствует подключение к интернет!", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.settings_sos, menu);
        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting and each text change both store the query and restart loader 0, which
                // rebuilds the selection from the extra. Closing the search resets the extra to ""
                // and shows all contacts again.
                getActivity().getIntent().putExtra("search", s);
                getActivity().getSupportLoaderManager().restartLoader(0,null,SOSFragment.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getActivity().getIntent().putExtra("search", s);
                getActivity().getSupportLoaderManager().restartLoader(0,null,SOSFragment.this);
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                getActivity().getIntent().putExtra("search", "");
                getActivity().getSupportLoaderManager().restartLoader(0,null,SOSFragment.this);
                return true;
            }
        });

        MenuItem checkall = menu.findItem(R.id.action_checkall);
        checkall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Taps on check-all are ignored until the settings fetch has built the adapter.
                if (adapter != null) {
                    adapter.checkAll();
                    SaveSosList();
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Wraps the search in % wildcards, e.g. "ann" becomes "%ann%" and matches any display name
        // containing it. The second clause requires the number to start with '+', and rows are
        // sorted by display name.
        mSelectionArgs[0] = "%" + getActivity().getIntent().getStringExtra("search") + "%";
        return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsFragment.PROJECTION,
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? COLLATE NOCASE",
                mSelectionArgs,
                ContactsContract.Contacts.DISPLAY_NAME);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long rowID) {
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        // The cursor is moved to the clicked row before the adapter reads it, and the new
        // selection is then saved.
        cursor.moveToPosition(position);
        adapter.onItemClick(cursor, item, position);
        SaveSosList();
    }

    /**
     * Fetches the owner's record again and overwrites sos_list with the adapter's access_list in
     * string form. Failures are ignored silently. Each call saves on its own, so rapid taps start
     * several separate fetch-and-save rounds.
     */
    private void SaveSosList() {
        String owner = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("owner", "");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Owners");
        query.getInBackground(owner, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    object.put("sos_list", adapter.access_list.toString());
                    object.saveInBackground();
                }
            }
        });
    }
}
