/*
 * A card preview with an info button. Both clicks go to a listener along with the card id. The
 * image box is sized from Config, and it starts with a CardDrawable built from the default preview
 * bitmap. To load, set the file name and call postUpdateImage. That delays a call to uptadeImage,
 * which resets the drawable. If the view is on screen, a background task then loads the cached
 * preview and fades it in.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.drawable.CardDrawable;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;

public class BaseCardView extends FrameLayout implements View.OnClickListener {
	private View showInfoButton;
	private OnPreviewCardListener mCardListener;
    public ImageView cardImageView;
	private Context context;
    private String imageFilename;
    /**
     * The latest load, kept so that a newer request can cancel it.
     */
    private UpdateImageTask mUpdateImageTask;
    /**
     * Passed back in both listener callbacks. It is 0 until setCardId is called.
     */
    private int cardId;

    public interface OnPreviewCardListener {
		public void onCardClicked(int cardId);
		public void onInfoClicked(View v, int cardId);
	}

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public BaseCardView(Context context) {
		this(context, null);
	}

	public BaseCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.base_card, this, true);
		
		cardImageView = (ImageView) findViewById(R.id.card);
		cardImageView.setOnClickListener(this);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cardImageView.getLayoutParams();
		// Each side is the preview size plus 7 px. For example, a 100x140 preview gives a 107x147
		// box.
		lp.width = Config.get(context).getPrevCardWidth()+7;
		lp.height = Config.get(context).getPrevCardHeight()+7;
		lp.gravity = Gravity.RIGHT;

		showInfoButton = findViewById(R.id.button);
		showInfoButton.setOnClickListener(this);
		showInfoButton.setVisibility(View.VISIBLE);
		
		// This drawable stays on the image for the view's lifetime; uptadeImage, clearImage and
		// the load task all cast or use it as a CardDrawable.
		CardDrawable d = new CardDrawable(Config.get(context).getDefaultPreviewCardDrawable().getBitmap(), null);
		d.setStartEnabled(false);
		cardImageView.setImageDrawable(d);
	}

	public void setOnCardListener(OnPreviewCardListener listener) {
		mCardListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The view id picks the callback. With no listener set, the click is ignored.
		switch (v.getId()) {
			case R.id.card: {
				if (mCardListener != null) {
					mCardListener.onCardClicked(cardId);
				}
				break;
			}
			case R.id.button: {
				if (mCardListener != null) {
					mCardListener.onInfoClicked(v, cardId);
				}
				break;
			}
		}
	}
	
	public void applyAnimation(Animation animation) {
		cardImageView.startAnimation(animation);
	}
	
	public void revertAnimation() {
		cardImageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.card_rotate_revert));
	}

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    /**
     * Static, so a running load holds only the drawable and the context, not the view.
     */
    private static class UpdateImageTask extends AsyncTask<String, Void, FastBitmapDrawable>{
        private CardDrawable mD;
        private Context mContext;

        public UpdateImageTask(Context context, CardDrawable drawable){
            super();
            mD = drawable;
            mContext = context;
        }

        @Override
        protected FastBitmapDrawable doInBackground(String... params) {
            // execute always passes one element, imageFilename, even when it is null. An empty
            // argument list yields null.
            return params.length>0?ImageUtilities.getCachedCardImage(mContext, params[0], ImageUtilities.DrawableType.preview):null;
        }

        @Override
        protected void onPostExecute(FastBitmapDrawable result) {
            // A null result leaves the end image cleared by uptadeImage, so the placeholder stays.
            if(result != null){
                mD.setEnd(result.getBitmap());
                mD.startTransition(300);
            }
        }
    }

    public void postUpdateImage(long delayMillis){
        // Removing the pending run first collapses a burst of calls into one load, run after the
        // last delay.
        removeCallbacks(mUpdateImage);
        postDelayed(mUpdateImage, delayMillis);
    }

    Runnable mUpdateImage = new Runnable() {
        @Override
        public void run() {
            uptadeImage();
        }
    };

    public void uptadeImage()
    {
        CardDrawable d = (CardDrawable)cardImageView.getDrawable();
        // The end image is cleared before the visibility check, so an off-screen view is reset
        // even though no load starts.
        d.setEnd(null);

        //cancel pending task
        if(mUpdateImageTask!=null && mUpdateImageTask.getStatus()!= AsyncTask.Status.FINISHED)
            mUpdateImageTask.cancel(true);

        // get/set new task
        if(isVisible()){
            mUpdateImageTask = new UpdateImageTask(context, d);
            mUpdateImageTask.execute(imageFilename);
        }
    }

    public void clearImage(){
        CardDrawable d = (CardDrawable)cardImageView.getDrawable();
        d.setEnd(null);
    }

    private boolean isVisible(){
        return getLocalVisibleRect(new Rect());
    }
}
