/*
 * Shows the user's cards as a two-column table of CardView widgets in a scroll view, keeps that
 * table matched to a filtered and sorted card list from the database, and opens an info row under
 * a tapped card. searchCards starts SearchAndSortAsyncTask, which reads the list off the UI
 * thread. Its onPostExecute then either refreshes the existing views in place or clears the table
 * and rebuilds it row by row through updateCard. The fields cards (every CardView), cardsList
 * (cached Card models), row (the row being filled) and selectedCard/cardView/infoRow are shared by
 * all these paths. Scrolling and resuming queue a message on ScrollHandler, which reloads the card
 * images.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import com.talnevex.yocard.ui.activity.card.CardActivity;
import com.talnevex.yocard.ui.activity.share.ShareActivity;
import com.talnevex.yocard.ui.dialog.DeleteCardDialod;
import com.talnevex.yocard.ui.drawable.CrossFadeDrawable;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.interf.OnInfoRowActionListener;
import com.talnevex.yocard.ui.loading.RemoteTaskListener;
import com.talnevex.yocard.ui.loading.TaskManager;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One object receives clicks, scroll-view touches, scroll changes, card preview events and
 * info-row actions, so all of these callbacks read and change the same selection and table state.
 */
public class CardsFragment extends Fragment implements View.OnClickListener,
		View.OnTouchListener, ScrollViewListener, BaseCardView.OnPreviewCardListener,
		OnInfoRowActionListener {

	private static final String TAG = CardsFragment.class.getSimpleName();
	/**
	 * Assigned in onActivityCreated and not cleared in this class. It stays null until the first
	 * view is created, which is why postDeleteCard checks it.
	 */
	private static CardsFragment instance;

	public static CardsFragment getInstance() {
		return instance;
	}

	public static Drawable barcode;
	private static final int CARD_TRANSITION_DURATION = 300;
	public static Card card;

	/**
	 * Delay in milliseconds. Each scroll event replaces the pending image update, so images reload
	 * only after scrolling has paused this long.
	 */
	private static final int DELAY_SHOW_CARD_IMAGES = 200;

	/**
	 * Each message carries this fragment as its obj, because the handler class is static and holds
	 * no reference to the fragment.
	 */
	private final Handler mScrollHandler = new ScrollHandler();

	private static final int MESSAGE_UPDATE_CARD_IMAGES = 1;
	private static final int QR_CODE_REQUEST = 0;
	/**
	 * Both rotations are set to fill after, so a rotated card keeps its end pose until another
	 * animation or clearAnimation replaces it.
	 */
	private Animation mRotateAnimation;
	private Animation mRotateRevertAnimation;

	private TableLayout table;
	/**
	 * While true, togleInfoRow returns at once and tapping a CardView does not open CardActivity.
	 */
	private boolean editModeEnabled;
	private List<CardView> cardsToDelete;
	private boolean onStart;
	/**
	 * The card whose info row is open, or null when no info row is shown. The share, map and news
	 * clicks and deleteCard all act on it.
	 */
	private Card selectedCard;

	/**
	 * Created on first use and reused afterwards. It sits as a table child right after the
	 * selected card's row, so code that walks the table treats any child that is not a TableRow as
	 * this row.
	 */
	private CardInfoView infoRow;
	/**
	 * The most recently toggled CardView. scrollCardToTop, onInfoRowShow and toFavorites use its
	 * parent row and its card.
	 */
	private CardView cardView;
	/**
	 * Cache of full Card models filled by findCardOrNew. Entries are appended and never removed
	 * here, and lookup by id is linear.
	 */
	private List<Card> cardsList;
	private CardsSearchView searchBarView;
	/**
	 * A shared singleton. setSorting and setCardsFilter change it, and every database query here
	 * reads it.
	 */
	private CardsFilterBuilder mCardsFilter;
	private ShowCardImageTask mShowCardsTask;
	private HideCardImageTask mHideCardsTask;
	private CardScrollView cardScroll;
	/**
	 * searchCards cancels this task if it has not finished, so at most one reload that it started
	 * is pending at a time.
	 */
	private SearchAndSortAsyncTask mSearchAndSortAsyncTask;
	/**
	 * True after ACTION_UP on the scroll view and false after any other touch action on it.
	 */
	private boolean mFingerUp = true;
	/**
	 * The last row made by updateCard. A new view joins it while it holds exactly one view,
	 * otherwise a fresh row is started.
	 */
	private TableRow row;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the fragment machinery attaches the returned view itself.
		return inflater.inflate(R.layout.activity_cards, null, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Published only once the view exists, so static callers cannot reach a fragment whose
		// table is not yet set.
		instance = this;
		Utils.checkNativeHeap("CardsActivity.onCreate.start");

		table = (TableLayout) findViewById(R.id.cards_table);
		cardScroll = (CardScrollView) findViewById(R.id.scroll_view);
		// onTouch always returns false, so the scroll view still gets every touch for scrolling.
		cardScroll.setOnTouchListener(this);
		cardScroll.setScrollViewListener(this);

		mRotateAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.card_rotate);
		mRotateAnimation.setFillAfter(true);
		mRotateRevertAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.card_rotate_revert);
		mRotateRevertAnimation.setFillAfter(true);

		// Both lists are created here, so methods that use them must not run before
		// onActivityCreated.
		cardsToDelete = new ArrayList<>();
		cardsList = new ArrayList<>();

		searchBarView = (CardsSearchView) findViewById(R.id.cards_search_view);
		mCardsFilter = CardsFilterBuilder.getInstance();
		// The first load runs asynchronously, so the table starts empty and is filled in
		// onPostExecute.
		searchCards();
		Utils.checkNativeHeap("CardsActivity.onCreate.end");
	}

	/**
	 * Relies on getView(), so it only works between onCreateView and the view's destruction.
	 */
	private View findViewById(int id) {
		return getView().findViewById(id);
	}

	/**
	 * Every CardView the fragment has made, whether or not it is currently in a row. The rebuild
	 * reuses views from here by cardId.
	 */
	private List<CardView> cards = new ArrayList<>();

	@Override
	public void onResume() {
		super.onResume();
		// Collects the ids of every cached model, in cache order, so the helper can decide whether
		// the current filter now gives a different result.
		List<Integer> cardDbIds = new ArrayList<>();

		for (Card card : cardsList) {
			cardDbIds.add(card.getId());
		}

		if (CardsDbHelper.isSearchAndSortCardsChanged(getActivity()
				.getContentResolver(), mCardsFilter, cardDbIds)) {
			searchCards();
		}

		// Sent without delay, so images are refreshed on every resume even when no reload was
		// needed.
		postUpdateCardImages();
	}

	/**
	 * Adds up the heights of the selected card's row and every TableRow after it, skipping the
	 * info row. If the scroll view is taller than that sum, the bottom padding grows to the
	 * difference so the row can reach the top. For example, a scroll height of 800 and rows
	 * totalling 500 give 300 of padding.
	 */
	private void scrollCardToTop() {
		CardScrollView scroll = (CardScrollView) findViewById(R.id.scroll_view);
		TableRow curRow = (TableRow) cardView.getParent();
		int bottomPadding = 0;
		for (int i = 0; i < table.getChildCount(); ++i) {
			if (i >= table.indexOfChild(curRow)) {
				if (table.getChildAt(i) instanceof TableRow)
					bottomPadding += table.getChildAt(i).getHeight();
			}
		}
		int scrollHeight = scroll.getHeight();
		if (scrollHeight > bottomPadding) {
			View pad = findViewById(R.id.scroll_bottom_padding);
			pad.getLayoutParams().height = scrollHeight - bottomPadding;
		}
	}

	/**
	 * Shrinks v's height linearly to zero over 500 ms. The height is initialHeight minus
	 * (int)(initialHeight × t), so 300 becomes 150 at t = 0.5. willChangeBounds returns true
	 * because the layout height changes on every frame.
	 */
	public void rollUp(final View v, final int initialHeight) {
		Animation rollAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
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
		if (editModeEnabled) {
			return;
		}

		TableRow curRow;
		CardView oldView = cardView;
		// v is the info button, whose parent's parent is the CardView.
		cardView = (CardView) v.getParent().getParent();

		// offset skips a non-row child (the info row) that precedes the card's row
		int offset = 0;
		int i;
		for (i = 0; i < table.getChildCount(); ++i) {
			if (table.getChildAt(i) instanceof TableRow) {
				curRow = (TableRow) cardView.getParent();
				TableRow view = (TableRow) table.getChildAt(i);
				if (curRow == view) {
					break;
				}
			} else
				offset = 1;
		}
		// id is the row's position counted without an info row above it. With rows R0, R1, info,
		// R2, tapping a card in R2 breaks at i = 3 with offset 1, giving id 2. Once the old info
		// row is removed, R2 sits at 2 and the new info row is inserted at 3.
		int id = i - offset;

		if (selectedCard != null) {
			// Tapping the selected card again closes its info row, clears the selection and rolls
			// the bottom padding back to zero height.
			if (selectedCard == cardView.getCard()) {
				oldView.rotateCardBack(AnimationUtils.loadAnimation(
						getActivity(), R.anim.card_rotate_revert));
				infoRow.hide();
				table.removeView(infoRow);
				selectedCard = null;

				View scrollBottomPadding = findViewById(R.id.scroll_bottom_padding);
				rollUp(scrollBottomPadding, scrollBottomPadding.getHeight());
				return;
			} else {
				// The card's position in its row (0 left, 1 right) tells the info row which side
				// it belongs to.
				TableRow bottomParent = (TableRow) cardView.getParent();
				int index = bottomParent.indexOfChild(cardView);

				oldView.rotateCardBack(AnimationUtils.loadAnimation(
						getActivity(), R.anim.card_rotate_revert));
				table.removeView(infoRow);

				selectedCard = cardView.getCard();
				String info = selectedCard.description;

				// Each opening of a card's details records one CardDetailesShown statistic.
				StatisticDbHelper.addStatistic(getActivity()
						.getContentResolver(), new BaseStat(BaseStat.Types.CARD,
						selectedCard.id, BaseStat.Events.CardDetailesShown));
				cardView.rotateCard(mRotateAnimation);

				addAndInitInfoRow(id, info, index == 1 ? true : false);
			}
		} else {
			TableRow bottomParent = (TableRow) cardView.getParent();
			int index = bottomParent.indexOfChild(cardView);

			selectedCard = cardView.getCard();
			String info = selectedCard.description;

			StatisticDbHelper.addStatistic(getActivity().getContentResolver(),
					new BaseStat(BaseStat.Types.CARD, selectedCard.id,
							BaseStat.Events.CardDetailesShown));
			cardView.rotateCard(mRotateAnimation);

			addAndInitInfoRow(id, info, index == 1 ? true : false);
		}
	}

	/**
	 * Loads the info row content for selectedCard. It also clears the card's updated flag in the
	 * database and in the model and hides the attention marker, then inserts the row directly
	 * under the card's row at id + 1.
	 */
	private void addAndInitInfoRow(int id, String info, boolean isRight) {
		if (infoRow == null) {
			infoRow = new CardInfoView(getActivity());
			infoRow.setInfoRowActionListener(this);
		}

		updateInfoRow();

		if (selectedCard != null && selectedCard.isUpdated()) {
			CardsDbHelper.setCardUpdated(getActivity().getContentResolver(),
					selectedCard.getId(), false);
			selectedCard.setUpdated(false);
			cardView.setAttentionVisible(false);
		}

		table.addView(infoRow, id + 1);
		infoRow.show();
	}

	public void updateInfoRow() {
		if (infoRow != null && selectedCard != null)
			infoRow.update(selectedCard.id);
	}

	@SuppressWarnings("unused")
	private void moveCardToTop() {
		int top = cardView.getTop();
		AnimationSet animSet = new AnimationSet(true);
		animSet.addAnimation(new RotateAnimation(-4, 0));
		animSet.addAnimation(new ScaleAnimation(1, 0.5f, 1, 0.5f));
		animSet.addAnimation(new TranslateAnimation(0, cardView.getLeft() * -1,
				0, -120));
		animSet.setDuration(1000);
		animSet.setFillAfter(true);
		((FrameLayout) cardView.getChildAt(0)).getChildAt(0).startAnimation(
				animSet);
	}

	private void searchAndRefreshCards() {
		List<BaseCard> mDbCardsList = CardsDbHelper.getSearchAndSortBaseCardList(
				getActivity().getContentResolver(), mCardsFilter);
		int index = 0;
		for (int i = 0; i < table.getChildCount(); ++i) {
			View tableRow = table.getChildAt(i);
			if (tableRow instanceof TableRow) {

				if (mDbCardsList.size() > index) {

					for (int j = 0; j < 2; j++) {
						BaseCard newCard = mDbCardsList.get(index);
						index++;

						CardView curentView = (CardView) ((ViewGroup) tableRow)
								.getChildAt(j);
						if (curentView != null) {
							if (!(curentView.getCardId() == newCard.id)) {
								CardView newCV = findCardVievById(newCard.id);
								if (newCV == null) {
									newCV = new CardView(getActivity());
									newCV.cardId = newCard.id;
								}
								ViewParent parrent = newCV.getParent();
								if (parrent != null) {
									((ViewGroup) parrent).removeView(newCV);
								}

								ViewParent curParrent = curentView.getParent();
								if (curParrent != null) {
									((ViewGroup) curParrent)
											.removeView(curentView);
								}

								((TableRow) tableRow).addView(newCV, j);

								Card newFullCard = (Card) findCardOrNew(newCard.id);
								newCV.setCard(newFullCard);

							} else {
								Card newFullCard = (Card) findCardOrNew(newCard.id);
								curentView.setCard(newFullCard);
							}

						} else {
							CardView newCV = findCardVievById(newCard.id);
							if (newCV == null) {
								newCV = new CardView(getActivity());
								newCV.cardId = newCard.id;
							}
							ViewParent parrent = newCV.getParent();
							if (parrent != null) {
								((ViewGroup) parrent).removeView(newCV);
							}
							((TableRow) tableRow).addView(newCV, j);
							Card newFullCard = (Card) findCardOrNew(newCard.id);
							newCV.setCard(newFullCard);

						}
					}

				} else {
					((TableRow) tableRow).removeAllViews();
					table.removeView(tableRow);
				}
			}
		}

		if (mDbCardsList.size() > index) {

		}

	}

	/**
	 * Changes the sort on the shared filter and reloads the table.
	 */
	public void setSorting(int sortType) {
		mCardsFilter.setSortType(sortType);
		searchCards();
	}

	/**
	 * Linear search over cards that returns the first view with this id, or null when there is
	 * none.
	 */
	public CardView findCardVievById(int cardId) {
		for (CardView view : cards) {
			if (view.getCardId() == cardId)
				return view;
		}

		return null;
	}

	/**
	 * Removes from cardServerList every value also found in cardDbList, changing and returning
	 * that same list object. Duplicates all go, for example [1,2,3,2] minus [2] gives [1,3]. The
	 * cost grows with the product of both sizes.
	 */
	public static List<Integer> withoutIntersection(
			List<Integer> cardServerList, List<Integer> cardDbList) {

		List<Integer> temp = new ArrayList<Integer>();

		for (Integer value : cardServerList)
			for (Integer value2 : cardDbList)
				if (value.equals(value2)) {
					temp.add(value);
				}
		cardServerList.removeAll(temp);

		return cardServerList;
	}

	/**
	 * Binds the card at once, routes clicks on the view and on its button back here, places it in
	 * the table and registers it.
	 */
	public void addCard(Card card) {
		CardView view = new CardView(getActivity());
		view.setCard(card);
		view.setOnClickListener(this);

		View btn = view.findViewById(R.id.button);
		btn.setOnClickListener(this);

		updateCard(view);

		cards.add(view);
	}

	/**
	 * Creates a placeholder view that knows only the id, with no Card bound yet, and places it in
	 * the table. An id that already has a view is ignored.
	 */
	public void addCardView(int cardId) {
		CardView view = findCardVievById(cardId);
		if (view == null) {

			CardView view1 = new CardView(getActivity());
			view1.cardId = cardId;
			updateCard(view1);
			cards.add(view1);
		}
	}

	/**
	 * Detaches the view from its row and forgets it. An emptied row stays in the table unless the
	 * caller removes it.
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
	 * Only the first call binds the card and sets this fragment as its listener. Later calls on a
	 * bound view refresh just the favorite marker.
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
	 * On a cache hit the cached model is refreshed from the database in place, so views holding
	 * that object see the new values. On a miss the card is loaded and appended to the cache.
	 */
	public Card findCardOrNew(int id) {
		Card result = null;
		for (Card card : cardsList) {
			if (card.id == id) {
				result = card;
				break;
			}
		}
		if (result != null) {
			CardsDbHelper.updateCardModel(getActivity().getContentResolver(),
					result);
		} else {
			result = CardsDbHelper.getCard(getActivity().getContentResolver(),
					id);
			cardsList.add(result);
		}
		return result;
	}

	/**
	 * Each view gets width 0 and weight 0.5 in a row whose weight sum is 1, giving two equal
	 * columns. Adding three views in a row yields row 1 with two views and row 2 with one.
	 */
	public void updateCard(CardView view) {

		if (row != null && row.getChildCount() == 1) {
			row.addView(view, new TableRow.LayoutParams(0,
					TableRow.LayoutParams.WRAP_CONTENT, 0.5f));
		} else {
			row = new TableRow(getActivity());
			row.setWeightSum(1.0f);
			row.addView(view, new TableRow.LayoutParams(0,
					TableRow.LayoutParams.WRAP_CONTENT, 0.5f));
			table.addView(row);
		}
	}

	@Override
	public void onClick(View v) {

		// The share, map and news cases read selectedCard.id, so they assume an info row is open.
		switch (v.getId()) {

		case R.id.delete:
			deleteCard();
			break;
		case R.id.button:
			togleInfoRow(v);
			break;
		case R.id.add_to_fav:
			break;
		case R.id.share_card:
			Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
			shareIntent.putExtra("type", ShareActivity.Type.card);
			shareIntent.putExtra("id", selectedCard.id);
			startActivity(shareIntent);
			break;
		case R.id.show_on_map:
			UIUtils.showOnMap(getActivity(), selectedCard.id);
			break;
		case R.id.news:
			UIUtils.showCardNews(getActivity(), selectedCard.id);
			break;
		default:
			if (v instanceof CardView) {
				if (!editModeEnabled) {
					CardView view = (CardView) v;
					Intent intent = new Intent(getActivity(),
							CardActivity.class);
					// Opens the card screen with "source" set to false and the card's id, unless
					// edit mode is on.
					intent.putExtra("source", false);
					intent.putExtra("id", view.getCard().id);
					startActivity(intent);
				}
			}

			break;
		}
	}

	/**
	 * Nothing happens without a selection. selectedCard is read again when the delete button is
	 * pressed, not when the dialog opens. A successful remote delete reloads the list, while a
	 * failure only shows a toast.
	 */
	private void deleteCard() {
		if (selectedCard != null) {
			DeleteCardDialod deleteDialog = new DeleteCardDialod(
					getActivity(), selectedCard.getName(), false);
			deleteDialog.setPositiveButton(getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TaskManager.getInstance(getActivity()).deleteCard(
									selectedCard.getId(),
									new RemoteTaskListener<Boolean>() {

										@Override
										public void onSuccess(Boolean result) {
											searchCards();
										}

										@Override
										public void onError(Exception e) {
											Toast.makeText(getActivity(),
													R.string.err_post_on_wall,
													Toast.LENGTH_SHORT).show();
										}
									});
							dialog.dismiss();
						}
					});

			deleteDialog.show();
		}

	}

	/**
	 * The database row is addressed by id, but the model that changes is selectedCard. A statistic
	 * is recorded only when a card is added to favorites.
	 */
	private void toFavorites(int id) {
		ContentResolver resolver = getActivity().getContentResolver();
		if (selectedCard.isFavorite) {
			CardsDbHelper.setFavorite(resolver, id, false);
			selectedCard.isFavorite = false;
		} else {
			CardsDbHelper.setFavorite(resolver, id, true);
			selectedCard.isFavorite = true;
			StatisticDbHelper.addStatistic(resolver, new BaseStat(
					BaseStat.Types.CARD, id, BaseStat.Events.AddedToFavorites));
		}
		cardView.setCard(selectedCard);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.scroll_view) {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				mFingerUp = true;
			} else {
				mFingerUp = false;
			}
		}
		return false;
	}

	/**
	 * Hides delete controls on user cards and leaves edit mode. It then reloads through a task
	 * that is not stored in mSearchAndSortAsyncTask, so searchCards cannot cancel it.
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

		Toast.makeText(getActivity(), "Edit mode closed!!", Toast.LENGTH_SHORT)
				.show();
	}

	public void searchCards() {
		if (mSearchAndSortAsyncTask != null
				&& mSearchAndSortAsyncTask.getStatus() != OneTask.Status.FINISHED) {
			mSearchAndSortAsyncTask.cancel(true);
			mSearchAndSortAsyncTask = null;
		}
		mSearchAndSortAsyncTask = new SearchAndSortAsyncTask();
		mSearchAndSortAsyncTask.execute();
	}

	@Override
	public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl,
			int oldt) {
		Handler handler = mScrollHandler;
		Message m = handler.obtainMessage(MESSAGE_UPDATE_CARD_IMAGES, this);
		// The message just obtained is not in the queue yet, so only the earlier pending update is
		// dropped. Scroll events at 0, 50 and 100 ms lead to a single update at 300 ms.
		handler.removeMessages(MESSAGE_UPDATE_CARD_IMAGES);
		handler.sendMessageDelayed(m, DELAY_SHOW_CARD_IMAGES);
	}

	/**
	 * The view list is copied on the UI thread, and each view is published so updateCardImage
	 * runs on the UI thread.
	 */
	public void updateCardImages() {
		final List<CardView> cardsViewList = new ArrayList<>(cards);

		new AsyncTask<Void, CardView, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				for (CardView cardView : cardsViewList) {
					// Each view goes back to the UI thread separately, so image updates interleave
					// with other UI work instead of blocking it all at once.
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
	 * Like onScrollChanged but with no delay, and it drops any delayed update still pending.
	 */
	public void postUpdateCardImages() {
		Handler handler = mScrollHandler;
		Message m = handler.obtainMessage(MESSAGE_UPDATE_CARD_IMAGES, this);
		handler.removeMessages(MESSAGE_UPDATE_CARD_IMAGES);
		handler.sendMessage(m);
	}

	/**
	 * Starts the same refresh as updateCardImages. It does not clear caches or set default images
	 * itself.
	 */
	public void hideAllCardImages() {
		updateCardImages();
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs the fragment.
	 */
	private static class ScrollHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MESSAGE_UPDATE_CARD_IMAGES:
				((CardsFragment) message.obj).updateCardImages();
				break;
			}
		}
	}

	private class ShowCardImageTask extends AsyncTask<CardView, Void, Void> {
		private List<CardView> mCradsList;
		private List<FastBitmapDrawable> mImgList;

		@Override
		protected void onPreExecute() {
			mCradsList = new ArrayList<>();
			mImgList = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(CardView... params) {
			for (int i = 0; i < params.length; i++) {
				if (params[i].getCard() != null) {
					mCradsList.add(params[i]);
					mImgList
							.add(ImageUtilities.getCachedCardImage(
									getActivity(), params[i].getCard().frontFilename,
									ImageUtilities.DrawableType.preview));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			CardView cardView;
			for (int i = 0; i < mCradsList.size(); i++) {
				cardView = mCradsList.get(i);
				FastBitmapDrawable def = Config.get(getActivity())
						.getDefaultPreviewCardDrawable();
				CrossFadeDrawable d = new CrossFadeDrawable(def.getBitmap(),
						mImgList.get(i).getBitmap());
				cardView.setImage(d);
				d.startTransition(CARD_TRANSITION_DURATION);
			}
		}

	}

	private class HideCardImageTask extends AsyncTask<CardView, Void, Void> {
		private List<CardView> mCardsList;

		@Override
		protected void onPreExecute() {
			mCardsList = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(CardView... params) {
			for (int i = 0; i < params.length; i++) {
				if (params[i].getCard() != null) {
					mCardsList.add(params[i]);
					ImageUtilities.removeCacheImage(
							params[i].getCard().frontFilename,
							ImageUtilities.DrawableType.preview);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			CardView cardView;
			for (int i = 0; i < mCardsList.size(); i++) {
				cardView = mCardsList.get(i);
				cardView.setDefaulImage();
			}
		}
	}

	/**
	 * Queries the filtered and sorted list in the background, then brings the table into line with
	 * it on the UI thread.
	 */
	private class SearchAndSortAsyncTask extends OneTask<Void, Void, Void> {

		private List<BaseCard> mDbCardsList;

		@Override
		protected Void doInBackground(Void... params) {
			mDbCardsList = CardsDbHelper.getSearchAndSortBaseCardList(
					getActivity().getContentResolver(), mCardsFilter);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			boolean needToRebuild = false;

			// This local list shadows the cardsList field. It gathers the views in display order,
			// row by row and left to right, skipping the info row.
			LinkedList<CardView> cardsList = new LinkedList<CardView>();
			int tableChildCount = table.getChildCount();
			for (int rowIndex = 0; rowIndex < tableChildCount; rowIndex++) {
				View tableChild = table.getChildAt(rowIndex);
				if (tableChild instanceof TableRow) {
					TableRow tableRow = (TableRow) tableChild;
					for (int i = 0; i < tableRow.getChildCount(); i++) {
						CardView cardView = (CardView) tableRow
								.getChildAt(i);
						if (cardView != null)
							cardsList.add(cardView);
					}
				}
			}

			CardView cardView;
			// Compares the result with the views in order and refreshes models while the ids
			// match. With views [5,7,9], the result [5,7] matches and leaves 9 for removal. The
			// result [5,9] stops at 9 vs 7, and the result [5,7,9,4] runs out of views, so both of
			// those force a rebuild.
			for (BaseCard baseCard : mDbCardsList) {
				cardView = cardsList.poll();

				if (cardView == null || cardView.cardId != baseCard.id) {
					cardsList.clear();
					needToRebuild = true;
					break;
				}

				Card card = findCardOrNew(baseCard.id);
				setCardToView(card, cardView);
			}

			// Removes views left over after a matching prefix, drops any row they empty, and
			// closes the info row if it belonged to one of them.
			while (cardsList.size() > 0) {
				cardView = cardsList.poll();
				TableRow tableRow = (TableRow) cardView.getParent();
				removeCardView(cardView.getCardId());
				if (tableRow != null && tableRow.getChildCount() == 0) {
					table.removeView(tableRow);
				}
				if (selectedCard != null
						&& selectedCard.getId() == cardView.getCardId()) {
					selectedCard = null;

					if (infoRow != null
							&& ((TableLayout) infoRow.getParent()) == table) {
						table.removeView(infoRow);
					}
				}
			}

			if (needToRebuild) {
				// Removing the info row first leaves only TableRow children, which the loop below
				// casts.
				if (infoRow != null
						&& ((TableLayout) infoRow.getParent()) == table) {
					table.removeView(infoRow);
					selectedCard = null;
				}

				try {
					// Every old row is emptied before removal, so the stale row field then has
					// zero children and the first updateCard starts a new row.
					for (int i = table.getChildCount() - 1; i >= 0; i--) {

						((TableRow) table.getChildAt(i)).removeAllViews();
						table.removeViewAt(i);

					}

					// Clears the fill-after rotation on each card's inner view so reused views
					// come back unrotated.
					for (CardView cardViews : cards) {
						((ViewGroup) cardViews.getChildAt(0)).getChildAt(0)
								.clearAnimation();
					}
				} catch (Exception e) {
					Utils.logError(TAG, e.getMessage());
				}

				// Rows are refilled in result order: existing views are reused, and unknown ids
				// get a placeholder view and a bound Card. Views whose ids are not in the result
				// stay in cards but get no row.
				for (int i = 0; i < mDbCardsList.size(); i++) {

					try {
						int cardId = mDbCardsList.get(i).id;
						boolean findView = false;

						for (CardView cardViews : cards) {
							if (cardViews.cardId == cardId) {
								findView = true;
								updateCard(cardViews);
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
			// The result list is dropped after use. Every reload ends with an immediate image
			// refresh.
			mDbCardsList.clear();
			mDbCardsList = null;
			postUpdateCardImages();
		}
	}

	public void startQrCodeScanner() {
		Intent activity = new Intent(getActivity(), CaptureActivity.class);
		startActivityForResult(activity, QR_CODE_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the scanner request is used. The "QrCode" string extra goes to the
		// search bar.
		if (resultCode == Activity.RESULT_OK && requestCode == QR_CODE_REQUEST) {
			Bundle b = data.getExtras();
			String qrCode = b.getString("QrCode");
			searchBarView.onQrCodeScanned(qrCode);
		}
	}

	/**
	 * Only updates the shared filter. The table changes after the next searchCards.
	 */
	public void setCardsFilter(List<BaseCard> result) {
		mCardsFilter.setFilterIds(result);
	}

	/**
	 * Loads or refreshes the model. A deleted card loses its view, while an updated card shows the
	 * attention marker and, if selected, refreshes the open info row.
	 */
	public void onReceiveUpdatedCard(int dbCardId) {
		Card card = findCardOrNew(dbCardId);

		if (card.isDeleted()) {
			removeCardView(dbCardId);
		} else {
			CardView cv = findCardVievById(card.id);
			if (cv != null && card.isUpdated()) {
				cv.setAttentionVisible(true);
			}
			if (selectedCard != null && selectedCard.getId() == dbCardId
					&& infoRow != null)
				infoRow.update(dbCardId);
		}
	}

	/**
	 * Starts the lifecycle of a new card: a placeholder view now, then onReceiveNewCardEnd binds
	 * it or onReceiveNewCardError removes it.
	 */
	public void onReceiveNewCardStart(int dbCardId) {
		addCardView(dbCardId);
	}

	/**
	 * Binds the loaded model to the placeholder, marks it if updated and loads its image.
	 */
	public void onReceiveNewCardEnd(int dbCardId) {
		Card card = findCardOrNew(dbCardId);
		CardView cv = findCardVievById(dbCardId);
		setCardToView(card, cv);
		if (cv != null) {
			if (card.isUpdated())
				cv.setAttentionVisible(true);
			cv.updateCardImage();
		}
	}

	public void onReceiveNewCardError(int dbCardId) {
		removeCardView(dbCardId);
	}

	/**
	 * Calls setCard directly, so an already bound view is rebound, unlike setCardToView, which
	 * would refresh only the favorite marker.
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
		UIUtils.showOnMap(getActivity(), cardId);
	}

	@Override
	public void onShareCard(int cardId) {
		ShareActivity.show(getActivity(), ShareActivity.Type.card, cardId);
	}

	@Override
	public void onShowNews(int cardId) {
		UIUtils.showCardNews(getActivity(), cardId);
	}

	@Override
	public void onEditCard(int cardId) {
	}

	/**
	 * The id argument is not used: deleteCard acts on selectedCard.
	 */
	@Override
	public void onDeleteCard(int cardId) {
		deleteCard();
	}

	/**
	 * v must sit two levels inside a CardView, as the info button does.
	 */
	@Override
	public void onInfoClicked(View v, int cardId) {
		togleInfoRow(v);
	}

	@Override
	public void onCardClicked(int cardId) {
		CardActivity.show(getActivity(), cardId, false);
	}

	public void onCardImageLoaded(int cardId) {
		CardView cv = findCardVievById(cardId);
		if (cv != null) {
			cv.updateCardImage();
		}
	}

	@Override
	public void onInfoRowShow() {
		// Padding is set before scrolling so the target position is reachable. The target is the
		// row's top within the table plus the table's top within the scroll content.
		scrollCardToTop();

		CardScrollView scroll = (CardScrollView) findViewById(R.id.scroll_view);
		scroll.smoothScrollTo(0,
				((TableRow) cardView.getParent()).getTop() + table.getTop());
	}

	/**
	 * Lets code without a reference to the fragment remove a card. If that card is selected,
	 * toggling its button closes the info row first (skipped in edit mode). The view is then
	 * removed, but its row is left in the table.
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
}
