/*
 * Shows the front and back images of a card as two overlapping containers, offset diagonally by a
 * small shift. Tapping either card swaps them in two phases. animateCard() slides the containers
 * apart by half the screen width, then moves each card into the other container, and
 * animateCardBack() slides them back to their offset resting positions. setImage() places a bitmap
 * on one side and can slide that container in. When DeviceHelper.isNewApi() is false, padding on
 * the front container is changed before and after the swap animations.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.activity.addcard.CreateCardImageView;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DeviceHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class CardSwitchView extends FrameLayout {

    private CreateCardImageView mFrontCard;
    private CreateCardImageView mBackCard;
    private View mProgressView;
    private FrameLayout mFrontContainer;
    private ViewGroup mBackContainer;
    private int mScreenWidth;
    private float mMoveShift;
    /**
     * Passes true when the front card currently sits in the front container, so animateCard knows
     * which way to swap the children.
     */
    View.OnClickListener mCardClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            animateCard(mFrontContainer.getChildAt(0) == mFrontCard);
        }
    };

    public CardSwitchView(Context context) {
        this(context, null);
    }

    public CardSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor skips init, so none of the card views exist in that mode.
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_card_switch, this, true);
        mProgressView = findViewById(R.id.image_progress);
        mFrontContainer = (FrameLayout) findViewById(R.id.front_container);
        // Both containers start invisible, and setImage makes each side visible once its bitmap is
        // set.
        mFrontContainer.setVisibility(View.INVISIBLE);
        mBackContainer = (ViewGroup) findViewById(R.id.back_container);
        mBackContainer.setVisibility(View.INVISIBLE);
        mFrontCard = new CreateCardImageView(context);
        mFrontCard.setOnClickListener(mCardClickListener);
        mBackCard = new CreateCardImageView(context);
        mBackCard.setIsBack(true);
        mBackCard.setOnClickListener(mCardClickListener);

        mFrontContainer.removeAllViews();
        mFrontContainer.addView(mFrontCard, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

        mBackContainer.removeAllViews();
        mBackContainer.addView(mBackCard, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Screen width sets how far the cards travel during a swap. mMoveShift is 20 dp in pixels
        // and gives the resting offset, for example 40 px at a density of 2.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mMoveShift = Utils.fromDipToPx(context, 20);
    }

    /**
     * Makes both cards unclickable until animateCardBack finishes, so a second tap cannot start an
     * overlapping swap. With a 1080 px screen and a 40 px shift, the front container moves from
     * x=40 to 540 and the back container from -40 to -540, while both return to y=0.
     */
    protected void animateCard(final boolean isFront) {
        prepareForAnimatePreHomecomb();
        mFrontCard.setClickable(false);
        mBackCard.setClickable(false);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(mFrontContainer, "translationX", mMoveShift, mScreenWidth / 2.0f),
                ObjectAnimator.ofFloat(mFrontContainer, "translationY", -mMoveShift, 0),
                ObjectAnimator.ofFloat(mBackContainer, "translationX", -mMoveShift, -mScreenWidth / 2.0f),
                ObjectAnimator.ofFloat(mBackContainer, "translationY", mMoveShift, 0)
                );
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after both containers are off to the sides are the cards moved between
                // them. Each container then holds exactly one card.
                mFrontContainer.removeAllViews();
                mBackContainer.removeAllViews();
                if (isFront) {
                    mFrontContainer.addView(mBackCard);
                    mBackContainer.addView(mFrontCard);
                } else {
                    mFrontContainer.addView(mFrontCard);
                    mBackContainer.addView(mBackCard);
                }
                animateCardBack();
            }
        });
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(500);
        set.start();
    }

    /**
     * Reverses the first phase from the opposite sides. The front container comes from -540 to 40
     * and the back container from 540 to -40, so the new front card arrives from where the back
     * container had gone. Clicks are re-enabled only when this phase ends.
     */
    protected void animateCardBack() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(mFrontContainer, "translationX", -mScreenWidth / 2.0f, mMoveShift),
                ObjectAnimator.ofFloat(mFrontContainer, "translationY", 0, -mMoveShift),
                ObjectAnimator.ofFloat(mBackContainer, "translationX", mScreenWidth / 2.0f, -mMoveShift),
                ObjectAnimator.ofFloat(mBackContainer, "translationY", 0, mMoveShift)
                );

        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mFrontCard.setClickable(true);
                mBackCard.setClickable(true);
                afterAnimatePreHomecomb();
            }
        });
        set.setInterpolator(new DecelerateInterpolator());
        set.start();
    }

    public void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

	/**
	 * Before layout the image width is 0, so the card_favorite_width dimension is returned
	 * instead.
	 */
	public int getMeasureCardWidth(){
		int width = mFrontCard.findViewById(R.id.image).getWidth();
		if( width == 0 ){
			width = getResources().getDimensionPixelSize(R.dimen.card_favorite_width);
		}
		return width;
	}

    public void setImage(Bitmap image, boolean isFront) {
        setImage(image, isFront, true);
    }

    /**
     * Without animation the bitmap is set and the container shown at its current translation. With
     * animation the front container slides from its own width to the resting x offset over 1000 ms
     * and drops to -shift in y. The back container slides from the negative of the front
     * container's width instead.
     */
    public void setImage(Bitmap image, final boolean isFront, boolean animate) {
        if (isFront) {
            mFrontCard.setImage(image);
            mFrontContainer.setVisibility(View.VISIBLE);
            if (animate) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(mFrontContainer, "translationX", mFrontContainer
                                .getWidth(), mMoveShift),
                        ObjectAnimator.ofFloat(mFrontContainer, "translationY", 0, -mMoveShift)
                        );
                set.setInterpolator(new DecelerateInterpolator());
                set.setDuration(1000);
                set.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        afterAnimatePreHomecomb();
                    }
                });
                set.start();
            }
        } else {
            mBackCard.setImage(image);
            mBackContainer.setVisibility(View.VISIBLE);
            if (animate) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(mBackContainer, "translationX", -mFrontContainer
                                .getWidth(), -mMoveShift),
                        ObjectAnimator.ofFloat(mBackContainer, "translationY", 0, mMoveShift)
                        );
                set.setInterpolator(new DecelerateInterpolator());
                set.setDuration(1000);
                set.start();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void prepareForAnimatePreHomecomb() {
        if (!DeviceHelper.isNewApi()) {
            int moveShift = (int) mMoveShift;
            mFrontContainer.setPadding(moveShift, moveShift, moveShift, moveShift);
        }
    }

    @SuppressWarnings("deprecation")
    private void afterAnimatePreHomecomb() {
        if (!DeviceHelper.isNewApi()) {
            mFrontContainer.clearAnimation();
            int moveShift = (int) (mMoveShift * 2);
            mFrontContainer.setPadding(moveShift, 0, 0, moveShift);
        }
    }

    /**
     * The local variable shadows the field. It selects the front or back card, marks it as having
     * options and attaches the listener to it.
     */
    public void setCardActionListener(CreateCardImageView.CreateCardImageListener cardActionListener, boolean isFront) {
        CreateCardImageView mFrontCard = isFront ? (this.mFrontCard) : mBackCard;
        mFrontCard.setHasOptions();
        mFrontCard.setCardListener(cardActionListener);
    }

    /**
     * Hides the make_photo view inside both cards.
     */
    public void hidePhotoButton() {
        mFrontCard.findViewById(R.id.make_photo).setVisibility(View.GONE);
        mBackCard.findViewById(R.id.make_photo).setVisibility(View.GONE);
    }
}
