/*
 * Edits the alert volume on a seek bar that runs from 0 to 10. The bar first shows the locally
 * stored value, then the owner's Owners record is fetched and its value replaces it and is saved
 * locally. A failed fetch closes the activity. Every progress change writes the value both to
 * local prefs and to the Owners record, and MyReceiver uses the local copy when sounding an SOS
 * alert.
 */
package com.prinera.safeguest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class VolumeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private SeekBar sb;
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_volume, container, false);
        sb = (SeekBar) v.findViewById(R.id.seekBar);
        // The 0 to 10 range matches the default of 10 used here and in MyReceiver.
        sb.setMax(10);
        sb.setOnSeekBarChangeListener(this);
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setTitle("Ожидание");
        dialog.setMessage("Чтение настроек...");
        dialog.show();
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String owner = sharedPref.getString("owner", "");

        int volume = sharedPref.getInt("volume", 10);
        sb.setProgress(volume);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Owners");
        query.getInBackground(owner, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                dialog.dismiss();
                if (e == null) {
                    int volume = object.getInt("volume");
                    // A negative server volume is replaced by the default of 10 before it is
                    // stored and shown.
                    if (volume < 0)
                        volume = 10;
                    SaveVolume(volume);
                    // When this changes the bar's value, it triggers onProgressChanged, so the
                    // server value is also written back to the record.
                    sb.setProgress(volume);
                } else {
                    Toast.makeText(getActivity(), "Не удалось прочитать настройки! Возможно отстутствует подключение к интернет!", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        });
        return v;
    }

    private void SaveVolume(int volume) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("volume", volume);
        // commit writes synchronously, so MyReceiver reads the new value right away.
        editor.commit();
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SaveVolume(seekBar.getProgress());
        String owner = sharedPref.getString("owner", "");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Owners");
        query.getInBackground(owner, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    object.put("volume", sb.getProgress());
                    object.saveInBackground();
                }
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
