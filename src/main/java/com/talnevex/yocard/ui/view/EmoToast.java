package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.App;
import com.talnevex.yocard.R;

/**
 * Toast view that can accept smiley image
 */
public class EmoToast {
    /**
     * Any value other than 1 or 2 gets the default branch: no icon and the normal frame.
     */
    public static final int EMOTION_NONE 	= 0;
    public static final int EMOTION_HAPPY 	= 1;
    public static final int EMOTION_SAD 	= 2;

    /**
     * Make a toast with the sad emotion, using Emo Toast frame.
     *
     * @param context The context to use.  Usually your
     *            {@link android.app.Application} or {@link android.app.Activity}
     *            object.
     * @param text The resource id of the text to show.
     * @param duration How long to display the message. Either {@link Toast#LENGTH_SHORT}
     *            or {@link Toast#LENGTH_LONG}
     *
     */
    public static Toast makeText(Context context, int text, int duration) {
        return makeText(context, context.getText(text), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // Overloads without an emotion always use EMOTION_SAD.
        return makeText(context, EMOTION_SAD, text, duration);
    }

    /**
     * Make a standard toast, with specified smile emotion.
     *
     * @param context The context to use.  Usually your
     *            {@link android.app.Application} or {@link android.app.Activity}
     *            object.
     * @param emoton Specify emoton of smile
     * @param text The resource id of the text to show.
     * @param duration How long to display the message. Either {@link Toast#LENGTH_SHORT}
     *            or {@link Toast#LENGTH_LONG}
     *
     */
    public static Toast makeText(Context context, int emoton, int text, int duration) {
        return makeText(context, emoton, context.getText(text), duration);
    }


    public static Toast makeText(Context context, int emoton, CharSequence text, int duration) {
        // A null context falls back to App.get(). The toast is always built on the application
        // context.
        if (null == context) context = App.get();
        Toast out = Toast.makeText(context.getApplicationContext(), text, duration);
        // Assumes the toast view holds a TextView with id android.R.id.message. Text toasts have
        // no view of their own since API 30, so one is given to them.
        if (out.getView() == null) {
            TextView message = new TextView(context.getApplicationContext());
            message.setId(android.R.id.message);
            message.setText(text);
            out.setView(message);
        }
        final View v = out.getView();
        final TextView toastTextView = (TextView) v.findViewById(android.R.id.message);
        toastTextView.setGravity(Gravity.CENTER_VERTICAL);
        toastTextView.setCompoundDrawablePadding(
                context.getResources().getDimensionPixelSize(R.dimen.toast_icon_padding));
        // Opaque white, so the text stands out on both frames.
        toastTextView.setTextColor(0xFFFFFFFF);

        // Happy and the default use the normal frame. Only sad uses the error frame.
        switch (emoton) {
            case EMOTION_HAPPY:
                toastTextView.setCompoundDrawablesWithIntrinsicBounds
                        (R.drawable.ic_face_happy_white, 0, 0, 0);
                v.setBackgroundResource(R.drawable.toast_frame);
                break;

            case EMOTION_SAD:
                toastTextView.setCompoundDrawablesWithIntrinsicBounds
                        (R.drawable.ic_face_sad_white, 0, 0, 0);
                v.setBackgroundResource(R.drawable.toast_frame_err);
                break;

            default:
                toastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                v.setBackgroundResource(R.drawable.toast_frame);
                break;
        }

        return out;
    }

}
