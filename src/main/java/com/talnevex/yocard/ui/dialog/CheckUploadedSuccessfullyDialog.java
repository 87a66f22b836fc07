package com.talnevex.yocard.ui.dialog;

import android.app.Activity;

import com.talnevex.yocard.R;

/**
 * Thanks the user once the photo of a check has been uploaded.
 */
public class CheckUploadedSuccessfullyDialog extends InformationDialog {

    public CheckUploadedSuccessfullyDialog(Activity activity) {
        super(activity, R.string.thank_you);
    }
}
