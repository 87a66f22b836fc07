/*
 * Builds its layout in code: a centered column with the message above a row of two buttons, so no
 * layout resource is involved. show() fills the text, decides whether the button row appears and
 * makes the view visible. Both buttons share one onClick that tells them apart by reference.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;

/**
 * Hidden until show(): then it shows an error message and, when asked, the "try again" and
 * "settings" buttons. "Try again" hides the view before the listener reloads.
 */
public class ConnectionErrorView extends FrameLayout implements View.OnClickListener {

    /**
     * Callbacks for the two buttons. While no listener is set, a retry click only hides the view
     * and a settings click does nothing.
     */
    public interface OnActionListener {
        void onTryAgain();

        void onGoToSetting();
    }

    private OnActionListener mListener;
    private TextView mMessageView;
    /**
     * The button row, held so show() can hide both buttons with one call.
     */
    private View mActions;
    /**
     * Held so onClick can tell it from the settings button, which has no field of its own.
     */
    private Button mTryAgainButton;

    public ConnectionErrorView(Context context) {
        this(context, null);
    }

    public ConnectionErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        content.addView(mMessageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        content.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mActions = actions;

        mTryAgainButton = new Button(context);
        mTryAgainButton.setText(R.string.retry);
        mTryAgainButton.setOnClickListener(this);
        actions.addView(mTryAgainButton);

        // Any click that is not on mTryAgainButton is taken as settings, since this view listens
        // only to these two buttons.
        Button settings = new Button(context);
        settings.setText(R.string.menu_main_settings_label);
        settings.setOnClickListener(this);
        actions.addView(settings);

        // Runs after super has applied the attributes, so it overrides any visibility set in XML;
        // only show() makes the view visible.
        setVisibility(GONE);
    }

    public void setListener(OnActionListener listener) {
        mListener = listener;
    }

    /**
     * @param message     error text; the "no internet connection" text when empty
     * @param showActions whether the "try again" and "settings" buttons are shown
     */
    public void show(String message, boolean showActions) {
        mMessageView.setText(TextUtils.isEmpty(message)
                ? getContext().getString(R.string.err_no_internet_connection) : message);
        mActions.setVisibility(showActions ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mTryAgainButton) {
            // Hidden before the callback, so a listener that fails at once can call show() again
            // and the view stays visible.
            setVisibility(GONE);
            if (mListener != null) {
                mListener.onTryAgain();
            }
        } else if (mListener != null) {
            mListener.onGoToSetting();
        }
    }
}
