package com.talnevex.yocard.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Y-axis flip whose depth swells and shrinks during the turn. It forwards start and end to a
 * RotationListener and exposes the current angle.
 */
public class FlipRotate3dAnimation extends Animation {

    /**
     * Creates a new 3D rotation on the Y axis. The rotation is defined by its
     * start angle and its end angle. Both angles are in degrees. The rotation
     * is performed around the given center point.
     * 
     * @param fromDegrees
     *            the start angle of the 3D rotation
     * @param toDegrees
     *            the end angle of the 3D rotation
     * @param centerX
     *            the X center of the 3D rotation
     * @param centerY
     *            the Y center of the 3D rotation
     * @param depthZ
     *            the maximum Z translation reached during the rotation
     */
    public FlipRotate3dAnimation(float fromDegrees, float toDegrees,
            float centerX, float centerY, float depthZ, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;
        degrees = 0;
        // The internal listener forwards events to mListener without a null check, so
        // setRotationListener must be called before the animation starts. Calling
        // setAnimationListener would replace this forwarding.
        super.setAnimationListener(mSuperListeter);
        
    }

    Animation.AnimationListener mSuperListeter = new Animation.AnimationListener() {

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            mListener.onRotationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mListener.onRotationEnd(animation);
        }
    };

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    public static interface RotationListener {

        public void onRotationStart(Animation animation);

        public void onRotate(Animation animation);

        public void onRotationEnd(Animation animation);

    }

    private RotationListener mListener;

    public void setRotationListener(RotationListener mListener) {
        this.mListener = mListener;
    }

    private float mFromDegrees;
    private float mToDegrees;
    private float degrees;
    private float fromZ;

    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private boolean mReverse;
    private Camera mCamera;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = mFromDegrees;
        // Linear between the two angles, e.g. 0 to 180 at interpolatedTime 0.5 gives 90.
        float degrees = fromDegrees
                + ((mToDegrees - fromDegrees) * interpolatedTime);
        // Keeps the latest angle for getDegrees().
        this.degrees = degrees;
        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // depth rises to mDepthZ and falls back to zero within every 180 degrees
        float fn = getNormalDegrees(degrees);
        // Example with mDepthZ 100: fn 45 gives 50, fn 90 gives 100, fn 135 gives 50, fn 180 gives
        // 0.
        if(fn>=0&&fn<=90){
            camera.translate(0.0f, 0.0f, mDepthZ * (fn/90f));
        }else if(fn>90&&fn<=180){
            camera.translate(0.0f, 0.0f, mDepthZ * (1f - ((fn-90f)/90f)));
        }else if(fn>180&&fn<=270){
            camera.translate(0.0f, 0.0f, mDepthZ * ((fn - 180f)/90f));
        }else if(fn>270&&fn<=360){
            camera.translate(0.0f, 0.0f, mDepthZ * (1f - ((fn-270f)/90f)));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // The rotation is applied around (centerX, centerY) rather than the view's top-left
        // corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
    
    private float getNormalDegrees(float iDegrees) {
       // Folds any angle into 0..360 for the depth curve, e.g. -450 gives 90. Exactly 360 is kept
       // as 360.
       float modalAngle = Math.abs(iDegrees);
       if (modalAngle > 360) {
          modalAngle = modalAngle % 360;
       }
       return modalAngle;
    }
    
    /**
     * Only changes the angles used by later frames; it does not restart the animation.
     */
    public void applyRotation(float from, float to) {
        mFromDegrees = from;
        mToDegrees = to;
    }
    
    public float getDegrees() {
        return degrees;
    }
}
