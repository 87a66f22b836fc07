package com.talnevex.yocard.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.talnevex.yocard.R;

/**
 * Asks to confirm deleting a card or a category (titles as in DeleteFragmentDialog). The caller
 * sets the positive button that does the delete; cancel only closes the dialog.
 */
public class DeleteCardDialod extends TwoButtonsDialog {

    public DeleteCardDialod(Context context, String name, boolean isCategory) {
        super(context);
        if (TextUtils.isEmpty(name)) {
            setTitle(context.getString(R.string.delete) + "?");
        } else {
            setTitle(context.getString(isCategory ? R.string.delete_category_title : R.string.delete_card_title, name));
        }
        setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
