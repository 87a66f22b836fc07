package com.talnevex.yocard.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.talnevex.yocard.R;

/**
 * Tells the user that no location is available, with a button to the location settings.
 */
public class NoGPSDialog extends DialogFragment {

    private static final String EXTRA_MESSAGE = "extra_message";

    /**
     * Callers show it from location timeouts, possibly after the host saved its state, so the
     * transaction is committed allowing state loss.
     */
    public static void show(FragmentManager fm, int messageRes) {
        NoGPSDialog dialog = new NoGPSDialog();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MESSAGE, messageRes);
        dialog.setArguments(args);
        fm.beginTransaction().add(dialog, "NoGPSDialog").commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(EXTRA_MESSAGE))
                .setPositiveButton(R.string.menu_main_settings_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
