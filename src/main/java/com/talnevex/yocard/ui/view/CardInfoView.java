/*
 * Shows one card's details in a row: name, description, points balance and a set of action
 * buttons. update() starts an asynchronous query for the card's URI with the InfoRowQuery
 * projection, and onQueryComplete() either fills the views from the first row or blanks them.
 * Button clicks and popup-menu selections both pass their view or item id to onOperation(), which
 * forwards the stored mCardId to the OnInfoRowActionListener. show() makes the row visible and
 * plays a grow animation whose start also notifies the listener.
 */
package com.talnevex.yocard.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.interf.OnInfoRowActionListener;
import com.talnevex.yocard.ui.quickaction.InfoRowMoreMenu;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.NotifyingAsyncQueryHandler;

public class CardInfoView extends FrameLayout implements View.OnClickListener,
        InfoRowMoreMenu.OnMenuClickListener, MenuBuilder.Callback,
        NotifyingAsyncQueryHandler.AsyncQueryListener {

    private static final String TAG = CardInfoView.class.getSimpleName();

    private Context mContext;
    private TextView cardNameView;
    private TextView cardDescriptionView;
    private View textContainerView;

    private ImageButton showOnMapButton;
    private ImageButton addToFavButton;
    private ImageButton shareCardButton;
    private ImageButton showNewsButton;
    private ImageButton deleteCardButton;
    private ImageButton showExtendedMenuButton;

    private boolean isInFavorites;
    private int mCardId;
    private OnInfoRowActionListener mActionListener;
    private Animation mShowAnimation;
    private View mBottomGradient;
    private TextView mPointsView;

    private MenuPopupHelper menuPopupHelper;

    private NotifyingAsyncQueryHandler mAsyncContentHandler;

    private Handler mHandler = new Handler();

    /**
     * Calls onInfoRowShow when the show animation starts, not when it ends, so the listener reacts
     * while the row is still growing.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            if (mActionListener != null) {
                mActionListener.onInfoRowShow();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };

    /*
     * Cache loaded cards
     */
    private SparseArray<Card> cacheCardList = new SparseArray<Card>();

    public CardInfoView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates info_row directly into this FrameLayout because attachToRoot is true, so the
        // findViewById calls below search that layout.
        mInflater.inflate(R.layout.info_row, this, true);
        // Width fills the parent and height wraps the content, so the row's height follows the
        // text and button layout.
        setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        showOnMapButton = (ImageButton) findViewById(R.id.show_on_map);
        showOnMapButton.setOnClickListener(this);

        addToFavButton = (ImageButton) findViewById(R.id.add_to_fav);
        addToFavButton.setOnClickListener(this);

        shareCardButton = (ImageButton) findViewById(R.id.share_card);
        shareCardButton.setOnClickListener(this);

        showNewsButton = (ImageButton) findViewById(R.id.news);
        showNewsButton.setOnClickListener(this);

        deleteCardButton = (ImageButton) findViewById(R.id.delete);
        deleteCardButton.setOnClickListener(this);

        showExtendedMenuButton = (ImageButton) findViewById(R.id.more);
        showExtendedMenuButton.setOnClickListener(this);

        textContainerView = findViewById(R.id.text_container);
        cardNameView = (TextView) findViewById(R.id.card_name);
        cardDescriptionView = (TextView) findViewById(R.id.info_text);
        mPointsView = (TextView) findViewById(R.id.card_points_balance);

        mShowAnimation = AnimationUtils
                .loadAnimation(mContext, R.anim.grow_from_top);
        mShowAnimation.setAnimationListener(mAnimationListener);

        mBottomGradient = findViewById(R.id.bottom_gradient);

        // The popup items reuse R.id.delete and R.id.edit as item ids, so onMenuItemSelected can
        // route them through the same onOperation switch as the buttons.
        MenuBuilder mMenuBuilder = new MenuBuilder(context);

        mMenuBuilder.add(0, R.id.delete, 0, context.getString(R.string.delete));
        mMenuBuilder.add(0, R.id.edit, 0, context.getString(R.string.edit));
        mMenuBuilder.setCallback(this);
        // Anchored to the "more" button, so the popup opens next to it when onOperation receives
        // R.id.more.
        menuPopupHelper = new MenuPopupHelper(context, mMenuBuilder, showExtendedMenuButton, true);
    }

    public void setInfoRowActionListener(OnInfoRowActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Stores the id before the query runs, so button actions target the new card at once, even
     * before its data arrives.
     */
    public void update(int cardId) {
        mCardId = cardId;
        // The handler is created on the first call and reused afterwards, so all queries report
        // back to this view's onQueryComplete.
        if (mAsyncContentHandler == null) {
            mAsyncContentHandler = new NotifyingAsyncQueryHandler(getContext()
                    .getContentResolver(), this);
        }
        Uri cardUri = ProviderContract.Cards.buildUri(Integer.toString(cardId));
        mAsyncContentHandler.startQuery(cardUri, InfoRowQuery.PROJECTION);
    }

    /**
     * Expects the cursor to be positioned on a row whose columns follow the InfoRowQuery
     * projection order.
     */
    private void updateInfoFromCursor(Cursor cursor) {
        // Only the integer value 1 counts as a favorite. Image level 1 or 0 selects the icon
        // state, and onOperation toggles the same pair.
        isInFavorites = cursor.getInt(InfoRowQuery.IS_FAVORITE) == 1;
        addToFavButton.setEnabled(true);
        addToFavButton.setImageLevel(isInFavorites ? 1 : 0);

        shareCardButton.setEnabled(true);

        // Map is available only when branch_count is positive, and news only when the news URL is
        // neither null nor empty.
        showOnMapButton.setEnabled(cursor.getInt(InfoRowQuery.BRANCH_COUNT) > 0);
        showNewsButton.setEnabled(!TextUtils.isEmpty(cursor.getString(InfoRowQuery.NEWS_URL)));

        cardNameView.setText(cursor.getString(InfoRowQuery.NAME));
        cardDescriptionView.setText(cursor.getString(InfoRowQuery.DESCRIPTION));

        // With points enabled, the balance is formatted into points_info_row_text. For example, a
        // balance of 150 becomes the string's argument. Otherwise the view is removed from the
        // layout.
        if( cursor.getInt(InfoRowQuery.IS_POINTS_ENABLED) == 1 ){
            mPointsView.setVisibility(View.VISIBLE);
            mPointsView.setText(mContext.getString(R.string.points_info_row_text, cursor.getInt(InfoRowQuery.POINTS_BALANCE)));
        }
        else{
            mPointsView.setVisibility(View.GONE);
        }

        // User cards hide the standalone delete button and show the "more" button, whose popup
        // offers both delete and edit. Other card types get only the direct delete button.
        if (cursor.getInt(InfoRowQuery.CARD_TYPE) == BaseCard.Type.USER.code()) {
            deleteCardButton.setEnabled(true);
            deleteCardButton.setVisibility(View.GONE);
            showExtendedMenuButton.setVisibility(View.VISIBLE);
        } else {
            deleteCardButton.setEnabled(true);
            deleteCardButton.setVisibility(View.VISIBLE);
            showExtendedMenuButton.setVisibility(View.GONE);
        }
        // Shows the bottom gradient when the description's measured height is at least the
        // info_row_max_text_height dimension. Below that height the gradient is hidden.
        final int maxHeight = getContext().getResources().getDimensionPixelSize(
                R.dimen.info_row_max_text_height);
        if (cardDescriptionView.getMeasuredHeight() >= maxHeight) {
            mBottomGradient.setVisibility(View.VISIBLE);
        } else {
            mBottomGradient.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same view rules as updateInfoFromCursor, reading from a Card object. A null card
     * leaves the views unchanged.
     */
    private void updateInfoFromCard(Card card) {
        if (card != null) {
            isInFavorites = card.isFavorite;
            addToFavButton.setEnabled(true);
            addToFavButton.setImageLevel(isInFavorites ? 1 : 0);

            shareCardButton.setEnabled(true);

            showOnMapButton.setEnabled(card.haveShops());
            showNewsButton.setEnabled(card.haveNews());

            cardNameView.setText(card.getName());
            cardDescriptionView.setText(card.getDescription());

            if( card.isPointsEnabled() ){
                mPointsView.setVisibility(View.VISIBLE);
                mPointsView.setText(mContext.getString(R.string.points_info_row_text, card.getPointsBalance()));
            }
            else{
                mPointsView.setVisibility(View.GONE);
            }

            if (card.isUserCard()) {
                deleteCardButton.setEnabled(true);
                deleteCardButton.setVisibility(View.GONE);
                showExtendedMenuButton.setVisibility(View.VISIBLE);
            } else {
                deleteCardButton.setVisibility(View.VISIBLE);
                showExtendedMenuButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets to an empty, inactive state: no text, points hidden, favorite icon at level 0, and a
     * visible but disabled delete button in place of the "more" menu.
     */
    private void clearCardInfo() {
        addToFavButton.setImageLevel(0);
        addToFavButton.setEnabled(false);

        showOnMapButton.setEnabled(false);
        showNewsButton.setEnabled(false);
        shareCardButton.setEnabled(false);
        cardNameView.setText("");
        cardDescriptionView.setText("");

        mPointsView.setVisibility(View.GONE);

        deleteCardButton.setVisibility(View.VISIBLE);
        deleteCardButton.setEnabled(false);
        showExtendedMenuButton.setVisibility(View.GONE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        onOperation(v.getId());
    }

    /**
     * Shared entry point for clicks, popup-menu items and the OnMenuClickListener callback. Each
     * case except R.id.more forwards mCardId only when a listener is set. Unknown ids do nothing.
     */
    public void onOperation(int id) {
        switch (id) {

            case R.id.more:
                menuPopupHelper.show();
                break;

            case R.id.delete:
                if (mActionListener != null)
                    mActionListener.onDeleteCard(mCardId);
                break;

            case R.id.add_to_fav:
                // The icon flips at once, before the listener acts. For example, a row showing
                // level 0 switches to level 1. The listener receives only the card id, not the new
                // state.
                isInFavorites = !isInFavorites;
                addToFavButton.setImageLevel(isInFavorites ? 1 : 0);
                if (mActionListener != null)
                    mActionListener.onAddToFavorites(mCardId);
                break;

            case R.id.share_card:
                if (mActionListener != null)
                    mActionListener.onShareCard(mCardId);
                break;

            case R.id.show_on_map:
                if (mActionListener != null)
                    mActionListener.onShowBranches(mCardId);
                break;

            case R.id.news:
                if (mActionListener != null)
                    mActionListener.onShowNews(mCardId);
                break;

            case R.id.edit:
                if (mActionListener != null) {
                    mActionListener.onEditCard(mCardId);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Visibility must be set before the animation starts, so the grow animation runs on a visible
     * view.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        startAnimation(mShowAnimation);
    }

    public void hide() {
    }

    @Override
    public void onMenuClick(View v) {
        onOperation(v.getId());
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        onOperation(item.getItemId());
        return false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // An empty cursor makes moveToFirst() return false, so a card with no matching row clears
        // the view.
        if (cursor.moveToFirst()) {
            updateInfoFromCursor(cursor);
        } else {
            clearCardInfo();
        }
    }

    /**
     * Each index constant must match its column's position in PROJECTION. The eighth column is
     * named by the literal "branch_count" and is read at index 7.
     */
    private interface InfoRowQuery {
        String[] PROJECTION = { CardsTable.isFavorite.name(),
                CardsTable.news_url.name(), CardsTable.name.name(),
                CardsTable.Description.name(), CardsTable.is_points_enabled.name(),
                CardsTable.point_balance.name(), CardsTable.card_type.name(), "branch_count"
        };

        int IS_FAVORITE = 0;
        int NEWS_URL = 1;
        int NAME = 2;
        int DESCRIPTION = 3;
        int IS_POINTS_ENABLED = 4;
        int POINTS_BALANCE = 5;
        int CARD_TYPE = 6;
        int BRANCH_COUNT = 7;
    }

    @SuppressWarnings("unused")
    private class UpdateInfoTask extends
            AsyncTask<Integer, Void, Card> {

        private boolean mFromCache;

        @Override
        protected void onPreExecute() {

            if (cacheCardList.get(mCardId) != null) {
                mFromCache = false;
                updateInfoFromCard(cacheCardList.get(mCardId));
            } else {
                clearCardInfo();
            }
        }

        @Override
        protected Card doInBackground(Integer... args) {
            final ContentResolver resolver = getContext().getContentResolver();
            Card card = CardsDbHelper.getCard(resolver, mCardId);
            if (card != null) {
                final boolean haveShops = BranchesDbHelper.cardHaveShops(resolver, card.id);
                card.setHaveShops(haveShops);
            }
            return card;
        }

        @Override
        protected void onPostExecute(Card card) {
            if (card != null) {
                updateInfoFromCard(card);
                if (mFromCache == false) {
                    ObjectAnimator.ofInt(textContainerView, "height", 0,
                            textContainerView.getHeight()).setDuration(1000).start();
                    cacheCardList.put(card.id, card);
                }
            } else {
                clearCardInfo();
            }
        }
    }

    /*
     * Observer to track updates in Card table
     */
    private class InfoRowObserver extends ContentObserver {
        public InfoRowObserver() {
            super(mHandler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        /**
         * Re-runs the same card query for the current mCardId, so the reloaded row arrives through
         * onQueryComplete.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Utils.logError(TAG, "Uri data changed!");
            mAsyncContentHandler.startQuery(ProviderContract.Cards.buildUri(Integer
                    .toString(mCardId)), InfoRowQuery.PROJECTION);
        }

    }

}
