/*
 * Dialog that adds one centred, styled button (labelled OK by default) to the base dialog's button
 * panel. setButton swaps its label and click handler.
 */
package com.talnevex.yocard.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.tools.Utils;

public class OneButtonDialog extends BaseDialog {

    private LinearLayout mButtonsLayout;

    private Button mButton;

    public OneButtonDialog(Context context) {
        super(context);
        // The base class's button panel must be a LinearLayout, or this cast throws.
        mButtonsLayout = (LinearLayout) getButtonPanel();
        mButtonsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mButton = new Button(context);
        mButton.setText(R.string.ok);
        mButton.setTextColor(0xffffffff);
        mButton.setShadowLayer(1.2f, 1.2f, 1.2f, Color.parseColor("#333333"));
        mButton.setBackgroundResource(R.drawable.btn_positive_selector);
        // 100 dp is converted to pixels, so the minimum width stays the same across screen
        // densities.
        mButton.setMinWidth(Utils.fromDipToPx(context, 100));
        mButtonsLayout.addView(mButton);
    }

    /**
     * Each call replaces the previous listener. Until this is called, a click on the button does
     * nothing, not even dismiss. A null listener only fails when the button is clicked.
     */
    public void setButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        mButton.setText(text);
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click is reported under the legacy third-button constant, so handlers should
                // compare against that value.
                listener.onClick(OneButtonDialog.this, DialogInterface.BUTTON3);
            }
        });
    }

}
