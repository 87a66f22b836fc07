/*
 * Shows the user's cards as a two-column table inside a scroll view, keeps that table in step with
 * a filtered, sorted card query made through CardsDbHelper, and flips a card to open a detail row
 * beneath it. searchCards starts a SearchAndSortAsyncTask. Its onPostExecute either refreshes the
 * displayed views in place, when their ids match the query order, or strips the table and re-adds
 * rows through updateCard. The cards list holds every CardView created, and cardsList caches the
 * Card models that findCardOrNew reuses. selectedCard, cardView and infoRow together describe the
 * open detail row. Image refreshes go through a Handler message that scrolling keeps postponing,
 * and other components reach the live activity through the static instance to report added,
 * updated or deleted cards.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.activity.addcard.EditCardActivity;
import com.talnevex.yocard.ui.activity.card.CardActivity;
import com.talnevex.yocard.ui.activity.share.ShareActivity;
import com.talnevex.yocard.ui.drawable.CrossFadeDrawable;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.interf.OnInfoRowActionListener;
import com.talnevex.yocard.ui.sync.OneTask;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.BaseCardView;
import com.talnevex.yocard.ui.view.CardInfoView;
import com.talnevex.yocard.ui.view.CardScrollView;
import com.talnevex.yocard.ui.view.CardView;
import com.talnevex.yocard.ui.view.CardsSearchView;
import com.talnevex.yocard.ui.view.ScrollViewListener;
import com.talnevex.yocard.ui.view.UserStatusView;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CardsActivity extends Activity implements View.OnClickListener, View.OnTouchListener, ScrollViewListener,
		BaseCardView.OnPreviewCardListener, OnInfoRowActionListener, CardsSearchView.OnSearchListener {
	private static final String TAG = CardsActivity.class.getSimpleName();

	/**
	 * Intent extra key read from the result of the edit-card screen in onActivityResult; a missing
	 * extra yields -1.
	 */
	private static final String EXTRA_CARD_ID = "extra_card_id";

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the activity being
	 * destroyed, so destroying an older activity cannot null out a newer one.
	 */
	private static CardsActivity instance;

	/**
	 * Returns null whenever no CardsActivity is alive, so callers must check.
	 */
	public static CardsActivity getInstance() {
		return instance;
	}

	/**
	 * Request codes that onActivityResult uses to tell the QR scanner result apart from the
	 * edit-card result.
	 */
	private static final int QR_CODE_REQUEST = 0;
	private static final int CARD_EDIT_FINISHED = 1;

	private CardsSearchView searchBarView;

	private CardView cardView;

	/**
	 * Last TableRow built by updateCard; while it holds exactly one card, the next card fills its
	 * second slot, so rows fill two at a time.
	 */
	private TableRow row;
	/**
	 * Created lazily by addAndInitInfoRow and inserted into the table directly after the selected
	 * card's row.
	 */
	private CardInfoView infoRow;
	private List<CardView> cardsToDelete;
	private TableLayout table;
	private User user;
	/**
	 * While true, info toggling and opening a card by click are ignored; the back key turns it off
	 * through closeEditCards.
	 */
	private boolean editModeEnabled;
	private CardsFilterBuilder mCardsFilter;

	/**
	 * Milliseconds of scroll inactivity before card images are refreshed.
	 */
	private static final int DELAY_SHOW_CARD_IMAGES = 200;

	private static final int MESSAGE_UPDATE_CARD_IMAGES = 1;

	/**
	 * Milliseconds for the cross-fade from the default preview to the loaded card image.
	 */
	private static final int CARD_TRANSITION_DURATION = 300;

	private SearchAndSortAsyncTask mSearchAndSortAsyncTask;

	private CardScrollView cardScroll;
	public static Card card;
	public static Drawable barcode;

	/**
	 * Card models found by id in findCardOrNew, which adds any model it loads; onResume compares
	 * their ids with the current query.
	 */
	private List<Card> cardsList;
	/**
	 * Every CardView created by addCard or addCardView, attached to the table or not;
	 * removeCardView is what drops an entry.
	 */
	private List<CardView> cards = new ArrayList<CardView>();

	/**
	 * Both rotations keep their end state (fillAfter), so a flipped card stays flipped until the
	 * revert animation runs.
	 */
	private Animation mRotateAnimation, mRotateRevertAnimation;
	private int mCardWidth, mCardHeight;
	private ShowCardImageTask mShowCardsTask;
	private HideCardImageTask mHideCardsTask;
	private Card selectedCard;
	private UserStatusView userStatusView;
	private boolean onStart;
	/**
	 * Set by setScrollToNew and consumed by the next updateCard call, which scrolls to the bottom
	 * once and then clears it.
	 */
	private boolean mScrollToNew;

	/**
	 * Routes the search key to the in-screen search bar; returning true tells the framework the
	 * request was handled.
	 */
	@Override
	public boolean onSearchRequested() {
		searchBarView.focus();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cards);
		instance = this;

		Utils.checkNativeHeap("CardsActivity.onCreate.start");

		table = (TableLayout) findViewById(R.id.cards_table);
		cardScroll = (CardScrollView) findViewById(R.id.scroll_view);

		// The touch listener only records whether the finger is up; the scroll listener schedules
		// the delayed image refresh.
		cardScroll.setOnTouchListener(this);
		cardScroll.setScrollViewListener(this);

		mRotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.card_rotate);
		mRotateAnimation.setFillAfter(true);
		mRotateRevertAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.card_rotate_revert);
		mRotateRevertAnimation.setFillAfter(true);

		cardsToDelete = new ArrayList<CardView>();
		cardsList = new ArrayList<Card>();
		searchBarView = (CardsSearchView) findViewById(R.id.cards_search_view);
		searchBarView.setSearchListener(this);
		user = User.get();
		mCardsFilter = CardsFilterBuilder.getInstance();
		searchCards();

		// Each cell is half the screen wide with a 1.4 width-to-height ratio; a 720-pixel-wide
		// display gives 360 × 257 (360 / 1.4 = 257.14, truncated).
		mCardWidth = this.getResources().getDisplayMetrics().widthPixels / 2;
		mCardHeight = (int) ((float) mCardWidth / 1.4f);

		Utils.checkNativeHeap("CardsActivity.onCreate.end");
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
		searchBarView.hideSoftInput();
	}

	/**
	 * Collects the ids of the cached models and re-runs the search only when the helper reports
	 * that the query result differs from them; an image refresh is posted either way.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		List<Integer> cardDbIds = new ArrayList<Integer>();
		for (Card card : cardsList) {
			cardDbIds.add(card.getId());
		}
		if (CardsDbHelper.isSearchAndSortCardsChanged(getContentResolver(), mCardsFilter, cardDbIds)) {
			searchCards();
		}

		postUpdateCardImages();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.LogMessage(TAG, "onConfigurationChanged");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Adds up the heights of every TableRow child from the selected card's row to the end of the
	 * table. When that total is smaller than the viewport, the bottom padding view is stretched by
	 * the gap so the row can still scroll to the top: an 800-pixel viewport with 500 pixels of
	 * rows gives 300 pixels of padding.
	 */
	private void scrollCardToTop() {

		CardScrollView scroll = (CardScrollView) findViewById(R.id.scroll_view);
		TableRow curRow = (TableRow) cardView.getParent();

		int bottomPadding = 0;

		for (int i = 0; i < table.getChildCount(); i++) {
			if (i >= table.indexOfChild(curRow)) {
				if (table.getChildAt(i) instanceof TableRow) {
					bottomPadding += table.getChildAt(i).getHeight();
				}
			}
		}
		int scrollHeight = scroll.getHeight();
		if (scrollHeight > bottomPadding) {
			findViewById(R.id.scroll_bottom_padding).getLayoutParams().height = scrollHeight - bottomPadding;
		}
	}

	/**
	 * Shrinks the view's layout height linearly from initialHeight to zero over 500 ms, relaying
	 * it out on each frame; with initialHeight 400 and interpolatedTime 0.5 the height is 200.
	 * willChangeBounds returning true tells the framework the animation changes layout bounds.
	 */
	public void rollUp(final View v, final int initialHeight) {
		Animation rollAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				int newHeight = (int) (initialHeight * interpolatedTime);
				v.getLayoutParams().height = initialHeight - newHeight;
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		rollAnimation.setDuration(500);
		v.startAnimation(rollAnimation);
	}

	private void togleInfoRow(View v) {
		if (!editModeEnabled) {
			@SuppressWarnings("unused")
			int id = v.getId() / 2;
			CardView oldView = cardView;
			// v is the card's info button; its grandparent is the CardView that owns it.
			cardView = (CardView) v.getParent().getParent();

			int rowIndex;
			boolean firstIsRow = true;
			// Finds the table index of the clicked card's row. A child that isn't a TableRow
			// before it lowers the insert index by one, matching its removal before reinsertion.
			// With children R0, R1, an info child, R2, clicking in R2 gives index 3 and newCurTag
			// 2; after the info child is removed, R2 sits at 2 and the info row is re-added at 3.
			for (rowIndex = 0; rowIndex < table.getChildCount(); rowIndex++) {
				if (table.getChildAt(rowIndex) instanceof TableRow) {
					if ((TableRow) cardView.getParent() == (TableRow) table.getChildAt(rowIndex)) {
						break;
					}
				} else {
					firstIsRow = false;
				}
			}
			int newCurTag = firstIsRow ? rowIndex : rowIndex - 1;

			ContentResolver resolver = getContentResolver();

			// Clicking the already selected card flips it back, removes the info row, clears the
			// selection and rolls the bottom padding to zero. Clicking another card flips the old
			// one back and moves the info row under the new one. With nothing selected, the card
			// simply flips and the row opens. Every opening records a CardDetailesShown statistic.
			if (selectedCard != null) {
				if (selectedCard == cardView.getCard()) {
					oldView.rotateCardBack(AnimationUtils.loadAnimation(this, R.anim.card_rotate_revert));
					infoRow.hide();
					table.removeView(infoRow);
					selectedCard = null;
					View scrollPadding = findViewById(R.id.scroll_bottom_padding);
					int scrollPaddingHeight = scrollPadding.getHeight();
					rollUp(scrollPadding, scrollPaddingHeight);
					return;
				} else {
					int indx = ((TableRow) cardView.getParent()).indexOfChild(cardView);
					String info = null;

					oldView.rotateCardBack(AnimationUtils.loadAnimation(this, R.anim.card_rotate_revert));

					table.removeView(infoRow);
					selectedCard = cardView.getCard();
					info = selectedCard.description;
					BaseStat statistics = new BaseStat(BaseStat.Types.CARD, selectedCard.id,
							BaseStat.Events.CardDetailesShown);
					StatisticDbHelper.addStatistic(resolver, statistics);
					cardView.rotateCard(mRotateAnimation);
					// indx == 1 means the card sits in the right-hand column of its row.
					addAndInitInfoRow(newCurTag, info, indx == 1 ? true : false);
				}
			} else {
				int indx = ((TableRow) cardView.getParent()).indexOfChild(cardView);
				selectedCard = cardView.getCard();
				String info = selectedCard.description;
				StatisticDbHelper.addStatistic(resolver,
						new BaseStat(BaseStat.Types.CARD, selectedCard.id, BaseStat.Events.CardDetailesShown));
				cardView.rotateCard(mRotateAnimation);
				addAndInitInfoRow(newCurTag, info, indx == 1 ? true : false);
			}
		}

	}

	/**
	 * Needs selectedCard to be set, as both callers do beforehand. Clearing the updated flag in
	 * both the database and the model hides the attention badge once the details are seen. The row
	 * goes in right after the table child at index.
	 */
	private void addAndInitInfoRow(int index, String info, boolean showShortInfo) {

		if (infoRow == null) {
			infoRow = new CardInfoView(this);
			infoRow.setInfoRowActionListener(this);
		}

		updateInfoRow();

		if (selectedCard != null && selectedCard.isUpdated()) {
			CardsDbHelper.setCardUpdated(getContentResolver(), selectedCard.getId(), false);
			selectedCard.setUpdated(false);
			cardView.setAttentionVisible(false);
		}
		table.addView(infoRow, index + 1);
		infoRow.show();

		EasyTracker.getTracker().trackEvent("Card", "OpenInfo", selectedCard.name, selectedCard.getCardId());
	}

	public void updateInfoRow() {
		// Does nothing until both the row exists and a card is selected.
		if (infoRow != null && selectedCard != null) {
			infoRow.update(selectedCard.id);
		}
	}

	@SuppressWarnings("unused")
	private void moveCardToTop() {
		// Builds a one-second combined animation on the card's inner wrapper: it rotates from -4
		// to 0 degrees, scales to half size, moves left by the card's left offset and 120 pixels
		// up, and keeps its end state.
		int upMargin = cardView.getTop();

		AnimationSet animationSit = new AnimationSet(true);

		Animation rotationAnim = new RotateAnimation(-4, 0);
		animationSit.addAnimation(rotationAnim);

		Animation scaleAnim = new ScaleAnimation(1, 0.5f, 1, 0.5f);
		animationSit.addAnimation(scaleAnim);

		Animation translateAnim = new TranslateAnimation(0, cardView.getLeft() * -1, 0, -120);

		animationSit.addAnimation(translateAnim);

		animationSit.setDuration(1000);
		animationSit.setFillAfter(true);

		FrameLayout fr = ((FrameLayout) cardView.getChildAt(0));
		View cardWrap = fr.getChildAt(0);
		cardWrap.startAnimation(animationSit);

	}

	/**
	 * Walks the table rows in order and assigns query results to their two slots. Each slot reuses
	 * a view already bound to that id or creates one, detaches it from any old parent, and binds a
	 * refreshed model. Rows left over once the results run out are emptied and removed.
	 */
	private void searchAndRefreshCards() {
		int cardsCount = 0;

		List<BaseCard> mDbCardsList = CardsDbHelper.getSearchAndSortBaseCardList(getContentResolver(), mCardsFilter);

		for (int i = 0; i < table.getChildCount(); i++) {
			View tableRow = table.getChildAt(i);
			if (tableRow instanceof TableRow) {

				if (mDbCardsList.size() > cardsCount) {
					for (int j = 0; j < 2; j++) {
						BaseCard newCard = mDbCardsList.get(cardsCount);
						cardsCount++;
						CardView curentView = (CardView) ((ViewGroup) tableRow).getChildAt(j);
						if (curentView != null) {
							if (curentView.getCardId() != newCard.id) {
								CardView newCV = findCardVievById(newCard.id);
								if (newCV == null) {
									newCV = new CardView(this);
									newCV.cardId = newCard.id;
								}
								ViewParent parrent = newCV.getParent();
								if (parrent != null) {
									((ViewGroup) parrent).removeView(newCV);
								}

								ViewParent curParrent = curentView.getParent();
								if (curParrent != null) {
									((ViewGroup) curParrent).removeView(curentView);
								}
								((TableRow) tableRow).addView(newCV, j);

								Card newFullCard = findCardOrNew(newCard.id);
								newCV.setCard(newFullCard);

							} else {
								Card newFullCard = findCardOrNew(newCard.id);
								curentView.setCard(newFullCard);
							}

						} else {
							CardView newCV = findCardVievById(newCard.id);
							if (newCV == null) {
								newCV = new CardView(this);
								newCV.cardId = newCard.id;
							}
							ViewParent parrent = newCV.getParent();
							if (parrent != null) {
								((ViewGroup) parrent).removeView(newCV);
							}
							((TableRow) tableRow).addView(newCV, j);
							Card newFullCard = findCardOrNew(newCard.id);
							newCV.setCard(newFullCard);
						}
					}
				} else {
					((TableRow) tableRow).removeAllViews();
					table.removeView(tableRow);
				}

			}
		}

		if (mDbCardsList.size() > cardsCount) {
		}

	}

	/**
	 * Stores the sort type in the shared filter and re-runs the query with it.
	 */
	public void setSorting(int sortType) {
		mCardsFilter.setSortType(sortType);
		searchCards();
	}

	/**
	 * Linear scan over every created view; returns the first view with that id, or null.
	 */
	public CardView findCardVievById(int cardId) {
		for (CardView view : cards) {
			if (view.getCardId() == cardId) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Removes from serverList, in place, every value that also occurs in dbList and returns that
	 * same list. [1, 2, 3] against [2, 4] gives [1, 3]. removeAll drops every occurrence, so [2,
	 * 2, 5] against [2] gives [5].
	 */
	public static List<Integer> withoutIntersection(List<Integer> serverList, List<Integer> dbList) {
		List<Integer> temp = new ArrayList<Integer>();
		for (Integer firstItem : serverList) {
			for (Integer secondItem : dbList) {
				if (firstItem.equals(secondItem)) {
					temp.add(firstItem);
				}
			}
		}
		serverList.removeAll(temp);
		return serverList;
	}

	/**
	 * Wires clicks on the card and on its info button to this activity, places the view in the
	 * grid through updateCard and tracks it in cards.
	 */
	public void addCard(Card card) {
		CardView view = new CardView(this);
		view.setCard(card);
		view.setOnClickListener(this);
		View btn = view.findViewById(R.id.button);
		btn.setOnClickListener(this);
		updateCard(view);
		cards.add(view);
	}

	/**
	 * Creates a placeholder view carrying only the id, and only when none exists for that id, so
	 * repeat calls add nothing; setCardToView binds the model later.
	 */
	public void addCardView(int cardId) {
		CardView view = findCardVievById(cardId);
		if (view == null) {
			view = new CardView(this);
			view.cardId = cardId;
			updateCard(view);
			cards.add(view);
		}
	}

	/**
	 * Detaches the view from its row and forgets it; a row left empty stays in the table unless
	 * the caller removes it.
	 */
	public void removeCardView(int cardId) {
		CardView view = findCardVievById(cardId);
		if (view != null) {
			TableRow parent = (TableRow) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
			cards.remove(view);
		}
	}

	public void setCardToView(Card card) {
		CardView view = findCardVievById(card.id);
		setCardToView(card, view);
	}

	/**
	 * The first binding sets the id, model and preview listener; once a model is bound, later
	 * calls only refresh the favorite state. A null view is ignored.
	 */
	public void setCardToView(Card card, CardView view) {
		if (view != null) {
			if (view.getCard() == null) {
				view.cardId = card.getId();
				view.setCard(card);
				view.setOnCardListener(this);
			} else {
				view.updateFavStatus(card.isFavorite);
			}
		}
	}

	/**
	 * A cached model is refreshed from the database in place; otherwise it is loaded and cached.
	 * Because the same object comes back each time, togleInfoRow can compare selectedCard with a
	 * view's card by identity.
	 */
	public Card findCardOrNew(int id) {
		Card result = null;
		for (Card card : cardsList) {
			if (card.id == id) {
				result = card;
				break;
			}
		}
		ContentResolver resolver = getContentResolver();
		if (result != null) {
			CardsDbHelper.updateCardModel(resolver, result);
		} else {
			result = CardsDbHelper.getCard(resolver, id);
			cardsList.add(result);
		}
		return result;
	}

	public void updateCard(CardView view) {
		// A row with one child takes this view as its second cell; otherwise a new row with weight
		// sum 1 is started. Each cell has width 0 and weight 0.5, so it fills exactly half the
		// row.
		if (row != null && row.getChildCount() == 1) {
			row.addView(view, new TableRow.LayoutParams(0, mCardHeight, 0.5f));

		} else {
			row = new TableRow(this);
			row.setWeightSum(1f);
			row.addView(view, new TableRow.LayoutParams(0, mCardHeight, 0.5f));
			table.addView(row);
		}

		if (row != null && mScrollToNew) {
			view.requestFocus();
			// The 100 ms delay lets the new row be laid out before scrolling. The target, table
			// top plus table bottom, lies past the end and is clamped by the scroll view to its
			// lowest position.
			row.postDelayed(new Runnable() {

				@Override
				public void run() {
					cardScroll.smoothScrollTo(0, table.getTop() + table.getBottom());
				}
			}, 100l);
			mScrollToNew = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			deleteCard();
			break;
		case R.id.button:
			togleInfoRow(v);
			break;
		case R.id.add_to_fav:
			break;
		// The share, map and news actions read selectedCard, so they rely on a card being
		// selected.
		case R.id.share_card: {

			Intent shareIntent = new Intent(this, ShareActivity.class);
			shareIntent.putExtra("type", ShareActivity.Type.card);
			shareIntent.putExtra("id", selectedCard.id);
			startActivity(shareIntent);

			break;

		}
		case R.id.show_on_map:
			UIUtils.showOnMap(this, selectedCard.id);
			break;

		case R.id.news:
			UIUtils.showCardNews(this, selectedCard.id);
			break;

		// A click on the CardView itself opens its full card screen unless edit mode is on.
		default:
			if (v instanceof CardView && !editModeEnabled) {
				CardView view = (CardView) v;
				Intent intent = new Intent(this, CardActivity.class);
				intent.putExtra("source", false);
				intent.putExtra("id", view.getCard().id);
				startActivity(intent);

			}

		}
	}

	private void deleteCard() {
		if (selectedCard == null) {
		}
	}

	/**
	 * Flips the selected card's favorite flag in both the database and the model, rebinds the
	 * current view and logs the new state to analytics.
	 */
	private void toFavorites(int id) {
		ContentResolver resolver = getContentResolver();

		if (selectedCard.isFavorite) {
			CardsDbHelper.setFavorite(resolver, id, false);
			selectedCard.isFavorite = false;
		} else {
			CardsDbHelper.setFavorite(resolver, id, true);
			selectedCard.isFavorite = true;
		}
		cardView.setCard(selectedCard);
		EasyTracker.getTracker().trackEvent("Card", selectedCard.isFavorite ? "ToFavorite" : "FromFavorite",
				selectedCard.name, selectedCard.getCardId());
	}

	private boolean mFingerUp = true;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.scroll_view) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP) {
				mFingerUp = true;
			} else {
				mFingerUp = false;
			}
		}

		return false;

	}

	/**
	 * Hides the delete control on user cards and drops them from cardsToDelete, then leaves edit
	 * mode and re-runs the query with an untracked task.
	 */
	private void closeEditCards() {

		for (CardView cardView : cards) {
			if (cardView.getCard() != null && cardView.getCard().isUserCard()) {
				cardView.hideDelete();
				cardsToDelete.remove(cardView);
			}

		}
		editModeEnabled = false;

		new SearchAndSortAsyncTask().execute();

		Toast.makeText(this, "Edit mode closed!!", Toast.LENGTH_SHORT).show();

	}

	public void searchCards() {

		// Cancels an unfinished earlier search before starting the new one, so at most one tracked
		// search is pending.
		if (mSearchAndSortAsyncTask != null && mSearchAndSortAsyncTask.getStatus() != OneTask.Status.FINISHED) {
			mSearchAndSortAsyncTask.cancel(true);
			mSearchAndSortAsyncTask = null;
		}

		mSearchAndSortAsyncTask = new SearchAndSortAsyncTask();

		mSearchAndSortAsyncTask.execute();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the back key in edit mode is consumed; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && editModeEnabled) {
			closeEditCards();
			handled = true;
		}
		return handled;
	}

	/**
	 * A static handler class that receives the activity as the message object, so the class itself
	 * holds no reference to the activity.
	 */
	private final Handler mScrollHandler = new ScrollHandler();

	@Override
	public void onScrollChanged(ScrollView scrollView, int x, int l, int oldx, int oldy) {
		// refresh card images once scrolling has settled
		Handler scroll = mScrollHandler;
		Message message = scroll.obtainMessage(MESSAGE_UPDATE_CARD_IMAGES, CardsActivity.this);
		scroll.removeMessages(MESSAGE_UPDATE_CARD_IMAGES);
		scroll.sendMessageDelayed(message, DELAY_SHOW_CARD_IMAGES);
	}

	private static class ScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_CARD_IMAGES:
				((CardsActivity) msg.obj).updateCardImages();
				break;

			}
		}
	}

	/**
	 * Loads the cached preview of each view that has a model in the background. Back on the UI
	 * thread, it cross-fades each view from the default preview to its image; the two lists are
	 * filled together, so index i pairs a view with its image.
	 */
	private class ShowCardImageTask extends AsyncTask<CardView, Void, Void> {

		private List<CardView> mCradsList;
		private List<FastBitmapDrawable> mImgList;

		@Override
		protected void onPreExecute() {
			mCradsList = new ArrayList<CardView>();
			mImgList = new ArrayList<FastBitmapDrawable>();
		}

		@Override
		protected Void doInBackground(CardView... params) {
			for (int i = 0; i < params.length; i++) {
				if (params[i].getCard() != null) {
					mCradsList.add(params[i]);
					mImgList.add(ImageUtilities.getCachedCardImage(getBaseContext(), params[i].getCard().frontFilename,
							ImageUtilities.DrawableType.preview));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			for (int i = 0; i < mCradsList.size(); i++) {
				CardView cardView = mCradsList.get(i);
				FastBitmapDrawable def = Config.get(getBaseContext()).getDefaultPreviewCardDrawable();
				CrossFadeDrawable d = new CrossFadeDrawable(def.getBitmap(), mImgList.get(i).getBitmap());
				cardView.setImage(d);
				d.startTransition(CARD_TRANSITION_DURATION);
			}
		}

	}

	/**
	 * Evicts each bound card's preview from the image cache in the background, then resets those
	 * views to the default image.
	 */
	private class HideCardImageTask extends AsyncTask<CardView, Void, Void> {

		private List<CardView> mCardsList;

		@Override
		protected void onPreExecute() {
			mCardsList = new ArrayList<CardView>();
		}

		@Override
		protected Void doInBackground(CardView... params) {
			for (int i = 0; i < params.length; i++) {
				if (params[i].getCard() != null) {
					mCardsList.add(params[i]);
					ImageUtilities.removeCacheImage(params[i].getCard().frontFilename,
							ImageUtilities.DrawableType.preview);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			for (CardView cardView : mCardsList) {
				cardView.setDefaulImage();
			}
		}
	}

	private class SearchAndSortAsyncTask extends OneTask<Void, Void, Void> {

		private List<BaseCard> mDbCardsList;

		@Override
		protected Void doInBackground(Void... params) {
			mDbCardsList = CardsDbHelper.getSearchAndSortBaseCardList(getContentResolver(), mCardsFilter);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// change search and sort cards in current view
			LinkedList<CardView> cardsList = new LinkedList<CardView>();

			int tableChildCount = table.getChildCount();
			for (int rowIndex = 0; rowIndex < tableChildCount; rowIndex++) {
				View tableChild = table.getChildAt(rowIndex);
				if (tableChild instanceof TableRow) {
					TableRow tableRow = (TableRow) tableChild;
					for (int i = 0; i < tableRow.getChildCount(); i++) {
						CardView cardView = (CardView) tableRow.getChildAt(i);
						if (cardView != null) {
							cardsList.add(cardView);
						}
					}
				}
			}

			// Compares the query order with the displayed order position by position. Matches are
			// refreshed in place; the first mismatch, or running out of views, forces a full
			// rebuild. Displayed [5, 7, 9] against query [5, 9] rebuilds at the second position,
			// while query [5, 7] matches both and leaves 9 for removal.
			boolean needToRebuild = false;
			for (BaseCard baseCard : mDbCardsList) {
				CardView cardView = cardsList.poll();
				if (cardView != null && cardView.cardId == baseCard.id) {
					Card card = findCardOrNew(baseCard.id);
					setCardToView(card, cardView);
				} else {
					cardsList.clear();
					needToRebuild = true;
					break;
				}
			}

			// Only views shown but missing from the result reach here, since a rebuild empties the
			// queue. Each is removed along with any row it leaves empty, and if it was the
			// selected card the info row is closed as well.
			while (cardsList.size() > 0) {
				CardView cardView = cardsList.poll();
				TableRow tableRow = (TableRow) cardView.getParent();
				removeCardView(cardView.getCardId());
				if (tableRow != null) {
					if (tableRow.getChildCount() == 0) {
						table.removeView(tableRow);
					}
				}

				if (selectedCard != null && selectedCard.getId() == cardView.getCardId()) {
					selectedCard = null;
					if (infoRow != null && (TableLayout) infoRow.getParent() == table) {
						table.removeView(infoRow);
					}
				}
			}

			if (needToRebuild) {

				// Closes any open info row, strips every row and clears the flip animation on each
				// card wrapper so all cards show face up. Errors are logged and the rebuild
				// continues.
				if (infoRow != null && (TableLayout) infoRow.getParent() == table) {
					table.removeView(infoRow);
					selectedCard = null;
				}

				// ------------- add all cards

				try {
					for (int i = table.getChildCount() - 1; i >= 0; i--) {
						((TableRow) table.getChildAt(i)).removeAllViews();
						table.removeViewAt(i);
					}
					for (CardView cardView : cards) {
						((ViewGroup) cardView.getChildAt(0)).getChildAt(0).clearAnimation();
					}

				} catch (Exception e) {
					Utils.logError(TAG, e.getMessage());
				}

				// Re-adds cards in query order: a view already created is placed through
				// updateCard, and an unknown id gets a new view bound to its model. Views in cards
				// that aren't in the result stay in that list but aren't placed. A failure on one
				// card is printed and the loop moves on.
				for (int i = 0; i < mDbCardsList.size(); i++) {
					try {
						int cardId = mDbCardsList.get(i).id;
						boolean findView = false;
						for (CardView cardView : cards) {
							if (cardView.cardId == cardId) {
								findView = true;
								updateCard(cardView);
							}
						}
						if (!findView) {
							addCardView(cardId);
							Card card = findCardOrNew(mDbCardsList.get(i).id);
							setCardToView(card);

						}
					} catch (SQLException e) {

						e.printStackTrace();
					} catch (Exception e) {

						e.printStackTrace();
					}

				}
			}

			mDbCardsList.clear();
			mDbCardsList = null;
			postUpdateCardImages();
		}
	}

	public void updateCardImages() {
		// Snapshots cards so later changes to the list don't affect this pass. The background loop
		// only publishes each view, so every updateCardImage call runs on the UI thread.
		final List<CardView> cardsViewList = new ArrayList<CardView>(cards);
		new AsyncTask<Void, CardView, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				for (CardView cardView : cardsViewList) {

					publishProgress(cardView);

				}

				return null;
			}

			@Override
			protected void onProgressUpdate(CardView... values) {
				for (CardView cardView : values) {
					cardView.updateCardImage();
				}
			}
		}.execute();
	}

	/**
	 * Sends the same refresh message as scrolling, but at once, replacing any delayed one still
	 * pending.
	 */
	public void postUpdateCardImages() {
		Handler scroll = mScrollHandler;
		Message message = scroll.obtainMessage(MESSAGE_UPDATE_CARD_IMAGES, CardsActivity.this);
		scroll.removeMessages(MESSAGE_UPDATE_CARD_IMAGES);
		scroll.sendMessage(message);

	}

	public void hideAllCardImages() {
		updateCardImages();
	}

	/**
	 * The scanner's result comes back under QR_CODE_REQUEST with the code in the "QrCode" extra.
	 */
	public void startQrCodeScanner() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, QR_CODE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case QR_CODE_REQUEST: {
				String qrCode = (String) data.getExtras().getString("QrCode");
				searchBarView.onQrCodeScanned(qrCode);
				break;
			}
			case CARD_EDIT_FINISHED: {
				int cardId = data.getIntExtra(EXTRA_CARD_ID, -1);
				onReceiveUpdatedCard(cardId);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Only restricts the shared filter to these ids; the query is not re-run here.
	 */
	public void setCardsFilter(List<BaseCard> result) {
		mCardsFilter.setFilterIds(result);
	}

	/**
	 * Refreshes the cached model. A deleted card loses its view; otherwise the attention badge is
	 * shown for an updated card, its image is reloaded, and the info row is refreshed if that card
	 * is open.
	 */
	public void onReceiveUpdatedCard(int dbCardId) {
		Card card = findCardOrNew(dbCardId);
		if (card.isDeleted()) {
			removeCardView(dbCardId);
		} else {
			CardView cv = findCardVievById(card.id);
			if (cv != null) {
				if (card.isUpdated()) {
					cv.setAttentionVisible(true);
				}
				cv.defaultImage = true; // reload image
			}
			if (selectedCard != null && selectedCard.getId() == dbCardId && infoRow != null) {
				infoRow.update(dbCardId);
			}
		}
	}

	/**
	 * Card arrival happens in two steps: this call adds an empty placeholder view,
	 * onReceiveNewCardEnd binds the loaded model and image, and onReceiveNewCardError removes the
	 * placeholder.
	 */
	public void onReceiveNewCardStart(int dbCardId) {
		addCardView(dbCardId);
	}

	public void onReceiveNewCardEnd(int dbCardId) {
		Card card = findCardOrNew(dbCardId);
		CardView cv = findCardVievById(dbCardId);
		setCardToView(card, cv);
		if (cv != null) {
			if (card.isUpdated()) {
				cv.setAttentionVisible(true);
			}
			cv.updateCardImage();
		}
	}

	public void onReceiveNewCardError(int dbCardId) {
		removeCardView(dbCardId);
	}

	/**
	 * Loads the current model and rebinds its view so the favorite state shows.
	 */
	public void updateCardFavorites(int dbCardId) {
		Card card = findCardOrNew(dbCardId);
		CardView cv = findCardVievById(card.id);
		if (cv != null) {
			cv.setCard(card);
		}
	}

	@Override
	public void onAddToFavorites(int cardId) {
		toFavorites(cardId);
	}

	@Override
	public void onShowBranches(int cardId) {
		UIUtils.showOnMap(this, cardId);
	}

	@Override
	public void onShareCard(int cardId) {
		ShareActivity.show(this, ShareActivity.Type.card, cardId);
	}

	@Override
	public void onShowNews(int cardId) {
		UIUtils.showCardNews(this, cardId);
	}

	@Override
	public void onBack() {
	}

	@Override
	public void onDeleteCard(int cardId) {
		deleteCard();
	}

	@Override
	public void onInfoClicked(View v, int cardId) {
		togleInfoRow(v);
	}

	@Override
	public void onCardClicked(int cardId) {
		CardActivity.show(this, cardId, false);
	}

	@Override
	public void onSearch() {
		searchCards();
	}

	public void onCardImageLoaded(int cardId) {
		CardView cv = findCardVievById(cardId);
		if (cv != null) {
			cv.updateCardImage();
		}
	}

	/**
	 * Stretches the bottom padding first so the row can reach the top, then scrolls so that row's
	 * top lines up with the top of the viewport. The row's offset inside the table plus the
	 * table's own top gives the scroll target.
	 */
	@Override
	public void onInfoRowShow() {
		scrollCardToTop();
		CardScrollView scroll = (CardScrollView) findViewById(R.id.scroll_view);
		scroll.smoothScrollTo(0, ((TableRow) cardView.getParent()).getTop() + table.getTop());
	}

	/**
	 * Entry point for other components. With no live activity it does nothing. If the deleted
	 * card's details are open, toggling through its info button takes the same-card branch and
	 * closes the row before the view is removed.
	 */
	public static void postDeleteCard(int cardId) {
		if (instance != null) {
			CardView view = instance.findCardVievById(cardId);
			if (view != null) {
				if (instance.selectedCard != null && instance.selectedCard.getId() == cardId) {
					instance.togleInfoRow(view.findViewById(R.id.button));
				}
				instance.removeCardView(cardId);
			}
		}
	}

	@Override
	public void onEditCard(int cardId) {
		EditCardActivity.showForResult(this, cardId, CARD_EDIT_FINISHED);
	}

	/**
	 * Makes the next card placed by updateCard scroll into view.
	 */
	public void setScrollToNew() {
		mScrollToNew = true;
	}

	/**
	 * Fills the search bar with the shop name and runs a text search with it.
	 */
	public void onSearchByShop(String shopName) {
		searchBarView.setSearchText(shopName);
		searchBarView.searchCardsByText();
	}
}
