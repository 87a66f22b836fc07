/*
 * A card-face view that clips its children to a rounded rectangle and offers a photo button and an
 * options popup. init inflates the content, hides the button panel until setHasOptions is called,
 * and reads the corner radius. onSizeChanged rebuilds the clip path and dispatchDraw applies it.
 * Clicks on the photo button and the two popup items are forwarded to the CreateCardImageListener
 * set with setCardListener; without a listener they do nothing.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;

public class CreateCardImageView extends FrameLayout implements View.OnClickListener {

    private boolean mIsBack = false;
    private MenuPopupHelper mOptionMenu;

    private CreateCardImageListener mListener;

    private ImageView mSideView;
    private ImageView mImageView;

    public CreateCardImageView(Context context) {
        this(context, null);
    }

    public CreateCardImageView(Context context, AttributeSet attr) {
        super(context, attr);

        // In the layout editor init is skipped, so the radius stays 0 and the clip is a plain
        // rectangle.
        if (!isInEditMode()) {
            init(context);
        }
    }

    @SuppressLint("NewApi")
    private void init(Context context) {

        final View rootView = LayoutInflater.from(context).inflate(R.layout.item_new_card_image,
                this, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software rendering keeps the clipPath in dispatchDraw in effect on
            // hardware-accelerated devices, where older platform levels do not support clipping to
            // a path.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setBackgroundResource(R.drawable.bg_template_shadow);

        mSideView = (ImageView) findViewById(R.id.card_side);

        mImageView = (ImageView) findViewById(R.id.image);

        mCornerRadius = context.getResources().getDimensionPixelSize(R.dimen.card_fav_corner_radius);

        // The buttons start hidden; setHasOptions is the only way to show them.
        rootView.findViewById(R.id.card_buttons_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.make_photo).setOnClickListener(this);
        rootView.findViewById(R.id.options).setOnClickListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt at every size change, inset by the padding and rounded with
        // mCornerRadius; for a 300x200 view with 10px padding the rectangle runs from (10,10) to
        // (290,190).
        mPath.reset();
        mPath.addRoundRect(new RectF(getPaddingLeft(),
                getPaddingTop(),
                w - getPaddingRight(),
                h - getPaddingBottom()), mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

    /* fields for outline */
    private final Path mPath = new Path();
    private int mCornerRadius;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping before super.dispatchDraw cuts every child at the rounded corners.
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
    }

    public void setHasOptions() {
        findViewById(R.id.card_buttons_panel).setVisibility(View.VISIBLE);
    }

    public void setIsBack(boolean isBack) {
        mIsBack = isBack;
        // Sets the side icon and also resets the image to the demo picture, replacing any bitmap
        // set earlier.
        mSideView.setImageResource(isBack ? R.drawable.ic_back_side : R.drawable.ic_front_side);
        mImageView.setImageResource(R.drawable.card_demo_front);
    }

    public void setImage(final Bitmap source) {
        mImageView.setImageBitmap(source);
    }

    // ////////////////////
    // Event handling //
    // ///////////////////

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.make_photo:
                if (mListener != null) {
                    mListener.onMakePhoto();
                }
                break;
            case R.id.options:
                // The popup is built on the first tap and reused after that.
                if (mOptionMenu == null) {
                    final MenuBuilder menu = new MenuBuilder(getContext());
                    menu.add(0, R.id.pick_from_gallary, 0, R.string.pick_image_from_gallary)
                            .setOnMenuItemClickListener(mMenuItemClickListener);
                    menu.add(0, R.id.clear_to_default, 0, R.string.clear_image_to_default)
                            .setOnMenuItemClickListener(mMenuItemClickListener);
                    mOptionMenu = new MenuPopupHelper(getContext(), menu, v);
                }
                mOptionMenu.show();
                break;
        }
    }

    MenuItem.OnMenuItemClickListener mMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.pick_from_gallary:
                    if (mListener != null) {
                        mListener.onPickFromGalary();
                    }
                    break;
                case R.id.clear_to_default:
                    if (mListener != null) {
                        mListener.onClear();
                    }
                    break;
                default:
                    break;
            }

            // Returns true for every item, including unknown ids, so the click always counts as
            // handled.
            return true;
        }
    };

    public void setCardListener(CreateCardImageListener cardActionListener) {
        mListener = cardActionListener;
    }

    public interface CreateCardImageListener {
        /** fire when user press make photo button. */
        void onMakePhoto();
        
        /** clear image panel from photo. */
        void onClear();

        /** fire when user have press "pick foto from galary" */
        void onPickFromGalary();
    }
}
