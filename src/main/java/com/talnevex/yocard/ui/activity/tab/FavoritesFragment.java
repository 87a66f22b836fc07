/*
 * Shows the favorite card ids from CardsDbHelper as pages of five stacked FavoriteCardView items
 * in a HorizontalPager, with one indicator image per page. The first onResume builds the pages and
 * runs SetupCardsTask. Every later onResume runs RefreshCardsTask, which adds or removes pages to
 * match the id count and rebinds views whose card changed. Views live in the flat list fcv, with
 * page p at indices 5p to 5p+4, and within a page the first favorite goes to the last view. Loaded
 * Card objects are cached in favCards, which worker threads and the UI thread share under a lock
 * on that list. Scrolling starts UpdateImagesTask to load front images for the visible and
 * neighbouring page and drop them elsewhere, while vertical flings on a card slide it up, slide it
 * down or open it.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.activity.share.ShareActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.HorizontalPager;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.FavoriteCardView;
import com.talnevex.yocard.ui.view.FavoritesButtonPanel;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, FavoritesButtonPanel.OnFavoriteActionListener{

    /**
     * Index of the page the pager last reported through mSwitchListener; image loading and
     * indicator logic are relative to it.
     */
    private int screen;
    /**
     * Page most recently passed to UpdateImagesTask; onScroll starts no new task while this
     * already names the neighbour being revealed.
     */
    private int screenToUpdate;
    private LinearLayout pagingLayout;
    /**
     * Favorite ids in database order, reread by RefreshCardsTask; favorite k belongs to page k /
     * cardsToPage.
     */
    private List<Integer> favorites;
    /**
     * Every view made by addPage, in page order: page p owns indices cardsToPage*p through
     * cardsToPage*p + cardsToPage - 1, so removePage and the tasks index it directly.
     */
    private List<FavoriteCardView> fcv;
    private HorizontalPager favoritesSwitcher;
    /**
     * One detector serves all card views, because onTouch routes every card's events to it.
     */
    private GestureDetector gestureDetector = new GestureDetector(new MyGestureListener());
    /**
     * Card view that received the last ACTION_DOWN; the gesture listener slides or opens this one.
     */
    private FavoriteCardView favoriteCard;
    /**
     * Set when a card is opened by a fling; while true, onTouch leaves touches unconsumed until
     * showCard clears it.
     */
    public boolean cardOpened;
    /**
     * Page whose indicator is drawn at level 1; onScroll compares it with screen so the indicators
     * are not redrawn on every scroll step.
     */
    private int screenIndicator = 0;
    private int pagesCount;
    private int cardsToPage;
    private int maxPageCount;

    /**
     * Running tasks are kept so onDestroy can cancel them and onScroll can replace an unfinished
     * image task.
     */
    private AsyncTask<Integer, Void, Void> mUpdateImages;
    private AsyncTask<Void, Void, Void> mSetupCardsTask;
    private AsyncTask<Integer, Void, Void> mRefreshCardsTask;
    /**
     * Pixel height available to the card stack, split among the cards by addPage.
     */
    private int contentHeight;

    private static final int MESSAGE_UPDATE_CARD_IMAGES = 1;
    private static final int MESSAGE_UPDATE_SCREEN_INDICATOR = 2;

    /**
     * Values for RefreshCardsTask's argument, which onPostExecute switches on.
     */
    private static final int TASK_ON_REMOVE_CARD = 1;
    private static final int TASK_ON_REFRESH_ACTIVITY = 2;
    /**
     * Minimum vertical travel in pixels for a fling; onFling also compares vertical velocity with
     * this same value.
     */
    private static final int SWIPE_MIN_DISTANCE = 20;
    private static final int SWIPE_THRESHOLD_VELOCITY = 5;
    public static Card card;
    public static Drawable cardFront;
    private LinearLayout container;
    /**
     * True while favoriteCard is slid up; it holds whatever slideUp or slideDown returned.
     */
    private boolean cardInUp;
    /**
     * True until the first onResume, which decides between building pages and refreshing them.
     */
    private boolean onStart;
    private Drawable imagePage;
    private Drawable imagePageCurent;
    /**
     * Cache of loaded Card objects, read and written by worker and UI threads, always under a lock
     * on this list.
     */
    private List<Card> favCards;
    private FavoritesButtonPanel mFavoritesButtonPanel;

    /**
     * The Handler that gets information back from the other threads and performs UI updates.
     */
    private static class HorisontalScrollHandler extends Handler {
        /**
         * For MESSAGE_UPDATE_CARD_IMAGES, msg.obj must be a CardsActivity, whose updateCardImages
         * is called on the handler's thread.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_CARD_IMAGES:
                    ((CardsActivity) msg.obj).updateCardImages();
                    break;
            }
        }
    }

    private final Handler mScrollHandler = new HorisontalScrollHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_favorites, null, false);
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        screenToUpdate = 0;
        screen = 0;
        // Five cards per page; addPage, the tasks and all index math into fcv rely on this value
        // staying fixed once pages exist.
        cardsToPage = 5;
        maxPageCount = 6;
        fcv = new ArrayList<FavoriteCardView>();
        favCards = new ArrayList<Card>();

        favoritesSwitcher = (HorizontalPager) findViewById(R.id.horizontal_pager);
        favoritesSwitcher.setOnScreenSwitchListener(mSwitchListener);
        favoritesSwitcher.setOnScrollListener(mOnScroll);
        pagingLayout = (LinearLayout) findViewById(R.id.paging);


        favorites = CardsDbHelper.getFavoriteIds(getActivity().getContentResolver());
        onStart = true;

        // Ceiling of size / cardsToPage: 12 favorites give 12 / 5 = 2, plus 1 for the remainder,
        // so 3 pages.
        pagesCount = favorites.size() / cardsToPage
                + ((favorites.size() % cardsToPage) > 0 ? 1 : 0);
        // An empty list still gets one page, so the pager always keeps page 0.
        pagesCount = pagesCount != 0 ? pagesCount : 1;
        container = (LinearLayout) findViewById(R.id.container);
        cardInUp = false;
        // Screen height minus 88dp converted to pixels.
        contentHeight = Config.get(getActivity()).getScreenHeight() - Utils.fromDipToPx(getActivity(), 88);
    }

    /**
     * Looks up views in the fragment's inflated layout, so it only works once onCreateView has
     * returned a view.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onPause() {
        System.gc();
        // A raised card is lowered before the fragment pauses.
        if (cardInUp) {
            cardInUp = favoriteCard.slideDown();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume builds the pages; later resumes only refresh them, since pages and
        // views already exist.
        if (onStart) {
            setupCards();
            onStart = false;
        } else {
            mRefreshCardsTask = new RefreshCardsTask().execute(TASK_ON_REFRESH_ACTIVITY);

        }
    }

    @Override
    public void onDestroy() {
        // The image task is interrupted if still running; the card tasks are cancelled without
        // interrupting their doInBackground.
        if (mUpdateImages != null && mUpdateImages.getStatus() != AsyncTask.Status.FINISHED) {
            mUpdateImages.cancel(true);
        }
        if (mSetupCardsTask != null) {
            mSetupCardsTask.cancel(false);
        }
        if (mRefreshCardsTask != null) {
            mRefreshCardsTask.cancel(false);
        }

        super.onDestroy();
    }

    /**
     * Creates every page first, so fcv holds pagesCount * cardsToPage views before SetupCardsTask
     * indexes into it.
     */
    private void setupCards() {
        for (int i = 0; i < pagesCount; i++)
            addPage(i);

        mSetupCardsTask = new SetupCardsTask();
        mSetupCardsTask.execute();
    }

    class SetupCardsTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... arg0) {
            List<Integer> favList = getFavorites();
            final Activity activity = getActivity();
            if (activity == null)
                return null;
            ContentResolver resolver = activity.getContentResolver();
            // Stops at the shorter of the id list and fcv, so ids beyond the built pages are
            // skipped.
            for (int i = 0; i < favList.size() && i < fcv.size(); i++) {
                final Card card = findOrGetCard(resolver, favList.get(i).intValue());
                if (card != null) {
                    // Reverses the order within a page: i = 0 gives 0 + 5 - 1 = 4, i = 4 gives 0,
                    // and i = 5 gives 5 + 5 - 1 = 9, so each page's first favorite sits in its
                    // last and tallest view.
                    final int position = cardsToPage * (i / cardsToPage) + cardsToPage - (i + 1 - i / cardsToPage * cardsToPage);
                    // Views are changed only on the UI thread; card and position are final copies
                    // captured by the Runnable.
                    activity.runOnUiThread(new Runnable() {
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
            // Chains a refresh, which loads images for the current page and shows either the cards
            // or the empty view.
            mRefreshCardsTask = new RefreshCardsTask().execute(TASK_ON_REFRESH_ACTIVITY);
        }
    }

    /**
     * Returns the cached Card with this id, or loads it from the database and caches it; returns
     * null when the database has no such card. The lock is not held during the database read.
     */
    private Card findOrGetCard(ContentResolver resolver, int id) {
        Card res;
        synchronized (favCards) {
            for (Card c : favCards)
                if (c.id == id)
                    return c;
        }
        res = CardsDbHelper.getCard(resolver, id);
        if (res != null) {
            synchronized (favCards) {
                favCards.add(res);
            }
        }
        return res;
    }

    /**
     * Drops the first cached Card with this id; breaking right after the remove stops iteration
     * over the modified list.
     */
    private void removeCard(int id) {
        synchronized (favCards) {
            for (Card c : favCards) {
                if (c.id == id) {
                    favCards.remove(c);
                    break;
                }
            }
        }
    }


    /**
     * Shows the card container when favorite ids remain, otherwise the empty view.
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
     * Page 0 uses the pager's existing first child; every other page gets a new full-size
     * RelativeLayout appended to the pager.
     */
    private void addPage(int pageNum) {
        if (pageNum != 0) {

            RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout r = new RelativeLayout(getActivity());
            r.setLayoutParams(pageParams);
            favoritesSwitcher.addView(r);
        }
        // With contentHeight 600, toFirst = 30 and height = 570 / 6 = 95.
        int toFirst = (int) (contentHeight * 0.05);
        int height = (contentHeight - toFirst) / (cardsToPage + 1);

        for (int i = 0; i < cardsToPage; i++) {
            FavoriteCardView fv = new FavoriteCardView(getActivity());
            fv.setTouchListener(this);
            fv.setListener(this);
            // View i gets height + toFirst + height * i, so in the example the heights are 125,
            // 220, 315, 410 and 505, each one step taller than the last.
            if (i == 0) {
                fv.setHeight(height + toFirst);
            } else {
                fv.setHeight(height + toFirst + height * i);
            }
            ((RelativeLayout) favoritesSwitcher.getChildAt(pageNum)).addView(fv);
            fcv.add(fv);
        }
        // The indicator row is one step high, 95 px in the example.
        LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) pagingLayout.getLayoutParams();
        par.height = height;
        pagingLayout.setLayoutParams(par);

        ImageView iv = new ImageView(getActivity());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(5, 0, 5, 0);
        iv.setLayoutParams(p);
        iv.setImageResource(R.drawable.ic_page_indicator_level);
        // Only the current page's indicator starts at level 1.
        if (pageNum == screen) {
            iv.setImageLevel(1);
        }
        pagingLayout.addView(iv);
    }

    /**
     * Page 0 is never removed. If the removed page is showing, the pager first moves back one
     * page.
     */
    private void removePage(int pageNum) {
        if (pageNum != 0) {
            if (pageNum == screen) {
                favoritesSwitcher.setCurrentScreen(pageNum - 1, true);
            }
            // Removes this page's views from the highest index down, so lower indices stay valid
            // while deleting; the size check skips indices fcv no longer has.
            for (int i = cardsToPage * pageNum + cardsToPage - 1; i >= cardsToPage * pageNum; i--) {
                if (fcv.size() > i)
                    fcv.remove(i);
            }
            favoritesSwitcher.removeViewAt(pageNum);
            pagingLayout.removeViewAt(pageNum);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (cardOpened) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The touched child's grandparent is cast to FavoriteCardView; touching a different
            // card first lowers the previously raised one.
            FavoriteCardView newFavoriteCard = (FavoriteCardView) v.getParent().getParent();
            if (favoriteCard != newFavoriteCard) {
                if (cardInUp)
                    cardInUp = favoriteCard.slideDown();
                favoriteCard = newFavoriteCard;
            }
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return true;
        }
    }

    private class UpdateImagesTask extends AsyncTask<Integer, Void, Void>{

        private List<FavoriteCardView> mCradsListShow;
        private List<FavoriteCardView> mCradsListHide;
        @Override
        protected void onPreExecute() {
            mCradsListShow = new ArrayList<FavoriteCardView>();
            mCradsListHide = new ArrayList<FavoriteCardView>();
        }
        @Override
        protected Void doInBackground(Integer... params) {
            // screenToUpdate is written here on the worker thread and read by onScroll on the UI
            // thread.
            screenToUpdate = params[0];
            for (int i = 0; i < pagesCount; i++) {
                for (int j = 0; j < cardsToPage; j++) {
                    // Relies on fcv holding at least pagesCount * cardsToPage views.
                    FavoriteCardView cv = fcv.get(cardsToPage * i + j);
                    if (cv.getCard() != null) {
                        // -1 hides the images on every page
                        if ((i == screen || i == screenToUpdate) && screenToUpdate != -1) {
                            // Views on the shown or target page that still show the default image
                            // get their front image loaded into the cache here, off the UI thread.
                            if (cv.defaultImage) {
                                mCradsListShow.add(cv);
                                ImageUtilities.getCachedCardImage(getActivity(), cv.getCard().frontFilename, ImageUtilities.DrawableType.favorite);
                            }
                        } else {
                            // Views on any other page that show a real image are queued for reset,
                            // and their cache entry is evicted.
                            if (!cv.defaultImage) {
                                mCradsListHide.add(cv);
                                ImageUtilities.removeCacheImage(cv.getCard().frontFilename, ImageUtilities.DrawableType.favorite);
                            }
                        }
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Back on the UI thread, the images prepared in doInBackground are read from the cache
            // and applied.
            for (FavoriteCardView cardView : mCradsListShow) {
                FastBitmapDrawable cached = ImageUtilities.getCachedCardImage(getActivity(), cardView.getCard().frontFilename, ImageUtilities.DrawableType.favorite);
                cardView.setImage(cached);
            }
            // Hidden views return to the default image and their cache entry is removed.
            for (FavoriteCardView cardView : mCradsListHide) {
                cardView.setDefaultImage();
                ImageUtilities.removeCacheImage(cardView.getCard().frontFilename, ImageUtilities.DrawableType.favorite);
            }
        }

    }

    HorizontalPager.OnScrollListener mOnScroll = new HorizontalPager.OnScrollListener() {
        // Receives the pager's horizontal offset. Page screen starts at screen * width, so an
        // offset below that reveals the previous page and one above it reveals the next.
        public void onScroll(int scrollX) {
            int screen = FavoritesFragment.this.screen;
            int width = Config.get(getActivity()).getScreenWidth();

            // Preloads the neighbour being revealed, first cancelling any unfinished image task.
            if (scrollX < screen * width) {
                if (screenToUpdate != FavoritesFragment.this.screen - 1) {
                    if (mUpdateImages != null && mUpdateImages.getStatus() != AsyncTask.Status.FINISHED) {
                        mUpdateImages.cancel(true);
                    }
                    mUpdateImages = new UpdateImagesTask();
                    mUpdateImages.execute(FavoritesFragment.this.screen - 1);
                }
            }
            if (scrollX > screen * width) {
                if (screenToUpdate != FavoritesFragment.this.screen + 1) {
                    if (mUpdateImages != null && mUpdateImages.getStatus() != AsyncTask.Status.FINISHED) {
                        mUpdateImages.cancel(true);
                    }
                    mUpdateImages = new UpdateImagesTask();
                    mUpdateImages.execute(FavoritesFragment.this.screen + 1);
                }
            }

            // The indicator switches at a quarter width. With width 480 and screen 1: an offset of
            // 600 or more selects page 2, falling below 600 returns to 1, 360 or less selects page
            // 0, and rising above 360 returns to 1.
            if (scrollX >= screen * width + width / 4 && screenIndicator != FavoritesFragment.this.screen + 1) {
                changeScreenIndicator(FavoritesFragment.this.screen + 1);
            } else if (scrollX < screen * width + width / 4 && screenIndicator - 1 == FavoritesFragment.this.screen) {
                changeScreenIndicator(screenIndicator - 1);
            } else if (scrollX <= screen * width - width / 4 && screenIndicator != FavoritesFragment.this.screen - 1) {
                changeScreenIndicator(FavoritesFragment.this.screen - 1);
            } else if (scrollX > screen * width - width / 4 && screenIndicator + 1 == FavoritesFragment.this.screen) {
                changeScreenIndicator(screenIndicator + 1);
            }
        }
    };

    HorizontalPager.OnScreenSwitchListener mSwitchListener = new HorizontalPager.OnScreenSwitchListener() {
        @Override
        public void onScreenSwitched(int screen) {
            FavoritesFragment.this.screen = screen;
        }
    };

    /**
     * Brings pages and views in line with the current favorite ids, then reloads images when run
     * as a plain refresh.
     */
    class RefreshCardsTask extends AsyncTask<Integer, Void, Void> {

        private int taskAction;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so pages can be added or removed here before the background
            // pass indexes fcv.
            favorites = CardsDbHelper.getFavoriteIds(getActivity().getContentResolver());
            pagesCount = favorites.size() / cardsToPage
                    + ((favorites.size() % cardsToPage) > 0 ? 1 : 0);
            pagesCount = pagesCount != 0 ? pagesCount : 1;
            // pDiff is the number of pages needed minus the number present; pages are added at the
            // end or removed from the end, one at a time.
            int pDiff = pagesCount - favoritesSwitcher.getChildCount();
            if (pDiff > 0) {
                for (int i = 0; i < pDiff; i++) {
                    addPage(favoritesSwitcher.getChildCount());
                }
            }

            if (pDiff < 0) {
                for (int i = 0; i < Math.abs(pDiff); i++) {
                    removePage(favoritesSwitcher.getChildCount() - 1);
                }
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Without an argument the task acts as a plain refresh.
            if (params.length > 0) {
                taskAction = params[0];
            } else {
                taskAction = TASK_ON_REFRESH_ACTIVITY;
            }
            final Activity activity = getActivity();
            if (activity == null)
                return null;
            // Read again because the list may have changed since onPreExecute. The loop bounds
            // are capped at the full pages fcv holds.
            favorites = CardsDbHelper.getFavoriteIds(activity.getContentResolver());
            pagesCount = favorites.size() / cardsToPage
                    + ((favorites.size() % cardsToPage) > 0 ? 1 : 0);
            pagesCount = pagesCount != 0 ? pagesCount : 1;
            pagesCount = Math.min(pagesCount, fcv.size() / cardsToPage);
            ContentResolver resolver = activity.getContentResolver();
            for (int i = 0; i < pagesCount; i++) {
                final int pageCopy = i;
                // Walks each page from its last view down. View j shows favorite cardsToPage*i +
                // (cardsToPage-1-j), the same reversed order SetupCardsTask uses: on page 0, j = 4
                // shows favorite 0 and j = 0 shows favorite 4.
                for (int j = cardsToPage - 1; j >= 0; j--) {
                    final int position = cardsToPage * i + j;
                    if (favorites.size() > cardsToPage * i + (cardsToPage - 1 - j)) {
                        // A view is rebound only when the id it shows differs from the favorite
                        // for its slot.
                        if (favorites.get(cardsToPage * i + (cardsToPage - 1 - j)) != fcv.get(position).getCardId()) {
                            final Card card = findOrGetCard(resolver, favorites.get(cardsToPage * i + (cardsToPage - 1 - j)));
                            if (card != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // On the current page the front image is set at once; other
                                    // pages wait for UpdateImagesTask.
                                    if (pageCopy == screen) {
                                        FastBitmapDrawable cached = ImageUtilities.getCachedCardImage(activity, card.frontFilename, ImageUtilities.DrawableType.favorite);
                                        fcv.get(position).setImage(cached);
                                    }
                                    // reSetCard is used for a view that already holds a card,
                                    // setCard for an empty one.
                                    if (fcv.get(position).getCard() != null) {
                                        fcv.get(position).reSetCard(card);
                                    } else {
                                        fcv.get(position).setCard(card);
                                    }
                                }
                            });
                        }
                    } else {
                        // No favorite remains for this slot: the view's card leaves the cache and
                        // the view is cleared.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeCard(fcv.get(position).getCardId());
                                fcv.get(position).reSetCard(null);
                            }
                        });
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a plain refresh reloads the current page's images; both cases then update the
            // empty view.
            switch (taskAction) {
                case TASK_ON_REMOVE_CARD:
                    break;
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
     * Enables the indicator at the given page and disables the rest, using the current page when
     * no argument is given. It toggles enabled state, while changeScreenIndicator sets image
     * levels.
     */
    private class ChangeScreenIndicatorTask extends AsyncTask<Integer, Void, Void> {
        private int toScreen;

        @Override
        protected Void doInBackground(Integer... params) {
            if (params.length > 0) {
                toScreen = params[0];
            } else {
                toScreen = screen;
            }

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

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_DISTANCE
                    && !cardInUp) {

                cardInUp = favoriteCard.slideUp();

            } else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_DISTANCE &&
                    cardInUp) {

                cardInUp = favoriteCard.slideDown();
            } else if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_DISTANCE &&
                    cardInUp) {

                cardOpened = true;
                favoriteCard.openCard();
            }
            return true;
        }
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Returns the current list itself while holding a lock on that list.
     */
    private List<Integer> getFavorites() {
        synchronized (favorites) {
            return favorites;
        }
    }

    /**
     * Replaces the list while holding both the fragment's lock and the old list's lock.
     */
    synchronized void setFavorites(List<Integer> favorites) {
        synchronized (this.favorites) {
            this.favorites = favorites;
        }
    }

    /**
     * Resets every view that shows a front image to its default image and drops that image from
     * the cache, covering views on all pages.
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
     * Clears cardOpened so onTouch handles touches again, then calls showCard(false) on the last
     * touched card; does nothing if no card has been touched yet.
     */
    public void showCard() {
        if (favoriteCard != null) {
            cardOpened = false;
            favoriteCard.showCard(false);
        }

    }


    /**
     * Sets level 1 on the indicator at toScreen and level 0 on all others, then records toScreen
     * for onScroll's comparisons. An index outside the pages leaves every indicator at level 0.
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


    @Override
    public void onShowMap(int id) {
        UIUtils.showOnMap(getActivity(), id);
    }

    @Override
    public void onShareCard(int id) {
        ShareActivity.show(getActivity(), ShareActivity.Type.card, id);
    }

    @Override
    public void onShowNews(int id) {
        UIUtils.showCardNews(getActivity(), id);
    }


}
