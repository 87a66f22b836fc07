/*
 * Builds a titleless dialog around the dialog_base layout, stretched to full width. Its title,
 * message and extra content go into views of that layout, not into the window's own title. The
 * constructor inflates the layout and caches the title and content views, and the setters then
 * fill them. setMessage and setDialogContentView both append to the same content container, so the
 * order they are called in sets what shows first.
 */
package com.talnevex.yocard.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;

public class BaseDialog extends Dialog {

    private final Context mContext;

    private ViewGroup mContainerLayout;

    private TextView mTitleLayout;

    private Button mPositiveButton;
    private Button mNegativeButton;

    private LinearLayout mButtonsLayout;

    private TextView mMessageTextView;

    public BaseDialog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView below, or Android rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = context;

		/* Prepare the layout which is default for this dialog */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View baseView = inflater.inflate(R.layout.dialog_base, null, true);
        setContentView(baseView);
        // This runs after setContentView so the window spans the screen width and its height
        // follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		/* Getting the links to views */
        mTitleLayout = (TextView) findViewById(R.id.dialog_title);
        mContainerLayout = (ViewGroup) findViewById(R.id.dialog_content);
    }

    public void setMessage(int resid) {
        setMessage(mContext.getString(resid));
    }

    public void setMessage(CharSequence message) {
        // The message view is created only on the first call and added to the container once;
        // later calls only replace its text.
        if (mMessageTextView == null) {
            mMessageTextView = new TextView(mContext);
            mMessageTextView.setTextAppearance(getContext(), R.style.TextAppearance);
            mContainerLayout.addView(mMessageTextView);
        }

        mMessageTextView.setText(message);
    }

    public void setTitle(int resid) {
        mTitleLayout.setText(resid);
    }

    public void setTitle(CharSequence text) {
        mTitleLayout.setText(text);
    }

    public void setContentView(int resid) {
        super.setContentView(resid);
    }

    public void setDialogContentView(View view) {
        mContainerLayout.addView(view);
    }

    public ViewGroup getButtonPanel() {
        ViewGroup container = (ViewGroup) findViewById(R.id.dialog_button_panel);
        return container;
    }

}
