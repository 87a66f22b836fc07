/*
 * Shows one favourite card as a card-sized image and lets it slide up to reveal a row of action
 * buttons. `setCard` binds a card, enables the touch frame and fades the image in. `reSetCard`
 * swaps or clears the card through the hide animation, whose end callback either shows the new
 * card or hides the image. `slideUp` and `slideDown` move the image, resize the touch frame and
 * show or hide the button row. Button clicks go to an OnFavoriteActionListener with the current
 * card id.
 */
package com.talnevex.yocard.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;

/**
 * Favorite card
 *
 */
public class FavoriteCardView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Kept for loading animations and querying the provider after construction.
	 */
	private Context context;
	
	// Animations
	private Animation slideUp;
	private Animation slideDown;
	private Animation showPanel;
	private Animation hidePanel;
	private Animation showStar;
	private Animation hideStar;
	private Animation showCard;
	private Animation hideCard;
	
	// card image view
	private ImageView mImageView;
	
	// star image on card
	private ImageButton imageStar; 
	/**
	 * True while no bitmap is set, whether after construction or after `setDefaultImage`;
	 * `setImage` clears it.
	 */
	public boolean defaultImage;
	
	private FrameLayout touchFrame;
	private LinearLayout buttonPanel;
	private View showOnMap;
	private View shareCard;
	private View cardNews;
	
	private Card card;
	/**
	 * Mirrors `card.id` for click callbacks and is reset to 0 when the card is cleared.
	 */
	private int cardId;
	
	private FavoritesButtonPanel.OnFavoriteActionListener mListener;

	
	public FavoriteCardView(Context context) {
		this(context, null);
	}

	public FavoriteCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.item_favorite, this, true);

		mImageView = (ImageView) findViewById(R.id.fav_card);
		LayoutParams imagePar = (LayoutParams) mImageView.getLayoutParams();
		float scrWidth = getResources().getDisplayMetrics().widthPixels;
		// compute width & height by image aspect ratio
		imagePar.width = (int) (scrWidth*0.9f);
		// Worked example on a 1080 px wide screen: the width is 972 and the height is 972 /
		// 1.5858, truncated to 612.
		imagePar.height = (int) (imagePar.width/1.585772508336421);
		// A negative bottom margin of three quarters of the image height, -459 in the 1080 px
		// example.
		imagePar.bottomMargin = (int) (imagePar.height * -0.75f);
		defaultImage = true;
		
		
		touchFrame = (FrameLayout) findViewById(R.id.touch_frame);
		// Touches are ignored until a card is bound by `setCard`.
		touchFrame.setEnabled(false);		
		
		imageStar = (ImageButton) findViewById(R.id.to_favorites);
		
		buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
		showOnMap 	= findViewById(R.id.show_on_map);
		shareCard 	= findViewById(R.id.share_card);
		cardNews    = findViewById(R.id.inf_btn_news);
		
		showOnMap.setOnClickListener(this);
		shareCard.setOnClickListener(this);
		cardNews.setOnClickListener(this);
		
	    // This must run before any `setCard`, which starts the `showCard` animation created here.
	    initAnimations();

        setTag(R.string.tag_help_key);
        setTag(R.id.help_gravity, 15);
        setContentDescription(context.getString(R.string.help_favorites_pull_up));
	}

	
	/**
	 * Init card animations
	 */
	public void initAnimations(){
        // Animation listener
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        	
            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation == slideUp) {
                } else if (animation == hideCard) {
                	if(card != null){
                	    setCard(card); // show the new card
                	}else{
                	    mImageView.setVisibility(View.INVISIBLE);
                	}
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        };

        // Slide up
		slideUp = AnimationUtils.loadAnimation(context, R.anim.favorite_card_up);
		slideUp.setFillEnabled(true);
		// Fill-after keeps the image at the raised position after `slideUp` finishes.
		slideUp.setFillAfter(true);
		slideUp.setAnimationListener(animationListener);
		
		// Slide down
		slideDown = AnimationUtils.loadAnimation(context, R.anim.favorite_card_down);
		
		// Show buttons
		showPanel = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		showPanel.setDuration(500);
		// Hide buttons
		hidePanel = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		hidePanel.setDuration(500);
		
		// Show star 
		showStar = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
	    showStar.setDuration(300);
	    // Hide star 
	    hideStar = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		hideStar.setDuration(300);
	    	
		// Show card image
		showCard = AnimationUtils.loadAnimation(context, R.anim.show_favorite_card);
		showCard.setAnimationListener(animationListener);
		
		// Hide card image
		hideCard = AnimationUtils.loadAnimation(context, R.anim.hide_favorite_card);
		hideCard.setAnimationListener(animationListener);
		
	}
	
	public void setTouchListener(OnTouchListener listener){
		touchFrame.setOnTouchListener(listener);
	}
	
	public void setListener(FavoritesButtonPanel.OnFavoriteActionListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Set card height
	 */
	public void setHeight(int scrHeight){
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, scrHeight));
	}
	
	public Card getCard(){
		return card;
	}
	public int getCardId(){
		return cardId;
	}	
	
	/**
	 * Set card to view
	 */
	public void setCard(Card card){
		// `card` must not be null, because its id is read at once.
		this.card = card;
		this.cardId = card.id;
		touchFrame.setEnabled(true);
		// show image
		mImageView.setVisibility(View.VISIBLE);
		mImageView.startAnimation(showCard);
		// The shops lookup runs on the calling thread.
		showOnMap.setEnabled(BranchesDbHelper.cardHaveShops(context.getContentResolver(), card.id));
		cardNews.setEnabled(card.haveNews());
	}

	/**
	 * Set image to the card
	 */
	public void setImage(FastBitmapDrawable cache){
		// Wraps the cached bitmap in a fade drawable and starts the fade-in immediately.
		SimpleFadeDrawable drawable = new SimpleFadeDrawable(getResources(), cache.getBitmap());
		mImageView.setImageDrawable(drawable);
		drawable.startFadeIn();
		defaultImage = false;
	}
	public void setDefaultImage(){
		mImageView.setImageDrawable(null);
		defaultImage = true;
	}	
	
	public void reSetCard(Card card){
		// Replacing one card with another stores the new card and plays `hideCard`. Its end
		// callback then calls `setCard` with the stored card. Two null cards change nothing.
		if(this.card != null && card != null){
			this.card = card;
			// hide old card
			mImageView.startAnimation(hideCard);
			
		}else if(this.card==null && card != null){
			setCard(card);
		}else if(this.card != null && card == null){
			// Clearing resets the id to 0 and disables touches before the image animates out.
			this.card = null;
			this.cardId = 0;
			touchFrame.setEnabled(false);
			// hide old card
			mImageView.startAnimation(hideCard);
		}

	}
	
	
	/**
	 * Slide up card
	 */
	public boolean slideUp(){
		// set new height
		LayoutParams par = (LayoutParams) touchFrame.getLayoutParams(); 
		// start animation on image
		mImageView.startAnimation(slideUp);
		// set new height to the frame depending on animation translate
		par.height += (mImageView.getHeight()*0.3);
		// The frame grows by 30% of the image height, e.g. 612 * 0.3 = 183.6, stored as 183.
		// `slideDown` subtracts the same amount, so it only restores the height if the image
		// height is unchanged.
		touchFrame.setLayoutParams(par);

		// show buttons panel
		buttonPanel.startAnimation(showPanel);
		buttonPanel.setVisibility(View.VISIBLE);
		
		// Reload the card to update the buttons state
        new UpdateCardTask(getContext().getContentResolver()).execute(card.getId());
		
		// `slideUp` always returns true and `slideDown` always returns false.
		return true;
	}
	
	/**
	 * Slide down card
	 */
	public boolean slideDown(){
		// set new height
		LayoutParams par = (LayoutParams) touchFrame.getLayoutParams(); 
		// start animation on image
		mImageView.startAnimation(slideDown);
		// set new height to the frame depending on animation translate
		par.height -= (mImageView.getHeight()*0.3);
		touchFrame.setLayoutParams(par);
		
		buttonPanel.startAnimation(hidePanel);
		buttonPanel.setVisibility(View.GONE);
		
		return false;
	}

	/**
	 * Hide card image
	 */
	public boolean openCard(){
		// Hides the image without animation and always returns true.
		mImageView.setVisibility(View.GONE);
		return true;
	}
	/**
	 * Show card 
	 */
	public void showCard(boolean imageOnly){
		// Despite the parameter name, false makes the image visible at once, while true replays
		// the show animation without changing visibility.
		if(!imageOnly){
			mImageView.setVisibility(View.VISIBLE);
		}else{
			mImageView.startAnimation(showCard);
		}
	}
	
	/**
	 * Handle Buttons clicks
	 */
	@Override
	public void onClick(View v) {
		// Each button forwards the current `cardId`, which is 0 when no card is bound, and does
		// nothing without a listener.
		switch(v.getId()){
		case R.id.share_card:
			if(mListener != null) mListener.onShareCard(cardId);
			break;
		case R.id.show_on_map:
			if(mListener != null) mListener.onShowMap(cardId);
			break;
		case R.id.inf_btn_news:
			if(mListener != null) mListener.onShowNews(cardId);
			break;
		}
	}


    /**
     * Update card
     */
    class UpdateCardTask extends AsyncTask<Integer, Void, Card> {
        private ContentResolver mResolver;
        
        public UpdateCardTask(final ContentResolver resolver) {
            mResolver = resolver;
        }
        @Override
        protected Card doInBackground(Integer... params) {
        	// Loads the card by its first argument; with no argument the result is null and
        	// `onPostExecute` leaves the buttons as they are.
        	return params.length > 0 ? CardsDbHelper.getCard(mResolver, params[0]) : null;
        }

        @Override
        protected void onPostExecute(Card result) {
            if(result != null){
            	showOnMap.setEnabled(BranchesDbHelper.cardHaveShops(mResolver, result.id));
            	cardNews.setEnabled(result.haveNews());
            } 

        }
    }	
	
}
