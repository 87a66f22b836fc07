/*
 * Shows a list of MyIBeacon readings in a dialog with no title bar that fills the screen width,
 * plus a close button that dismisses it. The constructor inflates the layout, finds the title,
 * content container and list views, and binds the beacon list through BleListAdapter. setTitle and
 * setMessage then write into those views, so they depend on the lookups done in the constructor.
 */
package com.talnevex.yocard.development.ble;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.indoor.MyIBeacon;

import java.util.List;

public class BleIndoorMapInfoDialog extends Dialog {
    private final Context mContext;
    private TextView mTitleLayout;
    private ViewGroup mContainerLayout;
    private LinearLayout mButtonsLayout;
    private Button mPositiveButton, mNegativeButton;
    private TextView mMessageTextView;
    private ListView listView;
    private Button mButton;

    public BleIndoorMapInfoDialog(Context context, List<MyIBeacon> beacons) {
        super(context);
        // Window features must be requested before content is set, so this call has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
        setContentView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ble_indoor_map_info_dialog, null, true));
        // Width matches the parent while height wraps the content, so the dialog spans the screen
        // but grows only as tall as its list and buttons.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        mTitleLayout = (TextView) findViewById(R.id.dialog_title);
        mContainerLayout = (ViewGroup) findViewById(R.id.dialog_content);
        listView = (ListView) findViewById(R.id.dialog_list_view);
        BleListAdapter bleListAdapter = new BleListAdapter(context, beacons);
        listView.setAdapter(bleListAdapter);

        mButton = (Button) findViewById(R.id.dialog_close);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });


    }

    public void setMessage(int textId) {
        setMessage(mContext.getString(textId));
    }

    /**
     * The message view is created on the first call and appended to the content container. Later
     * calls only replace its text, so repeated calls never add more views.
     */
    public void setMessage(CharSequence text) {
        if (mMessageTextView == null) {
            mMessageTextView = new TextView(mContext);
            mMessageTextView.setTextAppearance(getContext(), R.style.TextAppearance);
            mContainerLayout.addView(mMessageTextView);
        }
        mMessageTextView.setText(text);
    }

    @Override
    public void setTitle(int textId) {
        mTitleLayout.setText(textId);
    }

    @Override
    public void setTitle(CharSequence text) {
        mTitleLayout.setText(text);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
}
