/*
 * Shows cards in list rows of two. updateCards queries the card provider with the shared
 * CardsFilterBuilder instance, appends an optional placeholder card and splits the result into
 * two-slot arrays, which getCount, getItem and getView read. getView builds or reuses a vertical
 * layout holding a horizontal container of two equally weighted card views, then fills each slot
 * or hides it. toggleInfoRow works on the held CardViewHolder list: it switches the selected card
 * id, collapses the other holders and animates the selected one. It then starts a background task
 * that clears that card's updated flag and rebuilds the rows when it finishes.
 */
package com.talnevex.yocard.ui.activity.all;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.AnimationHelper;
import com.talnevex.yocard.ui.view.BaseCardView;
import com.talnevex.yocard.ui.view.CardViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AllCardsAdapter extends BaseAdapter {
	
	private final static String TAG = AllCardsAdapter.class.getSimpleName();
	
	private Context mCcontext;
	private List<CardViewHolder> listHolders;
	private List<BaseCard> cardsList;
	/**
	 * Each element holds the two cards of one list row; the second slot stays null when the card
	 * count is odd.
	 */
	private ArrayList<BaseCard[]> cardsWrapperList;
	private Animation cardRotateAnimation;
	private FastBitmapDrawable mDefaultCover;
	/**
	 * While non-null, this placeholder is appended after the query result on each rebuild.
	 */
	private BaseCard mLoadingCard;
	/**
	 * Id of the card whose info row is open; it becomes -1 when the open card is toggled again.
	 */
	private int mSelectedCardId;

	public AllCardsAdapter(Context context) {
		this.mCcontext = context;
		cardsList = new ArrayList<BaseCard>();
		cardsWrapperList = new ArrayList<BaseCard[]>();
		mDefaultCover = Config.get(context).getDefaultPreviewCardDrawable();
        cardRotateAnimation = AnimationUtils.loadAnimation(context, R.anim.card_rotate);
        cardRotateAnimation.setFillAfter(true);
        listHolders = new ArrayList<CardViewHolder>();
	}
	
	public int getCount() {
		return cardsWrapperList.size();
	}

	public BaseCard[] getItem(int position) {
		return cardsWrapperList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	

	/**
	 * Rebuilds the rows from scratch and must run on the main thread because it calls
	 * notifyDataSetChanged. Example: four query results plus a placeholder give the rows [c0,c1],
	 * [c2,c3] and [c4,null].
	 */
	public void updateCards() {
		cardsWrapperList.clear();
		cardsList = CardsDbHelper.getSearchAndSortBaseCardList(mCcontext.getContentResolver(), CardsFilterBuilder.getInstance());
		if (mLoadingCard != null) {
			cardsList.add(mLoadingCard);
		}
		int colAttr = 2;
		// Only the inner loop advances i, so each pass takes up to two cards and the outer loop
		// ends once all are placed; an empty result leaves no rows.
		for (int i = 0; i < cardsList.size(); ) {
			BaseCard[] wrapppedList = new BaseCard[colAttr];
			for (int j = 0; j < wrapppedList.length && i < cardsList.size(); j++, i++) {
				wrapppedList[j] = cardsList.get(i);
			}
			cardsWrapperList.add(wrapppedList);
		}
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView - position: "+position);
		// The cast requires the adapter to be built with an AllCardsActivity context;
		// initNewConvertView makes the same cast to register the activity as the card listener.
		AllCardsActivity ctx = (AllCardsActivity) mCcontext;
		if (convertView == null) {
			convertView = initNewConvertView();
		} 
		for (int i = 0; i < 2; i++) {
			// Child 0 of the row is the horizontal container and its child i is slot i, matching
			// the structure built by initNewConvertView.
			BaseCardView cardView = (BaseCardView)((ViewGroup)((ViewGroup)convertView).getChildAt(0)).getChildAt(i);
			BaseCard baseCard = cardsWrapperList.get(position)[i];
			// A null slot is the empty second half of the last row; INVISIBLE rather than GONE
			// keeps the lone card at half width.
			if (baseCard == null) {
				cardView.setVisibility(View.INVISIBLE);
			} else {
				cardView.setVisibility(View.VISIBLE);
				cardView.setCardId(baseCard.id);
				cardView.setImageFilename(baseCard.frontFilename);
			}
		}
		return convertView;
		
	}

	private View initNewConvertView() {
		ViewGroup convertView = new LinearLayout(mCcontext);
		LinearLayout container = new LinearLayout(mCcontext);
		convertView.addView(container);
		((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i<2; i++) {
			BaseCardView cardView = new BaseCardView(mCcontext);
			// Zero width with weight 0.5 splits the row evenly between the two card views.
			container.addView(cardView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
			cardView.setOnCardListener((AllCardsActivity)mCcontext);
		}
		return convertView;
	}
	
	public List<CardViewHolder> getHolders() {
		return listHolders;
	}

	public void toggleInfoRow(int cardId) {
		// Toggling the open card sets -1 and closes it; any other id moves the selection to that
		// card.
		mSelectedCardId = cardId == mSelectedCardId ? -1 : cardId;

		for (CardViewHolder holder : listHolders) {
			// Each holder that is not selected loses its rotation, and a visible info row is
			// hidden immediately without animation.
			if (holder.cardId != mSelectedCardId) {
				if (holder.image.getAnimation() != null) {
					holder.image.clearAnimation();
				}
				if (holder.infoRow != null && holder.infoRow.getVisibility() == View.VISIBLE) {
					if (holder.infoRow.getAnimation() != null) {
						holder.infoRow.clearAnimation();
					}
					holder.infoRow.setVisibility(View.GONE);
				}
			}	
			if (holder.cardId == mSelectedCardId) {
				// The rotation starts only when none is attached, so repeated toggles don't
				// restart it; setFillAfter keeps its final frame.
				if (holder.image.getAnimation() == null) {
					holder.image.startAnimation(cardRotateAnimation);
				}
				if (holder.infoRow.getVisibility() != View.VISIBLE) {
					holder.infoRow.update(holder.cardId);
					AnimationHelper.expandView( holder.infoRow, AnimationUtils.loadInterpolator(mCcontext, android.R.anim.accelerate_interpolator), 300, null);
				}
				if( holder.attention.getVisibility() == View.VISIBLE ){
					holder.attention.setVisibility( View.INVISIBLE );
				}

				// update info row after this
				new SetCardNotUpdatedTask().execute( new Integer[]{cardId} );
			}
		}
	}

	/**
	 * The placeholder has type UNDEFINED and the given id; the rebuild shows it at the end of the
	 * list.
	 */
	public void addLoadingCard(int cardId) {
		mLoadingCard = new BaseCard(BaseCard.Type.UNDEFINED);
		mLoadingCard.id = cardId;
		updateCards();
	}

	/**
	 * The cardId argument is not read; once mLoadingCard is null, the next updateCards no longer
	 * appends the placeholder.
	 */
	public void removeLoadingCard(int cardId) {
		mLoadingCard = null;
		notifyDataSetChanged();
	}

	private class SetCardNotUpdatedTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * For each id, sets the card's updated flag to false through the content resolver, off the
		 * main thread.
		 */
		protected Void doInBackground(Integer... data) {
			for (int cardId : data) {
				CardsDbHelper.setCardUpdated(mCcontext.getContentResolver(), cardId, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateCards();
		}
	}
}
