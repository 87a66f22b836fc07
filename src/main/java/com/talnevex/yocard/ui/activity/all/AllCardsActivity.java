/*
 * Lists all cards in a ListView with a search bar as its header, and loads card preview images in
 * a background pass over the rows currently on screen. A touch-up outside a fling posts a message
 * to a static Handler, which cancels any running pass and starts a new UpdateImagesTask; that task
 * fetches each waiting holder's cached preview and hands the holder to the UI thread, which fades
 * the image in. Row callbacks toggle info rows or open cards, news, maps and sharing, and a QR
 * scan result is passed to the search bar.
 */
package com.talnevex.yocard.ui.activity.all;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.activity.card.CardActivity;
import com.talnevex.yocard.ui.activity.share.ShareActivity;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.interf.OnInfoRowActionListener;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.view.BaseCardView;
import com.talnevex.yocard.ui.view.CardViewHolder;
import com.talnevex.yocard.ui.view.CardsSearchView;

import java.util.List;

public class AllCardsActivity extends ListActivity
        implements BaseCardView.OnPreviewCardListener, OnInfoRowActionListener {
    private static final String TAG = AllCardsActivity.class.getSimpleName();
    /**
     * QR_CODE_REQUEST and MESSAGE_UPDATE_CARD_IMAGE both equal 1 without clashing: one is an
     * activity request code, the other a Handler message code.
     */
    private static final int QR_CODE_REQUEST = 1;

    private static final int MESSAGE_UPDATE_CARD_IMAGE = 1;
    /**
     * Length in milliseconds of the fade started in onProgressUpdate.
     */
    private static final int COVER_TRANSITION_DURATION = 300;
    private static final int DELAY_SHOW_BOOK_COVERS = 550;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns the most recently created
     * instance that is not destroyed.
     */
    private static AllCardsActivity instance;

    private AllCardsAdapter allCardsAdapter;
    private CardsSearchView searchBarView;
    /**
     * Whether the last touch event ended the gesture; FingerTracker updates it on every event it
     * sees.
     */
    private boolean mFingerUp = true;
    private final Handler mScrollHandler = new ScrollHandler();
    private UpdateImagesTask mUpdateImageTask;
    /**
     * True from the moment an update message is posted until the next UpdateImagesTask starts, and
     * exposed through isPendingImagesUpdate.
     */
    private boolean mPendingImagesUpdate;
    /**
     * Latest scroll state reported by CardScrollManager; FingerTracker posts no update while it is
     * FLING.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private static AllCardsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_all_cards);

        // The header view is added before setListAdapter, because older ListView versions accept
        // addHeaderView only before an adapter is set.
        allCardsAdapter = new AllCardsAdapter(this);

        // search bar
        searchBarView = new CardsSearchView(this);

        // cards list
        ListView listView = getListView();

        listView.setOnScrollListener(new CardScrollManager());
        listView.addHeaderView(searchBarView, null, true);

        setListAdapter(allCardsAdapter);

        // Loads the card data into the adapter once the list and header are wired.
        allCardsAdapter.updateCards();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard and stops a running image pass so it stops touching the list while
        // the activity is not in front.
        searchBarView.hideSoftInput();
        cancelUpdateImages();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelUpdateImages();
        if (instance == this) {
            instance = null;
        }
    }

    /* ----- Scroll ------ */

    private void updateCardsImages() {
        // Starts a pass only when none exists or the last one finished; a task that is pending or
        // running is left alone rather than doubled.
        if (mUpdateImageTask == null || mUpdateImageTask.getStatus() == AsyncTask.Status.FINISHED) {
            mUpdateImageTask = new UpdateImagesTask();
            mUpdateImageTask.execute();
        }
    }

    private void cancelUpdateImages() {
        // Only a RUNNING task is cancelled and dropped; a PENDING one keeps its reference, so
        // updateCardsImages will not start a second task beside it.
        if (mUpdateImageTask != null && mUpdateImageTask.getStatus() == AsyncTask.Status.RUNNING) {
            // try to cancel in bg
            mUpdateImageTask.cancel(true);
            mUpdateImageTask = null;
        }
    }

    private void postUpdateCardImages() {
        Handler handler = mScrollHandler;

        // Queued update messages are removed before sending, so a burst of touch-ups leaves at
        // most one queued pass; the activity travels in msg.obj because the handler class is
        // static.
        Message msg = handler.obtainMessage(MESSAGE_UPDATE_CARD_IMAGE, this);
        handler.removeMessages(MESSAGE_UPDATE_CARD_IMAGE);
        mPendingImagesUpdate = true;
        handler.sendMessage(msg);
    }

    public int getScrollState() {
        return mScrollState;
    }

    public boolean isPendingImagesUpdate() {
        return mPendingImagesUpdate;
    }

    /* ----- Touch Listener ----- */

    private class FingerTracker implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();

            // UP and CANCEL both count as the finger leaving the screen; returning false lets the
            // list still handle the touch for scrolling and clicks.
            mFingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            if (mFingerUp && mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                postUpdateCardImages();
            }

            return false;
        }
    }

    /* ----- Scroll Listener ----- */

    private class CardScrollManager implements OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Only the state is recorded and onScroll does nothing, so image passes come from
            // touch events, not from scroll positions.
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    }

    /* ----- Thread ------ */

    class UpdateImagesTask extends AsyncTask<Void, CardViewHolder, Void> {
        @Override
        protected void onPreExecute() {
            mPendingImagesUpdate = false;

            Log.d(TAG, "updateCardsImages");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Walks only the rows currently attached to the ListView. Each row's first child must
            // be a LinearLayout whose children are card views; anything else is skipped. For each
            // BaseCardView whose holder still has queryImage set, the cached preview named by
            // holder.filename becomes the end image of the holder's transition, and the holder is
            // published.
            ListView listView = getListView();

            int childCount = listView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View row = listView.getChildAt(i);
                if (row == null) continue;
                row = ((ViewGroup) row).getChildAt(0);
                if (row == null || !(row instanceof LinearLayout)) continue;
                int count = ((ViewGroup) row).getChildCount();
                for (int j = 0; j < count; j++) {
                    View cardView = ((ViewGroup) row).getChildAt(j);
                    if (cardView == null) continue;
                    if (cardView instanceof BaseCardView) {
                        CardViewHolder holder = (CardViewHolder) cardView.getTag();
                        if (holder.queryImage) {
                            String imageUrl = holder.filename;
                            FastBitmapDrawable imageDrawable = ImageUtilities.getCachedCardImage(
                                    AllCardsActivity.this,
                                    imageUrl,
                                    ImageUtilities.DrawableType.preview);
                            holder.transition.setEnd(imageDrawable.getBitmap());

                            publishProgress(holder);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
        }

        @Override
        protected void onProgressUpdate(CardViewHolder... holders) {
            // Runs on the UI thread: shows the transition, fades it in over
            // COVER_TRANSITION_DURATION and clears queryImage, so later passes skip this holder
            // unless it is set again.
            for (CardViewHolder holder : holders) {
                holder.image.setImageDrawable(holder.transition);
                holder.transition.startTransition(COVER_TRANSITION_DURATION);
                holder.queryImage = false;
            }
        }
    }

    /* ----- Handler ------ */

    private static class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Cancels first so that a new pass reads the current rows; updateCardsImages then
            // starts only if no task is left pending.
            switch (msg.what) {
                case MESSAGE_UPDATE_CARD_IMAGE:
                    ((AllCardsActivity) msg.obj).cancelUpdateImages();
                    ((AllCardsActivity) msg.obj).updateCardsImages();
                    break;
            }
        }
    }

    /* ----- INFO ROW Management ----- */

    @Override
    public void onShowBranches(int cardId) {
        UIUtils.showOnMap(this, cardId);
    }

    @Override
    public void onInfoClicked(View v, int cardId) {
        // Acts only on the first visible holder with this card id. Scrolling is wanted when the
        // info row is attached and about to be shown; both runnables go to the list's message
        // queue in this order, so the row is toggled before the scroll.
        final ListView listView = getListView();
        final int id = cardId;

        List<CardViewHolder> visibleHolders = allCardsAdapter.getHolders();
        for (CardViewHolder holder : visibleHolders) {
            if (holder.cardId == id) {
                final View parent = (View) holder.infoRow.getParent();

                boolean scrollingNeeded = parent != null && holder.infoRow.getVisibility() != View.VISIBLE;

                // toggle info
                listView.post(new Runnable() {
                    public void run() {
                        allCardsAdapter.toggleInfoRow(id);
                    }
                });

                if (scrollingNeeded) {
                    listView.post(new Runnable() {
                        public void run() {
                            // Scrolls by the parent's current top so that the row moves to the top
                            // of the list; a parent at y=300 gives a 300 px scroll over 500 ms.
                            listView.smoothScrollBy(parent.getTop(), 500);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onCardClicked(int cardId) {
        CardActivity.show(this, cardId, false);
    }

    @Override
    public void onInfoRowShow() {
    }

    @Override
    public void onEditCard(int cardId) {
    }

    @Override
    public void onAddToFavorites(int cardId) {
        final int id = cardId;
        final View btn = null;
        toFavorites(id, btn);
    }

    @Override
    public void onShowNews(int cardId) {
        UIUtils.showCardNews(this, cardId);
    }

    @Override
    public void onShareCard(int cardId) {
        ShareActivity.show(this, ShareActivity.Type.card, cardId);
    }

    @Override
    public void onDeleteCard(int id) {
    }

    private void toFavorites(int id, final View v) {
    }

    /* ----- SearchBar ----- */

    public void startQrCodeScanner() {
        startActivityForResult(new Intent(this, CaptureActivity.class), QR_CODE_REQUEST);
    }

    private void deleteUserCard(int id) {
    }

    /* ----- QR code ----- */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case QR_CODE_REQUEST:
                    // Reads the scanned text from the QrCode extra of the returned intent and lets
                    // the search bar handle it.
                    String qrCode = data.getExtras().getString("QrCode");
                    searchBarView.onQrCodeScanned(qrCode);
                    break;
            }
        }
    }

    /* ----- SEARCH notifier ----- */

    public void searchCards() {
        // Runs the same adapter load used in onCreate.
        allCardsAdapter.updateCards();
    }

    /**
     * Marks the card as loading in the adapter while it is being received; the end and error
     * callbacks both remove the mark, so a failed transfer does not leave the card shown as
     * loading.
     */
    public void onReceiveNewCardStart(int cardId) {
        allCardsAdapter.addLoadingCard(cardId);
    }

    public void onReceiveNewCardEnd(int cardId) {
        allCardsAdapter.removeLoadingCard(cardId);
    }

    public void onReceiveNewCardError(int cardId) {
        // remove from loading list
        allCardsAdapter.removeLoadingCard(cardId);
    }
}
