package com.talnevex.yocard.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.talnevex.yocard.R;

/**
 * Tells the user how many points a scanned tag added to the card.
 */
public class NewPointsAddedDialod extends OneButtonDialog {

    public NewPointsAddedDialod(Context context, Integer points) {
        super(context);
        setTitle(R.string.received_points_title);
        setMessage(context.getString(R.string.scan_tag_points_received_text, String.valueOf(points)));
        setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
