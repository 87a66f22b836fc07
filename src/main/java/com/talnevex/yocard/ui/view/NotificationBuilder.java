/*
 * Shows a full-width notification popup at the bottom of a window. Tapping the text opens
 * InboxActivity for the system inbox and closes the popup; the close button or a leftward fling
 * also closes it. The popup takes touches but not focus, and touches outside it are not consumed.
 * setText returns this so that it can be chained before show(View).
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.ui.activity.tab.InboxActivity;

public class NotificationBuilder extends PopupWindow implements
        View.OnClickListener, View.OnTouchListener{

    private Context mContext;
    private int posX, posY;
    private View mRootView;
    private TextView mTextView;
    private boolean mFingerDown;
    /**
     * The field initializer runs before the constructor body, so the detector exists before the
     * root view gets this class as its touch listener.
     */
    private GestureDetector gestureDetector = new GestureDetector(new FlingListener());



    public NotificationBuilder(Context context) {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = inflater.inflate(R.layout.popup_notification, null, false);

        // Full width and content height; the popup is anchored at the bottom of the window by
        // show.
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);

        setTouchable(true);
        setFocusable(false);
        setOutsideTouchable(false);

        setContentView(mRootView);

        mRootView.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mRootView.setOnTouchListener(this);
        mRootView.findViewById(R.id.close).setOnClickListener(this);
        mTextView = (TextView) mRootView.findViewById(R.id.text);
        mTextView.setOnClickListener(this);
        setAnimationStyle(R.style.Animations_Notification_Slide);

        // These offsets stay zero in this class, so the popup sits flush at the bottom edge.
        posX = 0;
        posY = 0;
        setBackgroundDrawable(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.close:
                dismiss();
                break;
            case R.id.text:
                Intent intent = new Intent(mContext, InboxActivity.class);
                // The inbox screen gets the system-inbox category code under the "category" extra.
                intent.putExtra("category", BaseMessage.Category.SYSTEM_INBOX.code());
                mContext.startActivity(intent);
                dismiss();
                break;
        }
    }

    public NotificationBuilder setText(CharSequence text)
    {
        mTextView.setText(text);
        return this;
    }

    /**
     * The view is used only to reach its window; where the popup appears is set by the gravity and
     * offsets.
     */
    public void show(View v)
    {
        showAtLocation(v, Gravity.BOTTOM , posX, posY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDown(MotionEvent e) {
            return true;
        }
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Dismisses when the finger moved over 20 px leftward (e.g. x 300 to 250) and horizontal
            // speed exceeds 20 px/s. Every fling is consumed.
            if(e1.getX()-e2.getX() >20 && Math.abs(velocityX)>20) { //Right to Left Fling
                dismiss();
                return true;
            }
            return true;
        }

    }

}
