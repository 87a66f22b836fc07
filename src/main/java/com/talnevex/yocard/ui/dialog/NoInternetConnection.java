/*
 * Plain dialog with a warning title whose body is a single text view holding the no-connection
 * message.
 */
package com.talnevex.yocard.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.talnevex.yocard.R;

public class NoInternetConnection extends Dialog {

    public NoInternetConnection(Context context) {
        super(context);
        setTitle(R.string.internet_warning);
        TextView text = new TextView(context);
        setContentView(text);
        text.setText(R.string.err_no_internet_connection);
    }
}
