/*
 * Shows one card preview with an info button, an attention badge and a progress bar, and passes
 * taps to a listener along with cardId. The card must be set through setCard or setEmptyCard
 * before the badge, favourite or delete methods run, because they read it without a null check.
 * updateCardImage clears the image when the view is off screen or has no card. Otherwise, while
 * the placeholder state is on, it starts one background load of the card's front image, which
 * fades in when it arrives. The defaultImage flag links loading and clicks: card taps are dropped
 * until a real image is shown.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.drawable.CrossFadeDrawable;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;
import com.talnevex.yocard.ui.sync.OneTask;
import com.talnevex.yocard.ui.tools.ImageUtilities;

public class CardView extends FrameLayout implements View.OnClickListener {

	private static final String TAG = "CardView";

	private static final int CARD_TRANSITION_DURATION = 300;

	private View mCardContainer;
	private ImageView mCardImageView;
	private ImageButton mInfoButton;
	private ProgressBar mProgressBar;
    private ImageButton attention;
    private ImageView cardAcceptedView;

	private BaseCardView.OnPreviewCardListener mCardListener;

	private FastBitmapDrawable mEmptyCardImage;
	private boolean mIsVisibleForUser;
	/**
	 * The single pending image load; a new one is made only when none exists or the last one has
	 * finished or been cancelled, so repeated updates do not stack loads.
	 */
	private UpdateCardImageTask mUpdateImageTask;

	private Card card;
	/**
	 * Reported to the listener on every tap; this class never assigns it.
	 */
	public int cardId;
    private Context context;

	public boolean cardSeted;
    /**
     * True while no loaded bitmap is shown: it starts true, setImage clears it and setDefaulImage
     * sets it again. It gates both new loads and card taps.
     */
    public boolean defaultImage;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
		// Inflated without a root and then added with MATCH_PARENT in both directions, so the
		// layout fills this frame whatever its own root params say.
		View v =  LayoutInflater.from(context).inflate(R.layout.card, null, false);
		addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Lets children draw past this view's bounds, for example while the container runs a
		// rotation animation.
		setClipChildren(false);
		setFocusable(true);
		setFocusableInTouchMode(true);

		mCardContainer = findViewById(R.id.card_container);

		mCardImageView = (ImageView) findViewById(R.id.card);
		mCardImageView.setOnClickListener(this);

		mInfoButton = (ImageButton) findViewById(R.id.button);
		mInfoButton.setOnClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.card_progress_bar);
        defaultImage = true;

        attention = (ImageButton) findViewById(R.id.attention);
        cardAcceptedView = (ImageView) findViewById(R.id.accepted);

	}

    public void setOnCardListener(BaseCardView.OnPreviewCardListener cardListener) {
        this.mCardListener = cardListener;
    }

    public void updateCardImage() {
        mIsVisibleForUser = getLocalVisibleRect(new Rect());
        updateCardDrawable();
    }

    private void updateCardDrawable() {
        if (!isVisible() || card == null) {
            setDefaulImage();
            return;
        }

        if(defaultImage) {
            // Skips starting a load if one is still pending or running, so a visible card that is
            // updated many times triggers one load at a time.
            if (mUpdateImageTask == null || mUpdateImageTask.getStatus() == OneTask.Status.FINISHED || mUpdateImageTask.isCancelled()) {
                mUpdateImageTask = new UpdateCardImageTask(context, this);
                mUpdateImageTask.execute(card.frontFilename);
            }
        }

    }

    /**
     * isShown needs this view and all its ancestors to be visible; getLocalVisibleRect returns
     * false when no part of the view is on screen.
     */
    private boolean isVisible() {
        return isShown() && getLocalVisibleRect(new Rect());
    }

	public Card getCard() {
		return card;
	}
    public int getCardId(){
        return cardId;
    }
	/**
	 * Sets only the card state and its controls; the image is untouched, so updateCardImage must
	 * follow to load the picture.
	 */
	public void setCard(Card card){
        this.card = card;
		updateFavStatus(card.isFavorite);
        mInfoButton.setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        setAttentionVisible(card.isUpdated());
        setAttentionVisible(true);
	}


    /**
     * Wraps the bitmap in a fading drawable and starts the fade; clearing defaultImage enables
     * card taps and blocks further loads.
     */
    public void setImage(Bitmap cardImage) {
        final SimpleFadeDrawable drawable =
                new SimpleFadeDrawable(getResources(), cardImage);
        mCardImageView.setImageDrawable(drawable);
        drawable.startFadeIn();
        defaultImage = false;
    }

	/**
	 * The drawable is shown as given, with no fade started here.
	 */
	public void setImage(CrossFadeDrawable cacheImage) {
        defaultImage = false;
        mCardImageView.setImageDrawable(cacheImage);
	}

    /**
     * Puts the view back into its placeholder state, so the next updateCardImage on a visible card
     * starts a new load.
     */
    public void setDefaulImage() {
        defaultImage = true;
        mCardImageView.setImageDrawable(null);
    }
	/**
	 * The icon follows card.isFavorite: the gold selector when it is a favourite, the info
	 * selector otherwise.
	 */
	public void updateFavStatus(boolean status) {
        if (card.isFavorite)
            mInfoButton.setImageResource(R.drawable.gold_bg_selector);
        else
            mInfoButton.setImageResource(R.drawable.info_bg_selector);
	}

    /**
     * Acts only on user cards. INVISIBLE keeps the badge's space in the layout, and removing its
     * listener makes taps on it do nothing.
     */
    public void hideDelete(){
        if(card.isUserCard()){
            attention.setVisibility(View.INVISIBLE);
            attention.setImageResource(R.drawable.attention);
            attention.setOnClickListener(null);
        }
    }
    /**
     * Server cards show the badge in every case, with the updated or the accepted icon. Other
     * cards show the updated icon only when updated, and otherwise the badge is removed from the
     * layout.
     */
    public void setAttentionVisible(boolean visible){
        if(card.getType() == BaseCard.Type.SERVER){
            attention.setVisibility(VISIBLE);
            attention.setImageResource(card.isUpdated() ? R.drawable.ic_updated : R.drawable.ic_accepted);
        }
        else if(card.isUpdated()) {
            attention.setImageResource(R.drawable.ic_updated);
            attention.setVisibility(VISIBLE);
        }
        else {
            attention.setVisibility(GONE);
        }
    }
    public boolean getAttentionVisible(){
        return attention.getVisibility() == VISIBLE;
    }
	/**
	 * Shows the placeholder drawable and disables the info button, but leaves defaultImage as it
	 * is.
	 */
	public void setEmptyCard(Card card) {
		this.card = card;
		mCardImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.kard));
		mInfoButton.setEnabled(false);
	}

	public void rotateCard(Animation rotateAnimation) {
		// The animation runs on the inner container, not on this frame, and the frame does not
		// clip its children.
		mCardContainer.startAnimation(rotateAnimation);
	}

	public void rotateCardBack(Animation rotateAnimation) {
		mCardContainer.startAnimation(rotateAnimation);
	}
	
	public void hideProgressBar(){
		mProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View button) {
		switch (button.getId()) {
		case R.id.card:
                if (mCardListener != null && !defaultImage) {
                    mCardListener.onCardClicked(cardId);
                }
			break;
		case R.id.button:
			if (mCardListener != null) {
				mCardListener.onInfoClicked(button, cardId);
			}
			break;
		}
	}

	/**
	 * Static, so the task holds the view only through its explicit field; the view stays
	 * referenced until the task is dropped.
	 */
	private static class UpdateCardImageTask extends OneTask<String, Void, FastBitmapDrawable> {
		private CardView mCardView;
		private Context mContext;

		public UpdateCardImageTask(Context context, CardView cardView) {
			mCardView = cardView;
			mContext = context;
		}

		@Override
		protected FastBitmapDrawable doInBackground(String... params) {
            // With no filename it returns null, which onPostExecute ignores, so the view keeps its
            // current state.
            if (params.length > 0) {
                return ImageUtilities.getCachedCardImage(mContext, params[0], ImageUtilities.DrawableType.preview);
            } else {
                return null;
            }
		}

		@Override
		protected void onPostExecute(FastBitmapDrawable fastDrawable) {
			if (fastDrawable != null) {
                // Only the bitmap is taken, and setImage rewraps it in a fading drawable.
                mCardView.setImage(fastDrawable.getBitmap());
			}
		}
	}

}
