/*
 * Asks whether to turn on location. Yes opens the system location settings, and either button then
 * reports its button constant to the host activity.
 */
package com.prinera.safeguest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class StartGPSDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.title_gpsdialog));
        builder.setMessage(getString(R.string.message_gpsdialog));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Settings open first, then the host is told. The cast requires the host activity
                // to implement StartGPSDialogListener, or it throws ClassCastException. which is
                // BUTTON_POSITIVE here and BUTTON_NEGATIVE below.
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                ((StartGPSDialogListener) getActivity()).onFinishStartGPSDialogListener(which);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((StartGPSDialogListener) getActivity()).onFinishStartGPSDialogListener(which);
            }
        });
        return builder.create();
    }
}
