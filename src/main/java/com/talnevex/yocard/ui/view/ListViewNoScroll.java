/*
 * List view whose own touch handling can be switched off with setTochable.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ListViewNoScroll extends ListView {
    
    /** Can listview move or not? */
    private boolean mIsTochable = true;
    private boolean mStartDown;

    public ListViewNoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewNoScroll(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
       // With touch disabled the event is reported as unhandled, so the list neither scrolls nor
       // reacts to taps and the event returns to the parent; interception keeps ListView's
       // default.
       return mIsTochable ? super.onTouchEvent(ev): false;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
    
    public void setTochable(boolean isTochable) {
        mIsTochable = isTochable;
    }
    
}
