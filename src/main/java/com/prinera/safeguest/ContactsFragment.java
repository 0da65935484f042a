/*
 * Edits a list of allowed phone numbers as JSON and returns it to the calling activity. The
 * starting list comes from the host intent's "access_list" extra. A contacts loader queries
 * numbers starting with "+" whose names match the search text. The search text is kept in the
 * intent's "search" extra and reread on every loader restart. Rows go to a ContactsAdapter, which
 * owns the working JSONArray. Row taps and the check-all menu item change that array. The top
 * checkbox hides the list and empties it. Save returns the adapter's current array with RESULT_OK.
 */
package com.prinera.safeguest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemClickListener
{
    // Defines the text expression
    @SuppressLint("InlinedApi")
    public static final String SELECTION =
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER +" LIKE ?" + " COLLATE NOCASE";
    private String mSearchString;
    /**
     * Slot 0 is overwritten in onCreateLoader before every query. The fixed "+%" keeps only
     * numbers that begin with a plus.
     */
    private String[] mSelectionArgs = { mSearchString,"+%" };


    public static final String[] FROM_COLUMNS = {
            android.provider.ContactsContract.Contacts._ID,
            android.provider.ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    /**
     * ContactsAdapter reads DISPLAY_NAME and NUMBER from these rows by column name.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION =
            {

                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
            };

    public static final int CONTACT_ID_INDEX = 0;

    public static final int LOOKUP_KEY_INDEX = 1;

    private ContactsAdapter mCursorAdapter;

    long mContactId;

    String mContactKey;

    Uri mContactUri;

    ListView mContactsList;

    private View v;
    /**
     * These hold the menu items so the checkbox listener can show or hide them. They stay null
     * until onCreateOptionsMenu runs, which is why the listener checks for null.
     */
    private MenuItem searchItem;
    private MenuItem checkAllItem;
    private LinearLayout content;
    private CheckBox cb;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resetting the filter makes the first query use "%%", which matches every name.
        getActivity().getIntent().putExtra("search", "");
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_contacts, container, false);
        cb = (CheckBox)v.findViewById(R.id.checkBox);
        content = (LinearLayout)v.findViewById(R.id.content);
        // The listener is attached before the initial setChecked below, so that call can already
        // run it. At that point the adapter and menu items may still be null, and the null checks
        // cover that.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    content.setVisibility(View.VISIBLE);
                    if (searchItem != null) {
                        searchItem.setVisible(true);
                    }
                    if (checkAllItem != null) {
                        checkAllItem.setVisible(true);
                    }
                } else {
                    content.setVisibility(View.GONE);
                    if (searchItem != null) {
                        searchItem.setVisible(false);
                    }
                    if (checkAllItem != null) {
                        checkAllItem.setVisible(false);
                    }
                    try {
                        if (mCursorAdapter != null) {
                            // Checking the box drops all chosen numbers. Unchecking it does not
                            // bring them back.
                            mCursorAdapter.access_list = new JSONArray("[]");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The extra is compared as the exact string "[]". Any other text, including one with
        // spaces such as "[ ]", starts with the box unchecked.
        if (getActivity().getIntent().getStringExtra("access_list").equals("[]")) {
            cb.setChecked(true);
            content.setVisibility(View.GONE);
        } else {
            cb.setChecked(false);
            content.setVisibility(View.VISIBLE);
        }
        Button save = (Button)v.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The field is read on each click because the adapter replaces its array when
                // removing an entry or clearing all.
                intent.putExtra("access_list",mCursorAdapter.access_list.toString());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        Button cancel = (Button)v.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set, so the caller receives the default RESULT_CANCELED.
                getActivity().finish();
            }
        });
        return v;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader manages the cursor's lifetime.
        mCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A CursorAdapter hands back its one shared cursor. Moving it to the clicked row lets
        // ContactsAdapter read that row's number.
        Cursor cur = (Cursor)parent.getAdapter().getItem(position);
        cur.moveToPosition(position);
        mCursorAdapter.onItemClick(cur, view, position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The search text is wrapped for a substring LIKE match. For example, "ann" becomes
        // "%ann%". Results are sorted by display name.
        mSelectionArgs[0] = "%"+getActivity().getIntent().getStringExtra("search")+"%";
        // Starts the query
        return new CursorLoader(
                getActivity(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                SELECTION,
                mSelectionArgs,
                ContactsContract.Contacts.DISPLAY_NAME
        );
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initializes the loader
        getActivity().getSupportLoaderManager().initLoader(0, null, this);

        // Gets the ListView from the View list of the parent activity
        mContactsList =
                (ListView) getActivity().findViewById(android.R.id.list);
        // Gets a CursorAdapter
        JSONArray access_list;
        try {
            // Malformed JSON in the extra falls back to an empty list.
            access_list = new JSONArray(getActivity().getIntent().getStringExtra("access_list"));
        } catch (JSONException e) {
            access_list = new JSONArray();
            e.printStackTrace();
        }
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the query
        // result.
        mCursorAdapter = new ContactsAdapter(
                getActivity(),
                null,
                access_list);
        // Sets the adapter for the ListView
        mContactsList.setAdapter(mCursorAdapter);
        // Sets the item click listener for the ListView
        mContactsList.setOnItemClickListener(this);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts, menu);

        // The search field filters the contacts list
        searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each submit or keystroke stores the text in the intent and restarts loader 0.
        // onCreateLoader then rebuilds the query from that extra.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                getActivity().getIntent().putExtra("search", query);
                getActivity().getSupportLoaderManager().restartLoader(0, null, ContactsFragment.this);
                return true;
            }
            public boolean onQueryTextChange(String newText) {
                getActivity().getIntent().putExtra("search", newText);
                getActivity().getSupportLoaderManager().restartLoader(0, null, ContactsFragment.this);
                // Returning false leaves the SearchView's default handling of text changes in
                // place.
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search clears the filter, so the full list is queried again.
                getActivity().getIntent().putExtra("search", "");
                getActivity().getSupportLoaderManager().restartLoader(0, null, ContactsFragment.this);
                return true;
            }
        });
        checkAllItem = menu.findItem(R.id.action_checkall);
        checkAllItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // checkAll clears a non-empty list. Otherwise it adds every number in the
                // currently loaded, possibly filtered, cursor.
                if (mCursorAdapter!=null) mCursorAdapter.checkAll();
                return true;
            }
        });
        // Visibility follows the original extra, not the checkbox's current state.
        boolean visible = !getActivity().getIntent().getStringExtra("access_list").equals("[]");
        searchItem.setVisible(visible);
        checkAllItem.setVisible(visible);

        super.onCreateOptionsMenu(menu,inflater);
    }
}
