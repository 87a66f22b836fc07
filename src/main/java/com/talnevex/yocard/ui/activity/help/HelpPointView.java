/*
 * Shows a help marker: an ImageView that carries a bitmap and an animation shared by the hosting
 * HelpActivity, placed over an anchor view inside a RelativeLayout root. On construction it reads
 * those shared resources, works out a circle radius from the anchor's size, and places itself
 * through setAnchor(View). That method turns the anchor's screen bounds into top and left margins
 * relative to the root. The computed x and y are kept in fields and returned by the getX and getY
 * overrides. Clicks go to the HelpActivity, and hide and show switch visibility together with the
 * animation.
 */
package com.talnevex.yocard.ui.activity.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.tools.Utils;

public class HelpPointView extends ImageView {
    private View anchor;
    private int type;

    private int x;
    private int y;
    private int circleRadius;
    private int textDistance;
    private Bitmap mHelpBitmap;
    private String text;
    private Animation mAnimation;
    private Rect mRootRect;
    private Context mContext;

    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_RECT = 1;
    public static final int CIRCLE_RADIUS = 35;

    private boolean textBelow;

    public static HelpPointView addNewAtAnchor(Context context, View anchor, ViewGroup root) {
        HelpPointView helpView = new HelpPointView(context, anchor);
        root.addView(helpView);
        return helpView;
    }

    public HelpPointView(Context context, View anchor, String text) {
        super(context);
        mContext = context;
        // The context must be a HelpActivity, because the bitmap, the animation, the root bounds
        // and the click listener all come from it; any other context fails here with a
        // ClassCastException.
        mHelpBitmap = ((HelpActivity) mContext).getHelpBitmap();
        mAnimation = ((HelpActivity) mContext).getHelpAnimation();
        mRootRect = ((HelpActivity) mContext).getRootRect();
        this.text = text;
        this.anchor = anchor;
        type = TYPE_CIRCLE;

        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();
        // The radius is half the anchor's smaller side, with a floor of CIRCLE_RADIUS dip
        // converted to pixels. For example, a 200×80 px anchor gives 40 px, which is raised to the
        // floor if the floor is larger. An anchor that is not yet laid out reports 0×0 and so gets
        // the floor.
        if (anchorWidth > anchorHeight) circleRadius = anchorHeight / 2;
        else circleRadius = anchorWidth / 2;

        if (circleRadius < Utils.fromDipToPx(context, CIRCLE_RADIUS))
            circleRadius = Utils.fromDipToPx(context, CIRCLE_RADIUS);


        textBelow = true;
        textDistance = 30;

        setImageBitmap(mHelpBitmap);
        setAnimation(mAnimation);
        // Placement reads the anchor's on-screen position, so the anchor should already be laid
        // out when this view is built.
        setAnchor(anchor);
        setOnClickListener((HelpActivity) mContext);
    }

    public HelpPointView(Context context, View anchor) {
        // The text comes from the anchor's content description, or is empty when the anchor has
        // none.
        this(context, anchor, anchor.getContentDescription() == null ? "" : anchor.getContentDescription().toString());
    }

    public HelpPointView(Context context, AttributeSet attrs, View anchor) {
        this(context, anchor, null);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAnchor(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public View getAnchor() {
        return anchor;
    }

    public void setTextDistance(int textDistance) {
        this.textDistance = textDistance;
    }

    public int getTextDistance() {
        return textDistance;
    }

    @SuppressWarnings("unused")
    public void setRelativePosition(float rX, float rY) {
        // Centres the bitmap on the anchor's centre by taking half the bitmap's size off the
        // centre point. Adding the root's top to the y correction turns screen y into a position
        // within the root.
        int xCorrection = mHelpBitmap.getWidth()/2;
        int yCorrection = mHelpBitmap.getHeight()/2 + mRootRect.top;

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        x = anchorRect.centerX() - xCorrection;
        y = anchorRect.centerY()- yCorrection;

        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        par.setMargins(x, y, 0, 0);
        setLayoutParams(par);
    }

    public void setAnchor(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        int gravity;
        // A help_gravity tag on the anchor, which must hold an Integer of Gravity flags, overrides
        // the default CENTER placement.
        Object helpTag = anchor.getTag(R.id.help_gravity);
        if (helpTag != null) gravity = (Integer) helpTag;
        else gravity = Gravity.CENTER;

        Rect outRect = new Rect();
        // Gravity.apply fits a bitmap-sized box into the anchor bounds. For example, an anchor at
        // (100,300) sized 200×80 with a 40×40 bitmap and CENTER gives outRect left 180 and top
        // 320. With a root top of 50, the y margin becomes 270.
        Gravity.apply(gravity, mHelpBitmap.getWidth(), mHelpBitmap.getHeight(), anchorRect, outRect);

        x = outRect.left;
        y = outRect.top - mRootRect.top;
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        par.setMargins(x, y, 0, 0);
        setLayoutParams(par);
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    public void setCircleRadius(int circleRadius) {
        // The argument is in dip; the stored radius, and so getCircleRadius, is in pixels.
        this.circleRadius = Utils.fromDipToPx(mContext, circleRadius);
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public int getAnchorWidht() {
        return anchor.getWidth();
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.INVISIBLE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Attaches the same shared animation again after hide cleared it.
        setAnimation(mAnimation);
    }

    public String getText() {
        return text;
    }
}
