/*
 * Base for titleless, transparent-themed dialog fragments whose layout comes from subclasses:
 * onCreateView inflates the id that getViewResId returns, and subclasses override that method.
 */
package com.talnevex.yocard.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnevex.yocard.R;

public class BaseFragmentDialog extends DialogFragment implements
        View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated without a parent, so the layout_ attributes on the root element
        // in the XML are not applied.
        return inflater.inflate(getViewResId(), null, false);
    }

    public int getViewResId() {
        return -1;
    }

    @Override
    public void onClick(View v) {

    }

}
