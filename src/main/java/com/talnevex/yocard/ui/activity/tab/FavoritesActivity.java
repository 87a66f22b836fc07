/*
 * Shows the user's favorite cards as a horizontally paged stack, five card views per page, with a
 * row of page-indicator dots under the pager. The first onResume builds every page and fills it
 * through SetupCardsTask. Each later resume runs RefreshCardsTask directly, which re-reads the
 * favorite IDs, adds or drops pages to match, and rewrites only the slots whose card changed.
 * UpdateImagesTask then keeps full front images only on the current page and the page being
 * scrolled to, and drops them from the image cache elsewhere. Touch flings on a card raise it,
 * lower it, or open it in CardActivity.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.activity.card.CardActivity;
import com.talnevex.yocard.ui.activity.share.ShareActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.HorizontalPager;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.FavoriteCardView;
import com.talnevex.yocard.ui.view.FavoritesButtonPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the touch and click listener for every card view it creates, and as the listener for
 * each card's button panel actions.
 */
public class FavoritesActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener,
        FavoritesButtonPanel.OnFavoriteActionListener {

    public static Drawable cardFront;
    /**
     * While true, onTouch returns false without handling the event; showCard resets it.
     */
    public boolean cardOpened;
    public TextView emptyTextView;

    private static final int FAVORITE_CARD_REQUEST = 1;

    private static final int SWIPE_MIN_DISTANCE = 20;
    private static final int SWIPE_THRESHOLD_VELOCITY = 5;
    private static final int TASK_ON_REMOVE_CARD = 1;
    private static final int TASK_ON_REFRESH_ACTIVITY = 2;
    private static final int MESSAGE_UPDATE_CARD_IMAGES = 1;
    private static final int MESSAGE_UPDATE_SCREEN_INDICATOR = 2;

    /**
     * Set in onCreate to five card slots per page; every slot index in this class is derived from
     * cardsToPage.
     */
    private int cardsToPage;
    private int maxPageCount;
    private int pagesCount;

    private Drawable imagePageCurent;
    private Drawable imagePage;
    private LinearLayout container;
    private LinearLayout pagingLayout;
    /**
     * Page that UpdateImagesTask was last asked to load; the scroll listener compares against it
     * so it does not start the same load twice.
     */
    private int screenToUpdate;
    /**
     * Index of the page the pager currently shows, kept up to date by switchListener.
     */
    private int screen;
    /**
     * Card views of all pages in one flat list, where slot s of page p is at index p * cardsToPage
     * + s; addPage appends and removePage deletes in that order.
     */
    private List<FavoriteCardView> fcv;
    private boolean updateLeftScreen;
    
    private int contentHeight;
    private boolean onStart;

    private List<Integer> favorites;
    /**
     * Cache of Card objects loaded so far, filled by findOrGetCard and trimmed by removeCard.
     */
    private List<Card> favCards;

    private HorizontalPager favoritesSwitcher;

    private AsyncTask<Void, Void, Void> mSetupCardsTask;
    private AsyncTask<Integer, Void, Void> mUpdateImages;

    private FavoritesButtonPanel mFavoritesButtonPanel;

    private final Handler mScrollHandler = new HorisontalScrollHandler();

    /**
     * Whether favoriteCard is currently slid up; set from the return value of slideUp and
     * slideDown.
     */
    private boolean cardInUp;

    public static Card card;
    private FavoriteCardView favoriteCard;

    private GestureDetector gestureDetector = new GestureDetector(new MyGestureListener());

    /**
     * Page whose indicator dot is currently lit, which can run ahead of screen during a drag.
     */
    private int screenIndicator = 0;

    /**
     * Receives the pager's scroll offset, where page n starts at n * screenWidth, and uses it to
     * preload the neighbouring page's images and move the indicator dot.
     */
    HorizontalPager.OnScrollListener mOnScroll = new HorizontalPager.OnScrollListener() {
        @Override
        public void onScroll(int scroll) {

            int currentScreen = screen;
            int screenWidth = Config.get(FavoritesActivity.this).getScreenWidth();

            // Offset below the current page's start means the user is dragging toward the previous
            // page; at screen 0 this asks for page -1.
            if (scroll < screen * screenWidth && screenToUpdate != screen - 1) {

                // Cancels an unfinished image task before starting one for the new target page.
                if (mUpdateImages != null && mUpdateImages.getStatus() != AsyncTask.Status.FINISHED)
                    mUpdateImages.cancel(true);

                mUpdateImages = new UpdateImagesTask();
                mUpdateImages.execute(screen - 1);
            }
            if (scroll > screen * screenWidth && screenToUpdate != screen + 1) {

                if (mUpdateImages != null && mUpdateImages.getStatus() != AsyncTask.Status.FINISHED)
                    mUpdateImages.cancel(true);

                mUpdateImages = new UpdateImagesTask();
                mUpdateImages.execute(screen + 1);

            }

            // change screen indicator
            if (scroll >= screen * screenWidth + screenWidth / 4 && screenIndicator != screen + 1) {

                // Lights the next page's dot once the drag passes a quarter page past the current
                // start: with width 480 and screen 1, at offset 600 or more.
                changeScreenIndicator(screen + 1);

            } else if (scroll < screen * screenWidth + screenWidth / 4 && (screenIndicator - 1) == screen) {

                // Dragged back under that quarter mark while the next dot is lit, so the dot
                // returns to the current page.
                changeScreenIndicator(screenIndicator - 1);

            } else if (scroll <= screen * screenWidth - screenWidth / 4 && screenIndicator != screen - 1) {

                // Backward case: with width 480 and screen 1, an offset of 360 or less lights page
                // 0's dot; moving back above 360 restores it through the next branch.
                changeScreenIndicator(screen - 1);

            } else if (scroll > screen * screenWidth - screenWidth / 4 && (screenIndicator + 1) == screen) {

                changeScreenIndicator(screenIndicator + 1);

            }
        }
    };

    /**
     * Handles MESSAGE_UPDATE_CARD_IMAGES by casting the message object to CardsActivity and
     * calling its updateCardImages; other codes are ignored.
     */
    private static class HorisontalScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_UPDATE_CARD_IMAGES:
                    CardsActivity act = (CardsActivity) msg.obj;
                    act.updateCardImages();
                    break;
            }
        }
    }

    /**
     * Records the page the pager settled on; the scroll listener and the image tasks read it.
     */
    HorizontalPager.OnScreenSwitchListener switchListener = new HorizontalPager.OnScreenSwitchListener() {
        @Override
        public void onScreenSwitched(int screens) {

            screen = screens;
        }
    };

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // screenToUpdate starts at 0 so the first scroll toward page 1 triggers a load.
        screenToUpdate = 0;
        screen = 0;
        cardsToPage = 5;
        maxPageCount = 6;
        fcv = new ArrayList<FavoriteCardView>();
        favCards = new ArrayList<Card>();

        favoritesSwitcher = (HorizontalPager) findViewById(R.id.horizontal_pager);
        favoritesSwitcher.setOnScreenSwitchListener(switchListener);
        favoritesSwitcher.setOnScrollListener(mOnScroll);
        pagingLayout = (LinearLayout) findViewById(R.id.paging);
        favorites = CardsDbHelper.getFavoriteIds(getContentResolver());

        onStart = true;

        // Whole pages plus one for a partial page, never less than one: 11 favorites give 2 + 1 =
        // 3 pages, and 0 favorites give 0, raised to 1.
        pagesCount = favorites.size() / cardsToPage + (favorites.size() % cardsToPage > 0 ? 1 : 0);
        pagesCount = pagesCount != 0 ? pagesCount : 1;

        container = (LinearLayout) findViewById(R.id.container);
        cardInUp = false;

        // Height available to the card stack: screen height minus 88dp, used by addPage to size
        // the slots.
        contentHeight = Config.get(getApplicationContext()).getScreenHeight()
                - Utils.fromDipToPx(FavoritesActivity.this, 88);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;

        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // A card left slid up is lowered so the stack is back in its resting state when the user
        // returns.
        System.gc();
        if (cardInUp)
            cardInUp = favoriteCard.slideDown();
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after onCreate builds the pages; later resumes re-read the favorites
        // and reconcile the existing pages instead of building them again.
        if (onStart) {
            setupCards();
            onStart = false;
        } else {
            new RefreshCardsTask().execute(TASK_ON_REFRESH_ACTIVITY);
        }

    }

    @Override
    protected void onDestroy() {

        // Stops a pending image load so it does not keep working after the activity is gone.
        if (mUpdateImages != null && mUpdateImages.getStatus() != AsyncTask.Status.FINISHED)
            mUpdateImages.cancel(true);

        super.onDestroy();
    }

    /**
     * Fills the freshly created slots with their cards in the background, then hands off to
     * RefreshCardsTask.
     */
    class SetupCardsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            List<Integer> favList = getFavorites();
            // Bounded by both lists, so favorites beyond the slots created in setupCards are left
            // for RefreshCardsTask.
            for (int i = 0; i < favList.size() && i < fcv.size(); i++) {
                final Card card = findOrGetCard(favList.get(i));
                if (card != null) {
                    // Maps the i-th favorite to a slot counted from the end of its page: i = 0
                    // goes to index 4, i = 4 to index 0, and i = 5 to index 9 (5 * 1 + 5 - (6 -
                    // 5)).
                    final int position = (cardsToPage * (i / cardsToPage) + cardsToPage)
                            - (i + 1 - (i / cardsToPage) * cardsToPage);

                    // Database work stays on the background thread, but the view change is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fcv.get(position).setCard(card);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after all slots are queued; the refresh adjusts page count,
            // loads the current page's images and shows or hides the empty view.
            new RefreshCardsTask().execute(TASK_ON_REFRESH_ACTIVITY);
        }

    }

    /**
     * Looks for the card by ID in favCards first and only queries the content resolver on a miss;
     * a null result is returned but not cached. It is synchronized because background tasks and
     * UI-thread runnables both touch favCards.
     */
    private synchronized Card findOrGetCard(int cardId) {
        Iterator<Card> iterator = favCards.iterator();
        while (iterator.hasNext()) {
            Card card = iterator.next();
            if (card.id == cardId)
                return card;
        }
        Card card = CardsDbHelper.getCard(getContentResolver(), cardId);
        if (card != null)
            favCards.add(card);
        return card;
    }

    /**
     * Drops the first cached card with this ID; an ID not in the cache leaves the list unchanged.
     */
    private synchronized void removeCard(int cardId) {
        for (Card c : favCards) {
            if (c != null && c.id == cardId) {
                favCards.remove(c);
                // Stopping right after the removal keeps the for-each loop from advancing its
                // iterator over the modified list, which would throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Shows the card container when there is at least one favorite, otherwise the empty view.
     */
    private void updateEmptyFavListTitle() {
        if (favorites.size() == 0) {
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
    }

    /**
     * Brings pages and slots in line with the current favorite IDs, touching only slots whose card
     * differs. The integer parameter chooses the follow-up: TASK_ON_REFRESH_ACTIVITY also reloads
     * the current page's images.
     */
    class RefreshCardsTask extends AsyncTask<Integer, Void, Void> {

        private int taskAction;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so pages can be added or removed here before the background
            // pass indexes into fcv.
            favorites = CardsDbHelper.getFavoriteIds(getContentResolver());
            pagesCount = favorites.size() / cardsToPage + (favorites.size() % cardsToPage > 0 ? 1 : 0);
            pagesCount = pagesCount != 0 ? pagesCount : 1;

            // Positive means pages must be appended at the end; negative means the highest pages
            // are removed one by one.
            int diffPages = pagesCount - favoritesSwitcher.getChildCount();
            if (diffPages > 0) {
                for (int pageIndex = 0; pageIndex < diffPages; pageIndex++)
                    addPage(favoritesSwitcher.getChildCount());
            }
            if (diffPages < 0) {
                for (int pageIndex = 0; pageIndex < Math.abs(diffPages); pageIndex++)
                    removePage(favoritesSwitcher.getChildCount() - 1);
            }

        }

        @Override
        protected Void doInBackground(Integer... params) {

            // With no parameter the task behaves as a full refresh.
            if (params.length > 0)
                taskAction = params[0];
            else
                taskAction = TASK_ON_REFRESH_ACTIVITY;

            // Read again so the background pass uses the same list the page count was based on.
            favorites = CardsDbHelper.getFavoriteIds(getContentResolver());
            pagesCount = favorites.size() / cardsToPage + (favorites.size() % cardsToPage > 0 ? 1 : 0);
            pagesCount = pagesCount != 0 ? pagesCount : 1;

            for (int page = 0; page < pagesCount; page++) {

                final int finalPage = page;

                for (int position = cardsToPage - 1, cardNum = 0; position >= 0; position--, cardNum++) {

                    // Same slot order as SetupCardsTask: cardNum 0 of page 1 lands at index 5 * 1
                    // + 4 = 9.
                    final int positionFinal = cardsToPage * page + position;

                    // True while this slot still has a favorite to show; otherwise the slot is
                    // cleared.
                    if (favorites.size() > cardsToPage * page + cardNum) {

                        // update card in slot
                        if (favorites.get(cardsToPage * page + cardNum).intValue() != fcv.get(positionFinal).getCardId()) {

                            // Only reached when the slot's card ID differs from the favorite ID,
                            // so unchanged slots cost no lookup or redraw.
                            final Card card = findOrGetCard(favorites.get(cardsToPage * page + cardNum));

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // On the visible page the front image is loaded at once; other
                                    // pages keep their default image until UpdateImagesTask
                                    // reaches them.
                                    if (finalPage == screen && card != null) {
                                        FastBitmapDrawable frontImage = ImageUtilities.getCachedCardImage(getBaseContext(),
                                                card.frontFilename, ImageUtilities.DrawableType.favorite);
                                        fcv.get(positionFinal).setImage(frontImage);
                                    }
                                    // A slot that already holds a card, or a card that could not
                                    // be loaded, goes through reSetCard; an empty slot getting its
                                    // first card uses setCard.
                                    if (fcv.get(positionFinal).getCard() != null || card == null)
                                        fcv.get(positionFinal).reSetCard(card);
                                    else
                                        fcv.get(positionFinal).setCard(card);

                                }
                            });
                        }
                        // or clean slot
                    } else {

                        // Removes the slot's card from the cache and empties the slot on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeCard(fcv.get(positionFinal).getCardId());
                                fcv.get(positionFinal).reSetCard(null);

                            }
                        });

                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Only TASK_ON_REFRESH_ACTIVITY starts an image update for the current page; the
            // empty-view check below runs for every action.
            switch (taskAction) {

                case TASK_ON_REFRESH_ACTIVITY:

                    new UpdateImagesTask().execute(screen);

                    break;

                default:
                    break;
            }

            updateEmptyFavListTitle();
        }

    }

    /**
     * Decides in the background which filled slots should show their real front image and which
     * should fall back to the default. Only the current page and the requested page keep images.
     * Loading into the cache happens in the background; the views are updated in onPostExecute on
     * the UI thread.
     */
    private class UpdateImagesTask extends AsyncTask<Integer, Void, Void> {

        private List<FavoriteCardView> mCradsListShow;
        private List<FavoriteCardView> mCradsListHide;

        @Override
        protected void onPreExecute() {
            mCradsListShow = new ArrayList<FavoriteCardView>();
            mCradsListHide = new ArrayList<FavoriteCardView>();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Also written to the shared field so the scroll listener can see which page is being
            // loaded.
            screenToUpdate = params[0];
            FavoriteCardView cv;

            for (int i = 0; i < pagesCount; i++) {

                for (int j = 0; j < cardsToPage; j++) {
                    cv = fcv.get(cardsToPage * i + j);

                    if (cv.getCard() == null)
                        continue;

                    // Any page other than screen and the requested one is released, and a request
                    // of -1 releases every page, the current one included.
                    if (!(i == screen || i == screenToUpdate) || screenToUpdate == -1) {
                        if (!cv.defaultImage) {
                            mCradsListHide.add(cv);

                            ImageUtilities.removeCacheImage(cv.getCard().frontFilename,
                                    ImageUtilities.DrawableType.favorite);
                        }
                    } else {
                        // Only views still on their default image are queued, so pages already
                        // showing images are not reloaded.
                        if (cv.defaultImage) {
                            mCradsListShow.add(cv);

                            ImageUtilities
                                    .getCachedCardImage(getBaseContext(), cv.getCard().frontFilename,
                                            ImageUtilities.DrawableType.favorite);

                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The second cache lookup finds the image loaded during doInBackground unless it was
            // evicted meanwhile.
            FastBitmapDrawable cached = null;
            for (FavoriteCardView cardView : mCradsListShow) {
                cached = ImageUtilities.getCachedCardImage(getBaseContext(), cardView.getCard().frontFilename,
                        ImageUtilities.DrawableType.favorite);
                cardView.setImage(cached);
            }
            for (FavoriteCardView cardView : mCradsListHide) {
                cardView.setDefaultImage();
                ImageUtilities.removeCacheImage(cardView.getCard().frontFilename, ImageUtilities.DrawableType.favorite);
            }
        }
    }

    /**
     * Creates all pages first so fcv holds every slot before SetupCardsTask indexes into it.
     */
    private void setupCards() {
        for (int i = 0; i < pagesCount; i++)
            addPage(i);

        mSetupCardsTask = new SetupCardsTask();
        mSetupCardsTask.execute();
    }

    /**
     * Builds one page of card views and its indicator dot; pages must be added in index order
     * because slots are appended to fcv.
     */
    private void addPage(int page) {
        // Page 0 reuses the pager's first child, which the code expects to be a RelativeLayout
        // already present; other pages get a new RelativeLayout appended.
        if (page != 0) {
            RelativeLayout r = new RelativeLayout(this);
            r.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            favoritesSwitcher.addView(r);
        }

        // With contentHeight 1000: toFirst = 50 and height = 950 / 6 = 158, so slot heights are
        // 208, 366, 524, 682 and 840, each slot one step taller than the one before.
        int toFirst = (int) (contentHeight * 0.05);
        int height = (contentHeight - toFirst) / (cardsToPage + 1);

        for (int i = 0; i < cardsToPage; i++) {

            FavoriteCardView fv = new FavoriteCardView(FavoritesActivity.this);
            fv.setTouchListener(FavoritesActivity.this);
            fv.setListener(this);
            if (i == 0) {
                fv.setHeight(height + toFirst);

            } else {
                fv.setHeight(height + toFirst + height * i);

            }
            ((RelativeLayout) favoritesSwitcher.getChildAt(page)).addView(fv);
            // Appended in slot order, which keeps the p * cardsToPage + s indexing valid.
            fcv.add(fv);

        }
        // The dot row gets the same height as one card step.
        LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) pagingLayout.getLayoutParams();
        par.height = height;
        pagingLayout.setLayoutParams(par);
        ImageView iv = new ImageView(FavoritesActivity.this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(5, 0, 5, 0);
        iv.setLayoutParams(p);
        iv.setImageResource(R.drawable.ic_page_indicator_level);
        // Level 1 marks the lit dot, matching changeScreenIndicator.
        if (page == screen)
            iv.setImageLevel(1);
        pagingLayout.addView(iv);

    }

    /**
     * Removes one page with its slots and dot; page 0 is never removed, so at least one page
     * always remains.
     */
    private void removePage(int page) {

        if (page != 0) {
            // If the page being removed is on screen, the pager first moves to the page before it.
            if (page == screen)
                favoritesSwitcher.setCurrentScreen(page - 1, true);

            // Deleting from the page's highest index downward keeps the lower indexes in place
            // while the loop runs.
            for (int i = cardsToPage * page + cardsToPage - 1; i >= cardsToPage * page; i--) {
                if (fcv.size() > i)
                    fcv.remove(i);
            }
            favoritesSwitcher.removeViewAt(page);
            pagingLayout.removeViewAt(page);
        }
    }

    /**
     * Tracks which card view the gesture started on and passes all events to the gesture detector.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (cardOpened)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // The touched view is expected to sit two levels below its FavoriteCardView.
            FavoriteCardView f = (FavoriteCardView) v.getParent().getParent();

            // Touching a different card lowers the raised one before that card becomes the target.
            if (favoriteCard != f) {
                if (cardInUp) {
                    cardInUp = favoriteCard.slideDown();
                }
                favoriteCard = f;
            }
        }

        if (gestureDetector.onTouchEvent(event)) {
        }
        // Consuming every event keeps the rest of the gesture coming to this listener so flings
        // can be detected.
        return true;
    }

    /**
     * Clears cardOpened so touches are handled again, then calls showCard(false) on the current
     * card.
     */
    public void showCard() {
        if (favoriteCard != null) {
            cardOpened = false;
            favoriteCard.showCard(false);
        }
    }

    /**
     * Alternative indicator update that marks only the target dot as enabled instead of switching
     * image levels; with no parameter it targets the current screen.
     */
    private class ChangeScreenIndicatorTask extends AsyncTask<Integer, Void, Void> {

        private int toScreen;

        @Override
        protected Void doInBackground(Integer... params) {
            if (params.length > 0)
                toScreen = params[0];
            else
                toScreen = screen;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            for (int i = 0; i < pagingLayout.getChildCount(); i++) {
                ImageView pageIndicator = (ImageView) pagingLayout.getChildAt(i);

                if (i == toScreen) {
                    pageIndicator.setEnabled(true);
                } else {
                    pageIndicator.setEnabled(false);
                }
            }
            screenIndicator = toScreen;
        }

    }

    /**
     * Lights only the toStep dot by image level and records it; a value outside the dot range
     * leaves every dot unlit.
     */
    private void changeScreenIndicator(int toScreen) {
        for (int i = 0; i < pagingLayout.getChildCount(); i++) {
            ImageView pageIndicator = (ImageView) pagingLayout.getChildAt(i);

            if (i == toScreen) {
                pageIndicator.setImageLevel(1);
            } else {
                pageIndicator.setImageLevel(0);
            }
        }
        screenIndicator = toScreen;
    }

    /**
     * Turns vertical flings on the current card into slide-up, slide-down or open actions.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed for GestureDetector to report the later fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // An upward fling (Y falling by more than SWIPE_MIN_DISTANCE) with vertical speed
            // above 20 raises a lowered card; a downward one lowers a raised card.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > 20
                    && !cardInUp) {
                cardInUp = favoriteCard.slideUp();
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > 20
                    && cardInUp) {
                cardInUp = favoriteCard.slideDown();
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > 20
                    && cardInUp) {
                // A second upward fling on an already raised card opens it in CardActivity.
                CardActivity.show(FavoritesActivity.this, favoriteCard.getCardId(), true);

            }
            return true;
        }
    }

    /**
     * Button clicks act on the card last touched, so favoriteCard must have been set by onTouch.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.share_card:
                ShareActivity.show(this, ShareActivity.Type.card, favoriteCard.getCardId());

                break;
            case R.id.show_on_map:
                UIUtils.showOnMap(this, favoriteCard.getCardId());
                break;
            case R.id.inf_btn_news:
                UIUtils.showCardNews(this, favoriteCard.getCardId());

                break;

            default:
                break;
        }

    }

    /**
     * A successful return from the favorite card request re-shows the current card.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FAVORITE_CARD_REQUEST:
                    showCard();
                    break;

                default:
                    break;
            }

        }
    }

    private List<Integer> getFavorites() {
        synchronized (favorites) {
            return favorites;
        }
    }

    synchronized void setFavorites(List<Integer> favorites) {
        synchronized (this.favorites) {
            this.favorites = favorites;
        }
    }

    /**
     * Puts every card view back on its default image and drops the matching cached images.
     */
    public void hideAllCardImages() {
        for (FavoriteCardView cv : fcv) {

            if (!cv.defaultImage) {
                cv.setDefaultImage();
                if (cv.getCard() != null)
                    ImageUtilities.removeCacheImage(cv.getCard().frontFilename, ImageUtilities.DrawableType.favorite);

            }
        }
    }

    /**
     * Panel callbacks act on the card ID the panel supplies rather than on favoriteCard.
     */
    @Override
    public void onShowMap(int cardId) {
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

    /**
     * Show this activity.
     */
    public static void show(Context context) {
        context.startActivity(new Intent(context, FavoritesActivity.class));
    }
}
