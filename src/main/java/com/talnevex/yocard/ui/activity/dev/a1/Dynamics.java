package com.talnevex.yocard.ui.activity.dev.a1;

/**
 * Motion of a scroll position after release: a subclass moves mPosition and mVelocity (pixels per
 * second) in onUpdate; getDistanceToLimit() tells how far the position is beyond the allowed range
 * (signed towards the range, 0 inside it), so a subclass can pull it back.
 */
public abstract class Dynamics {

    /** Longer steps are cut so a late frame does not make the motion jump. */
    private static final int MAX_TIMESTEP = 50;

    protected float mPosition;
    protected float mVelocity;
    protected float mMinPosition = -Float.MAX_VALUE;
    protected float mMaxPosition = Float.MAX_VALUE;
    private long mLastTime;

    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    /**
     * True when the motion is slower than velocityTolerance and within positionTolerance of the
     * allowed range.
     */
    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        return Math.abs(mVelocity) < velocityTolerance
                && Math.abs(getDistanceToLimit()) < positionTolerance;
    }

    public void update(long now) {
        int dt = (int) Math.min(now - mLastTime, MAX_TIMESTEP);
        onUpdate(dt);
        mLastTime = now;
    }

    protected float getDistanceToLimit() {
        if (mPosition > mMaxPosition) {
            return mMaxPosition - mPosition;
        } else if (mPosition < mMinPosition) {
            return mMinPosition - mPosition;
        }
        return 0;
    }

    /**
     * @param dt elapsed time in milliseconds
     */
    protected abstract void onUpdate(int dt);
}
