/*
 * Adds a styled positive and negative button to the base dialog's button panel and lets callers
 * set each label and click action. The constructor creates both buttons with a default OK label,
 * icons and no click handler, giving each an equal share of the row. setPositiveButton and
 * setNegativeButton forward taps to a DialogInterface listener with BUTTON_POSITIVE or
 * BUTTON_NEGATIVE. A tap does not dismiss the dialog; the listener has to.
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

public class TwoButtonsDialog extends BaseDialog {
    private LinearLayout mButtonsLayout;
    private Button mPositiveButton;
    private Button mNegativeButton;

    public TwoButtonsDialog(Context context) {
        super(context);

        // The panel must be a LinearLayout, or this cast throws ClassCastException.
        mButtonsLayout = (LinearLayout) getButtonPanel();

        mPositiveButton = newButton(context, true, R.drawable.ic_btn_accept);
        // A width of 0 with weight 1 gives each of the two buttons half of the panel's width.
        mButtonsLayout.addView(mPositiveButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        mNegativeButton = newButton(context, false, R.drawable.ic_btn_delete);
        mButtonsLayout.addView(mNegativeButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Calling again replaces the earlier handler; a null listener throws NullPointerException when
     * the button is tapped, not here.
     */
    public void setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog itself is passed as the DialogInterface, so the listener can dismiss
                // it.
                listener.onClick(TwoButtonsDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }

    public void setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        mPositiveButton.setText(text);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(TwoButtonsDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * The label stays R.string.ok until a setter replaces it; the icon sits at the left with
     * white, shadowed text.
     */
    private Button newButton(Context context, boolean isPositive, int drawableId) {
        Button button = new Button(context);
        button.setText(R.string.ok);
        button.setTextColor(Color.WHITE);
        button.setShadowLayer(1.2f, 1.2f, 1.2f, Color.parseColor("#333333"));
        // Dip values are converted to pixels so the spacing scales with screen density.
        button.setCompoundDrawablePadding(Utils.fromDipToPx(context, 10));
        button.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        button.setBackgroundResource(isPositive ? R.drawable.btn_positive_selector : R.drawable
                .btn_negative_selector);
        button.setMinWidth(Utils.fromDipToPx(context, 100));
        // Left, vertically centred content keeps the icon at the button's left edge.
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        return button;
    }
}
