/*
 * Shows a message dialog with a single button. The string-only and resource-id overloads both end
 * in the four-argument version, which builds and shows an AlertDialog that only its button can
 * close.
 */
package com.talnevex.yocard.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class DialogUtility {

    public static void messageDialog(Context context, String message, String buttonTittle) {
        // Passes a null title, so the dialog is shown without a title.
        messageDialog(context, null, message, buttonTittle);
    }

    public static void messageDialog(Context context, int titleResId, int messageResId, int buttonTittleResId) {
        String title = context.getString(titleResId);
        String message = context.getString(messageResId);
        String buttonTittle = context.getString(buttonTittleResId);

        messageDialog(context, title, message, buttonTittle);
    }

    public static void messageDialog(Context context, String title, String message, String buttonTittle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // The dialog is not cancelable, so back presses and outside touches do nothing and the
        // negative button's dismiss is the only way to close it.
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(buttonTittle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }
}
