package com.talnevex.yocard.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.talnevex.yocard.R;

/**
 * Shows one message with an OK button that closes the dialog.
 */
public class InformationDialog extends OneButtonDialog {

    public InformationDialog(Context context, int messageRes) {
        super(context);
        setMessage(messageRes);
        setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
