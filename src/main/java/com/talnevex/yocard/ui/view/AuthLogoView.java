/*
 * Shows or hides the image by the height its parent offers. Heights below a minimum pixel size
 * read from a dimension resource make it INVISIBLE, so it keeps its space; other heights make it
 * VISIBLE. Every measure pass re-runs the check, and postUpdateVisible schedules the same check 10
 * ms later on the view's handler.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talnevex.yocard.R;

public class AuthLogoView extends ImageView{
    private static final int MESSAGE_HIDE_SHOW_LOGO = 0;

    /**
     * Heights strictly below this hide the logo; an equal height keeps it visible.
     */
    private final int mMinLogoHeight;

    private Context mContext;
    private Runnable mRunnable;
    /**
     * Stays 0 until the first measure, so an earlier check hides the logo whenever the minimum is
     * positive.
     */
    private int mHeight;

    public AuthLogoView(Context context){
        this(context, null);
    }

    public AuthLogoView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);

        mMinLogoHeight = context.getResources().getDimensionPixelSize(R.dimen.min_auth_logo_height);
    }

    private void init(Context context){
        mContext = context;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                setVisibleOnResize();
            }
        };
    }

    /**
     * Example: with a 120 px minimum, a 100 px height gives INVISIBLE and 120 px gives VISIBLE.
     * setVisibility runs only when the state actually changes.
     */
    private void setVisibleOnResize(){
        if(mHeight<mMinLogoHeight){
            if(getVisibility()!=INVISIBLE)
                setVisibility(INVISIBLE);
        }else{
            if(getVisibility()!=VISIBLE)
                setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Read from the spec, not the measured result, so this is the size the parent offers,
        // whatever the spec mode.
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // update visibility for the measured height
        setVisibleOnResize();

    }

    public void postUpdateVisible(){
        Handler handler = getHandler();
        // Dropping the pending run first means that repeated calls leave only one check, 10 ms
        // after the last call.
        handler.removeCallbacks(mRunnable);
        handler.postDelayed(mRunnable, 10);
    }
}
