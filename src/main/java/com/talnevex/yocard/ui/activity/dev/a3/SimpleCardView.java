/*
 * A card tile that inflates a layout holding the card image, an info button, a progress bar,
 * attention and status icons and a folder backdrop, and fills them from one row of the cards
 * provider. setCard reads the row by fixed column indexes and sets every icon's visibility, while
 * updateImage either shows a cached preview at once or starts an UpdateCardImageTask that fades
 * the bitmap in later. Drag-and-drop feedback sits on top: folder and move modes animate the card
 * and are tracked in mEnteredFolder, mEnteredMove and mLastMoveDirection, and entering one mode
 * first leaves the other. cleanup resets those flags and stops every animation, and getDragView
 * snapshots the view into a DragView shadow that turns red while mEnteredDelete is set.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;
import com.talnevex.yocard.ui.sync.OneTask;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class SimpleCardView extends FrameLayout implements View.OnClickListener {
    public static final String NAME = "CardView";

    private static final String TAG = "CardView";

    private static final int CARD_TRANSITION_DURATION = 300;

    /**
     * Id of the shown card row; it builds the provider Uri for the info button and the observer,
     * and 0 or -1 make updateSelf return without querying.
     */
    public int mCardId;
    private boolean mIsCategory;
    private int mCardKind;
    private boolean mIsUpdatedUserCard;
    private boolean mIsVisibleForUser;
    private int currentPosition = -1;
    private ObjectAnimator translateY;
    private ObjectAnimator translateX;
    private TranslateAnimation translateAnimation;
    private Point mOldPosition;
    private OnCardClickListener mCardListener;


    private View mCardContainer;
    private ImageView mCardImageView;
    private ImageButton mInfoButton;
    private ProgressBar mProgressBar;
    /**
     * Starts empty so the first updateImage call always loads.
     */
    private String mImageName = "";
    private FastBitmapDrawable mEmptyCardImage;
    /**
     * At most one outstanding image load; a newer load cancels and replaces it.
     */
    private UpdateCardImageTask mUpdateImageTask;
    private ImageView mAttentionIcon;
    private View mBackFolderImage;
    /**
     * AnimatorSet created lazily by createAnimation and reused by every startAnimation(Point,
     * Point) call.
     */
    Animator animation = null;
    /**
     * Gravity constant of the current move mode, reset to -1 by exitMove and cleanup; before any
     * move it is 0, and like -1 it matches no case in getPositionByDirection, so it maps to the
     * origin.
     */
    private int mLastMoveDirection;
    boolean mEnteredFolder = false;
    boolean mEnteredMove = false;
    private Context context;

    private ImageView mClientStatusIcon;
    DragView mDragView;
    public boolean cardSeted;

    public SimpleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.item_card_view, this);
        // Lets children draw outside their own bounds, so the folder backdrop scaled to 1.1 is not
        // clipped.
        setClipChildren(false);

        mCardContainer = findViewById(R.id.card_container);
        mCardImageView = (ImageView) findViewById(R.id.card);
        mInfoButton = (ImageButton) findViewById(R.id.button);
        // The info button cannot take focus but still sends its clicks to onClick.
        mInfoButton.setFocusable(false);
        mInfoButton.setFocusableInTouchMode(false);
        mInfoButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.card_progress_bar);
        mAttentionIcon = (ImageView) findViewById(R.id.attention_icon);
        mBackFolderImage = findViewById(R.id.card_folder);

        mClientStatusIcon = (ImageView) findViewById(R.id.status_icon);
    }

    public SimpleCardView(Context context) {
        this(context, null);
    }

    public void setOnCardListener(OnCardClickListener cardListener) {
        mCardListener = cardListener;
    }

    /**
     * Cancels and drops any unfinished load before starting a new one for the current mImageName,
     * so the field only ever holds the newest request.
     */
    public void forceUpdateCardDrawable() {

        // Cancel the current Card update task if necessary
        if (mUpdateImageTask != null && mUpdateImageTask.getStatus() != OneTask.Status.FINISHED) {
            mUpdateImageTask.cancel(true);
            mUpdateImageTask = null;
        }

        // Enqueue a new task to update the card
        mUpdateImageTask = new UpdateCardImageTask(context, this);
        mUpdateImageTask.execute(mImageName);
    }

    public int getCardId() {
        return mCardId;
    }

    /**
     * Re-reads this card's row with CardsDragAdapter.CardQuery.PROJECTION, the column order
     * setCard's fixed indexes rely on, and always closes the cursor.
     */
    protected void updateSelf() {
        if (mCardId == 0 || mCardId == -1) {
            return;
        }

        final ContentResolver resolver = getContext().getContentResolver();

        final Cursor cursor = resolver.query(ProviderContract.Cards.buildUri(Integer.toString(mCardId)), CardsDragAdapter.CardQuery.PROJECTION, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                setCard(cursor);
            }
            cursor.close();
        }
    }

    /**
     * The cursor must already be on a row. Columns used: 0 id, 1 image name, 3 type code, 4 info
     * flag, 5 updated flag, 8 program id, 9 state, 10 client status, 11 user-card flag. Always
     * returns true.
     */
    public boolean setCard(Cursor cursor) {
        int cardId = cursor.getInt(0);


        // A value of 1 marks a user card, whose image is reloaded every time even when the name is
        // unchanged.
        final boolean isUserCard = cursor.getInt(11)==1? true : false;
        updateImage(cursor.getString(1), isUserCard);

        BaseCard.Type type = BaseCard.Type.byCode(cursor.getInt(3));
        mCardId = cardId;
        mIsCategory = (type == BaseCard.Type.CATEGORY);


        // While MainActivity.DRAGGING is set, a hidden tile stays hidden; otherwise a reused tile
        // is shown again.
        if (getVisibility() != View.VISIBLE && !MainActivity.DRAGGING) {
            setVisibility(View.VISIBLE);
        }
        // A reused tile may still carry a move animation or a selection from an earlier card, so
        // both are reset here.
        if (getAnimation() != null) {
            clearAnimation();
        }

        if (isSelected()) {
            setSelected(false);
        }

        if (mIsCategory)
            mCardImageView.setBackgroundDrawable(null);
        else
            mCardImageView.setBackgroundResource(R.drawable.bg_card_shadow_selector);
        mBackFolderImage.setVisibility(mIsCategory ? VISIBLE : INVISIBLE);

        // Image level of the info button: bit 0 marks a loyalty program and bit 1 the flag in
        // column 4. For example, a loyalty card with that flag gets 1 + 2 = 3, and a card with
        // neither gets 0.
        int level = 0;

        // check loyalty card
        final int PROGRAM_ID = 8;
        int programId = cursor.getInt(PROGRAM_ID);
        // A program id of 0 or -1 is treated as no program.
        boolean isLoyalty  = programId!=-1 && programId!=0;
        if (isLoyalty) level++;

        if (cursor.getInt(4) == 1) {
            level += 2;
        }
        mInfoButton.setImageLevel(level);

        mInfoButton.setVisibility(mIsCategory ?INVISIBLE : VISIBLE);
        mProgressBar.setVisibility(GONE);

        boolean isUpdated = cursor.getInt(5)==1;
        // Only server cards show the attention icon: the in-review icon takes precedence,
        // otherwise the updated icon appears when column 5 is 1. All other types hide it.
        boolean isInReview = cursor.getInt(9) == Card.State.IN_REVIEW.code();
        if (type == BaseCard.Type.SERVER) {
                if (isInReview) {
                        mAttentionIcon.setImageResource(R.drawable.ic_card_in_review);
                        mAttentionIcon.setVisibility(VISIBLE);
                } else {
                        mAttentionIcon.setImageResource(R.drawable.ic_updated);
                        mAttentionIcon.setVisibility(isUpdated ? VISIBLE : GONE);
                }
        } else {
                mAttentionIcon.setVisibility(GONE);
        }

        int status = cursor.getInt(10);
        // Only status 4 shows the negative client icon; any other value hides it.
        if (status == 4) {
                mClientStatusIcon.setVisibility(VISIBLE);
                mClientStatusIcon.setImageResource(R.drawable.ic_client_status_negative);
        } else {
                mClientStatusIcon.setVisibility(GONE);
        }

        return true;
    }

    /**
     * Reloads when forced, when no name is held yet, or when the name changed; an equal name that
     * is not forced leaves the view untouched. On a cache miss or an empty name the image is
     * cleared and a background load starts; on a cache hit the bitmap is set at once, without the
     * fade.
     */
    private void updateImage(String image, boolean forseUpdate) {
        boolean updateImage = false;

        if (forseUpdate || (TextUtils.isEmpty(mImageName) || !mImageName.equals(image))) {
            updateImage = true;
        }
        if (!updateImage) {
            return;
        }
        mImageName = image;

        // Take action to update the drawable if necessary
        if (TextUtils.isEmpty(mImageName) || !ImageUtilities.cardImageInMemoryCache(ImageUtilities.DrawableType.preview, mImageName)) {
            mCardImageView.setImageDrawable(null);
            forceUpdateCardDrawable();

        } else {
            // Drops a pending load for an earlier image before the cached bitmap is shown.
            if (mUpdateImageTask != null && mUpdateImageTask.getStatus() != OneTask.Status.FINISHED) {
                mUpdateImageTask.cancel(true);
                mUpdateImageTask = null;
            }
            FastBitmapDrawable d = ImageUtilities.getCachedCardImage(getContext(), mImageName, ImageUtilities.DrawableType.preview);
            mCardImageView.setImageBitmap(d.getBitmap());
        }
    }

    /**
     * Used by the background task's onPostExecute; the fade starts as soon as the drawable is set.
     */
    public void setImage(Bitmap image) {
        SimpleFadeDrawable fadeDrawable = new SimpleFadeDrawable(getResources(), image);
        mCardImageView.setImageDrawable(fadeDrawable);
        fadeDrawable.startFadeIn();
    }

    public boolean getAttentionVisible() {
        return mAttentionIcon.getVisibility() == VISIBLE;
    }

    /**
     * Both rotate methods animate only the card container, not the whole tile.
     */
    public void rotateCard(Animation animation) {
        mCardContainer.startAnimation(animation);
    }

    public void rotateCardBack(Animation animation) {
        mCardContainer.startAnimation(animation);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.button:
                if (mCardListener != null) {
                    mCardListener.onOpenCardInfo(mCardImageView, ProviderContract.Cards.buildUri(Integer.toString(mCardId)));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Overload that slides the tile between two translation offsets rather than layout positions.
     * For example, old (-100, 0) to new (0, 0) slides it in from 100 px to the left over 300 ms.
     * The clearAnimation call first stops any view animation, such as a move wobble.
     */
    public void startAnimation(Point oldPoint, Point newPoint) {
        clearAnimation();
        createAnimation();
        translateX.setFloatValues((float) oldPoint.x, (float) newPoint.x);
        translateY.setFloatValues((float) oldPoint.y, (float) newPoint.y);
        animation.start();
    }

    /**
     * Built once: the zero start values are placeholders that startAnimation overwrites, and
     * mOldPosition records the layout position only at first creation.
     */
    private void createAnimation() {
        if (animation == null) {
            animation = new AnimatorSet();
            translateX = ObjectAnimator.ofFloat(this, "translationX", 0);
            translateY = ObjectAnimator.ofFloat(this, "translationY", 0);
            ((AnimatorSet) animation).playTogether(translateX, translateY);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(CARD_TRANSITION_DURATION);
            mOldPosition = new Point(getLeft(), getTop());
        }
    }

    public boolean isFolderEntered() {
        return mEnteredFolder;
    }

    /**
     * Does nothing if already in folder mode. A category's backdrop is already visible and grows
     * from 1 to 1.1; for other cards the backdrop grows from 0 to 1.1 around the centre while the
     * container shrinks to half size and shifts 10 px right. Fill-after holds those end states
     * until exitFolder or cleanup.
     */
    public void enterFolder() {
        if (!mEnteredFolder) {

            if (mEnteredMove)
                exitMove();

            mBackFolderImage.setVisibility(VISIBLE);
            ScaleAnimation scale1;
            if (mIsCategory)
                scale1 = new ScaleAnimation(1, 1.1f, 1, 1.1f, getWidth()/2, getHeight()/2);
            else
                scale1 = new ScaleAnimation(0, 1.1f, 0, 1.1f, getWidth()/2, getHeight()/2);

            scale1.setDuration(CARD_TRANSITION_DURATION);
            scale1.setFillAfter(true);
            scale1.setFillEnabled(true);
            // Draws the backdrop above other content while it scales.
            scale1.setZAdjustment(Animation.ZORDER_TOP);
            mBackFolderImage.startAnimation(scale1);

            if (!mIsCategory) {
                final AnimationSet animationSet = new AnimationSet(true);
                ScaleAnimation scale2 = new ScaleAnimation(1, .5f, 1, .5f);
                TranslateAnimation translate = new TranslateAnimation(0, 10, 0, 0);
                animationSet.addAnimation(scale2);
                animationSet.addAnimation(translate);
                animationSet.setDuration(CARD_TRANSITION_DURATION);
                animationSet.setFillAfter(true);
                animationSet.setFillEnabled(true);
                mCardContainer.startAnimation(animationSet);
            }

            mInfoButton.setVisibility(INVISIBLE);
            mEnteredFolder = true;
        }
    }

    /**
     * The reverse scale has no fill-after, so the backdrop returns to its natural size. For
     * non-category cards the container's animation is cleared, so it snaps back to full size, and
     * the backdrop is hidden; a category keeps its backdrop, as setCard shows it.
     */
    public void exitFolder() {
        if (mEnteredFolder) {

            Animation scale1;
            if (mIsCategory)
                scale1 = new ScaleAnimation(1.1f, 1, 1.1f, 1, getWidth()/2, getHeight()/2);
            else
                scale1 = new ScaleAnimation(1.1f, 0, 1.1f, 0, getWidth()/2, getHeight()/2);

            scale1.setDuration(CARD_TRANSITION_DURATION);
            mBackFolderImage.startAnimation(scale1);

            if (!mIsCategory) {
                mCardContainer.clearAnimation();
                mInfoButton.setVisibility(VISIBLE);
                mBackFolderImage.setVisibility(INVISIBLE);
            }
            mEnteredFolder = false;
            Utils.logError(TAG, "exitFolder");
        }
    }

    public boolean isMoveEntered() {
        return mEnteredMove;
    }


    /**
     * Ignores a repeat of the current direction. Otherwise it slides from the old direction's
     * half-size offset to the new one, then wobbles 10 px toward the new direction every 200 ms,
     * endlessly and in reverse. For example, on a 200×100 tile, moving from LEFT to TOP goes from
     * (-100, 0) to (0, -50) with a (0, -10) wobble.
     */
    public void enterMove(int direction) {
        if (mEnteredMove && mLastMoveDirection == direction) {
            return;
        }
        // The old offset must be computed before mLastMoveDirection is overwritten below.
        Point oldPos = getPositionByDirection(mLastMoveDirection, getWidth()/2, getHeight()/2);
        Point newPos = getPositionByDirection(direction, getWidth()/2, getHeight()/2);
        Point animPos = getPositionByDirection(direction, 10, 10);


        mLastMoveDirection = direction;

        // exit folder mode
        if (mEnteredFolder)
            exitFolder();


        // Without a shared interpolator, each child keeps its own easing.
        AnimationSet animationSet = new AnimationSet(false);
        Animation translate = new TranslateAnimation(oldPos.x, newPos.x, oldPos.y, newPos.y);
        translate.setDuration(CARD_TRANSITION_DURATION);
        translate.setInterpolator(new DecelerateInterpolator());
        translate.setFillAfter(true);
        translate.setFillEnabled(true);
        Animation translate2 = new TranslateAnimation(0, animPos.x, 0, animPos.y);
        translate2.setDuration(CARD_TRANSITION_DURATION-100);
        translate2.setInterpolator(new AccelerateDecelerateInterpolator());
        translate2.setRepeatCount(Animation.INFINITE);
        translate2.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(translate);
        animationSet.addAnimation(translate2);

        clearAnimation();
        startAnimation(animationSet);

        mEnteredMove = true;
    }

    /**
     * Returns an offset pointing toward the given side: TOP and LEFT negate the offset, RIGHT and
     * BOTTOM keep it, and any other value, including combined flags, yields (0, 0).
     */
    private static Point getPositionByDirection(int direction, int offsetX, int offsetY) {
        Point pos = new Point(0, 0);
        switch (direction) {
            case Gravity.TOP:
                pos.y = offsetY*(-1);
                break;
            case Gravity.LEFT:
                pos.x = offsetX*(-1);
                break;
            case Gravity.RIGHT:
                pos.x = offsetX;
                break;
            case Gravity.BOTTOM:
                pos.y = offsetY;
                break;
        }
        return pos;
    }

    /**
     * Slides back from the last direction's offset to the origin. clearAnimation also stops the
     * endless wobble, and with no fill-after the tile ends at rest.
     */
    public void exitMove() {
        if (mEnteredMove) {
            Point oldPos = getPositionByDirection(mLastMoveDirection, getWidth()/2, getHeight()/2);
            Animation translate = new TranslateAnimation(oldPos.x, 0, oldPos.y, 0);
            translate.setDuration(CARD_TRANSITION_DURATION);
            translate.setInterpolator(new DecelerateInterpolator());

            clearAnimation();
            startAnimation(translate);

            mEnteredMove = false;
            mLastMoveDirection = -1;
            Utils.logError(TAG, "exitMove");
        }
    }

    public int getLastMoveDirection() {
        return mLastMoveDirection;
    }

    /**
     * Resets all mode flags and clears animations on the tile, container and backdrop without
     * playing any exit animation; visibilities are left for setCard to set.
     */
    public void cleanup() {
        mLastMoveDirection = -1;
        mEnteredFolder = false;
        mEnteredMove = false;
        clearAnimation();
        mCardContainer.clearAnimation();
        mBackFolderImage.clearAnimation();
    }

    /**
     * Read by DragView.doDraw to tint the drag shadow.
     */
    private boolean mEnteredDelete = false;

    /**
     * Reuses one DragView and refreshes its snapshot on each call. The bitmap is handed over
     * through Bitmap.createBitmap before the drawing cache is disabled, because disabling destroys
     * the cache.
     */
    public com.talnevex.yocard.ui.view.drag.DragShadowBuilder getDragView() {
        if (mDragView == null) {
            mDragView = new DragView();
        }

        setDrawingCacheEnabled(true);
        buildDrawingCache();
        mDragView.setViewBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);

        return mDragView;
    }

    /**
     * Hides the tile during a drag; endDragAnimation shows it again and restores the info button
     * only for non-category cards.
     */
    public void startDragAnimation() {
        clearAnimation();
        setVisibility(INVISIBLE);
        mInfoButton.setVisibility(INVISIBLE);
    }

    public void endDragAnimation() {
                if (!mIsCategory) mInfoButton.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
    }

    /**
     * Only stored by setInFolder; no method here reads it.
     */
    boolean inFolder = false;

    public void setInFolder(boolean inFolder) {
        this.inFolder = inFolder;
    }

    /**
     * Drag shadow drawn from the view snapshot at alpha 150 of 255, with a semi-transparent red
     * SRC_ATOP filter while mEnteredDelete is set.
     */
    class DragView implements com.talnevex.yocard.ui.view.drag.DragShadowBuilder {

        private Matrix matrix = new Matrix();
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap mViewBitmap;
        private ColorFilter mFilter;

        public DragView() {
            matrix.setScale(1.2f, 1.2f);
            mFilter = new PorterDuffColorFilter(Color.parseColor("#96FF0000"), PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        public View getView() {
            return SimpleCardView.this;
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            // Anchors the shadow at the tile's centre; getWidth and getHeight here are the outer
            // view's. The shadow size is left unchanged.
            shadowTouchPoint.x = getWidth()/2;
            shadowTouchPoint.y = getHeight()/2;
        }

        @Override
        public void doDraw(Canvas canvas) {
            mPaint.setAlpha(150);
            if (mEnteredDelete)
                mPaint.setColorFilter(mFilter);
            else
                mPaint.setColorFilter(null);
            canvas.drawBitmap(mViewBitmap, 0, 0, mPaint);
        }

        public void setViewBitmap(Bitmap bitmap) {
            // Keeps its own bitmap, since the drawing cache it comes from is destroyed right
            // after.
            mViewBitmap = Bitmap.createBitmap(bitmap);
        }
    }

    public void setEnteredDelete(boolean isEnteredDelete) {
        mEnteredDelete = isEnteredDelete;
    }

    /**
     * Static class holding an explicit view reference; it loads the preview off the main thread
     * and fades it in. No parameters or a null result leave the image empty.
     */
    private static class UpdateCardImageTask extends OneTask<String, Void, FastBitmapDrawable> {

        private SimpleCardView mCardView;
        private Context mContext;

        public UpdateCardImageTask(Context context, SimpleCardView view) {
            mCardView = view;
            mContext = context;
        }

        @Override
        protected FastBitmapDrawable doInBackground(String... params) {
            if (params.length == 0) {
                return null;
            }
            return ImageUtilities.getCachedCardImage(mContext, params[0], ImageUtilities.DrawableType.preview);
        }

        @Override
        protected void onPostExecute(FastBitmapDrawable result) {
            if (result != null) {
                mCardView.setImage(result.getBitmap());
            }
        }
    }

    /**
     * On a change it reads front_image for the current mCardId and forces updateImage, even when
     * the name is unchanged; it ignores self notifications.
     */
    class FrontImageObserver extends ContentObserver {
        public FrontImageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Context context = getContext();
            Uri uriCard = ProviderContract.Cards.buildUri(String.valueOf(mCardId));
            String image = ProviderHelper.getFirst(
                    context.getContentResolver(), uriCard, CardsTable.front_image, null);
            updateImage(image, true);
        }
    }
}
