package com.talnevex.yocard.ui.drawable;

import android.graphics.Bitmap;

/**
 * Card image: the default preview (start) that cross-fades to the card's own image (end) once
 * it is loaded. The end image can be replaced or cleared (then the default shows again).
 */
public class CardDrawable extends CrossFadeDrawable {

    private boolean mStartEnabled = true;

    public CardDrawable(Bitmap start, Bitmap end) {
        super(start, end);
    }

    /**
     * False: the default image is not painted under a fully shown card image (it still shows
     * while there is none and during the fade).
     */
    public void setStartEnabled(boolean enabled) {
        mStartEnabled = enabled;
        invalidateSelf();
    }

    @Override
    protected boolean isStartShownUnderEnd() {
        return mStartEnabled;
    }

    /** Sets the image to fade to (shown after startTransition); null shows the default again. */
    public void setEnd(Bitmap end) {
        mEnd = end;
        if (end == null) {
            resetTransition();
        }
    }
}
