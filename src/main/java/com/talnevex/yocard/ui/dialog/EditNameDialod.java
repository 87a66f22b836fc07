package com.talnevex.yocard.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.talnevex.yocard.R;

/**
 * Lets the user edit a name in the given field. Save runs the caller's listener (which reads the
 * field and dismisses); cancel only closes the dialog.
 */
public class EditNameDialod extends TwoButtonsDialog {

    public EditNameDialod(Context context, EditText nameField, DialogInterface.OnClickListener saveListener) {
        super(context);
        setTitle(R.string.edit);
        setDialogContentView(nameField);
        setPositiveButton(context.getString(R.string.save), saveListener);
        setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
