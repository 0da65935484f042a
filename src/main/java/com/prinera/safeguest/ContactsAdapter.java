package com.prinera.safeguest;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter listing phone contacts with a checkbox for membership in the access list.
 */
public class ContactsAdapter extends CursorAdapter {
    public JSONArray access_list = null;

    /**
     * Instantiate a new Adapter
     *
     * @param context The context to create the Adapter for
     * @param c A cursor containing the retrieved data
     */
    public ContactsAdapter(Context context, Cursor c, JSONArray access_list) {
        // Call the constructor in the superclass, setting "autoRequery" to true
        super(context,c,true);
        this.access_list = access_list;
    }

    /**
     * Create a new list entry view.
     *
     * @param context The context
     * @param cursor  The Cursor from which to get the data.
     * @param vg      The ViewGroup that will be parent to the View.
     * @return The newly create View object.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup vg) {
        // Inflate the list entry layout
        View ret = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.contacts_list_item,
                null);
        // Simplify access to the View objects in the entry
        ret.setTag(R.id.checkBox, ret.findViewById(R.id.checkBox));
        ret.setTag(R.id.phone, ret.findViewById(R.id.phone));
        ret.setTag(R.id.name, ret.findViewById(R.id.name));
        return ret;
    }
    public String normalizePhone(String phoneRaw){
        String phone = "";
        for (int i = 0;i<phoneRaw.length();i++){
            String ch = phoneRaw.substring(i,i+1);
            if (ch.equals("+")&&phone.equals("")) {
                phone += "+";
            } else if (ch.equals("0")||
                    ch.equals("1")||
                    ch.equals("2")||
                    ch.equals("3")||
                    ch.equals("4")||
                    ch.equals("5")||
                    ch.equals("6")||
                    ch.equals("7")||
                    ch.equals("8")||
                    ch.equals("9")) {
                phone += ch;
            }
        }
        return phone;
    }
    /**
     * Bind data from a Cursor to the view.
     *
     * @param view The view
     * @param context The context
     * @param cur The Cursor containing the list row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cur) {
        TextView displayNameText = (TextView)view.getTag(R.id.name);

        displayNameText.setText(cur.getString(cur.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
        TextView phoneNumberText = (TextView)view.getTag(R.id.phone);

        String phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        phone = normalizePhone(phone);

        CheckBox cb = (CheckBox)view.getTag(R.id.checkBox);
        cb.setChecked(contains(access_list, phone)>=0);

        phoneNumberText.setText(phone);
    }
    private int contains(JSONArray access_list, String phone){
        try {
            for (int i = 0; i < access_list.length(); i++) {
                String num = access_list.getString(i);
                if (num.equals(phone)) {
                    return i;
                }
            }
            return -1;
        } catch(Exception e){
            return -1;
        }
    }
    public void onItemClick(Cursor cur, View view, int i) {
        String phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        phone = normalizePhone(phone);
        int index = contains(this.access_list, phone);
        if (index>=0) {
            access_list = remove(access_list, index);
        } else {
            access_list.put(phone);
        }
        notifyDataSetInvalidated();
    }
    private JSONArray remove(JSONArray access_list, int index){
        JSONArray list = new JSONArray();
        for (int i = 0;i<access_list.length();i++){
            if (i==index) continue;
            try {
                list.put(access_list.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    public void checkAll(){
        if (access_list.length()>0){
            try {
                access_list = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyDataSetInvalidated();
        } else {
            Cursor cur = getCursor();
            if (cur != null && cur.moveToFirst()) {
                do {
                    String phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phone = normalizePhone(phone);
                    if (contains(access_list, phone)==-1) {
                        access_list.put(phone);
                    }
                } while (cur.moveToNext());
            }
            notifyDataSetInvalidated();
        }
    }
}
