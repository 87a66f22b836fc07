/*
 * A container of notification rows that callers add, update and remove by an id they choose. Each
 * MessageView inflates the popup_notification layout, slides in as it is built, passes text taps
 * to an optional caller listener, and, when closable, slides out and then removes itself from this
 * container. init must have run before any MessageView is built, because rows are inflated with
 * this container's inflater; in the layout editor it does not run.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;

public class NotificationView extends LinearLayout {

    private LayoutInflater mInflater;
    private Animation mOpenMessageAnimation;
    private Animation mCloseMessageAnimation;
    private Context mContext;

    public NotificationView(Context context) {
        super(context);

        if (!isInEditMode())
            init(context);
    }

    public NotificationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
            init(context);
    }

    private void init(Context context)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        // One slide-in animation object is shared by every row this container creates.
        mOpenMessageAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        mCloseMessageAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
    }

    /**
     * Adds a closable message with no id, so it cannot later be updated or removed by id.
     */
    public void addMessage(String message, View.OnClickListener clickListener) {
    	addMessage(message, -1, true, clickListener);
    }
    
    public void addMessage(CharSequence message, int userNotifyViewId, boolean closable, View.OnClickListener clickListener)
    {
    	addView(new MessageView(mContext, message, userNotifyViewId, closable, clickListener));
    }

    /**
     * Removes at once without the slide-out animation; an id that matches no view does nothing.
     */
    public void removeMessage(int userNotifyViewId)
    {
        View messageView = findViewById(userNotifyViewId);
        if (messageView != null)
            removeView(messageView);
    }

    /**
     * Whatever view has this id is cast to MessageView, so the id must belong to a row made by
     * addMessage.
     */
    public void updateMessageText(CharSequence message, int userNotifyViewId)
    {
        MessageView messageView = (MessageView)findViewById(userNotifyViewId);
        if (messageView != null)
            messageView.setText(message);
    }

    class MessageView extends LinearLayout implements OnClickListener
    {
        private TextView messageTextView;
        private View mCloseButton;
        private boolean mClosable;
        private View.OnClickListener mOutClickListener;

        public MessageView(Context context, CharSequence message, int userNotifyViewId, boolean closable,
                           View.OnClickListener clickListener) {
            super(context);

            mInflater.inflate(R.layout.popup_notification, this, true);
            // -1 means no id was given, so the row keeps its default id.
            if (userNotifyViewId != -1)
                setId(userNotifyViewId);

            mOutClickListener = clickListener;
            mClosable = closable;
            messageTextView = (TextView)findViewById(R.id.text);
            messageTextView.setText(message);
            messageTextView.setOnClickListener(this);

            mCloseButton = findViewById(R.id.close);
            if (closable)
            {
                mCloseButton.setVisibility(View.VISIBLE);
                mCloseButton.setOnClickListener(this);
            }
            else
                mCloseButton.setVisibility(View.GONE);

            startAnimation(mOpenMessageAnimation);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.close:
                    dismiss();
                    break;
                case R.id.text:
                    if (mOutClickListener != null)
                        mOutClickListener.onClick(view);
                    dismiss();
                    break;
            }
        }

        void setText(CharSequence text) {
            messageTextView.setText(text);
        }

        /**
         * A fresh slide-out animation is loaded on each call. Removal is posted to the container's
         * message queue so that the row is not removed while its own animation callback is still
         * running.
         */
        void dismiss(){
            if (mClosable) {
                final MessageView messageView = this;
                Animation anim = AnimationUtils.loadAnimation(NotificationView.this.mContext, R.anim.slide_out_left);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        NotificationView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationView.this.removeView(messageView);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(anim);
            }
        }
    }
}
