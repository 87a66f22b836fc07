/*
 * Makes a GridView whose items are dragged through a custom DragArea instead of the platform drag
 * framework. A long click registers a forwarding drag listener for each attached child, starts a
 * drag with a Bundle describing the item and shows the drop zone. While dragging, location events
 * are debounced into mUpdateLocation. It checks whether the pointer is in the centre third of the
 * hovered card, which gives a folder highlight, or near its border, which gives a move highlight
 * with a direction. On drop, the adapter, which must implement OnRearrangeListener, gets
 * onCreateCategory or onRearrange. draggedView, mLastEnteredView, mDragPoint, the last folder and
 * move cards and the static MainActivity.DRAGGING flag carry the state between these steps.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.DropZoneView;
import com.talnevex.yocard.ui.view.dgv.OnRearrangeListener;
import com.talnevex.yocard.ui.view.drag.DragArea;
import com.talnevex.yocard.ui.view.drag.DragEvent;
import com.talnevex.yocard.ui.view.drag.OnDragListenerCompat;

import java.util.HashMap;

public class DragGrid extends GridView implements
        AdapterView.OnItemLongClickListener, OnDragListenerCompat {

    private static final String TAG = "Grid";
    private DragArea mDragArea;
    private DropZoneView mDropZone;
    private View draggedView;
    private View mLastEnteredView;
    private Point mDragPoint;

    /**
     * Remembers the child views that already have a forwarding listener, so a repeated long click
     * does not register a view twice with the drag area.
     */
    private HashMap<View, OnDragListenerCompat> mDroppables = new HashMap<View, OnDragListenerCompat>();

    private SimpleCardView mLastEnteredFolder;
    private SimpleCardView mLastEnteredMove;

    public DragGrid(Context context) {
        this(context, null);
    }

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Listener and drawing setup is skipped in the layout editor.
        if (!isInEditMode()) {
            init();
        }
    }

    private ScrollListener mScrollListener;
    /**
     * When true, mUpdateLocation scrolls the grid while the pointer is near its top or bottom
     * edge, and skips the highlight update for that run.
     */
    private boolean mScrollOnDragEnabled = false;

    public static interface ScrollListener {
        public void onScroll(int l, int t, int oldl, int oldt);
    }

    public void setScrollListener(ScrollListener l) {
        mScrollListener = l;
    }

    private void init() {
        setOnItemLongClickListener(this);
        setSelector(android.R.color.transparent);
        // A transparent selector hides the default press highlight. Unclipped children can draw
        // their drag animations beyond their own bounds.
        setClipChildren(false);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    public void setDragArea(DragArea dragArea) {
        mDragArea = (DragArea) dragArea;
        // The drop zone is looked up inside the drag area and may be null, so each use is checked
        // for null.
        mDropZone = (DropZoneView) mDragArea.findViewById(R.id.drop_zone);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Later casts of the adapter to OnRearrangeListener in onDrag depend on this check.
        if (!(adapter instanceof OnRearrangeListener))
            throw new IllegalArgumentException(
                    "DraggableGridView requires an adapter that implements OnRearrangeListener");
    }

    /**
     * Only currently attached children are registered. The method runs on every long click, so
     * children laid out since the last drag also get listeners.
     */
    private void initDragListener() {
        int childCnt = getChildCount();
        for (int i = 0; i < childCnt; i++) {
            View child = getChildAt(i);
            if (!mDroppables.containsKey(child)) {
                mDroppables.put(child, new OnDragListenerCompat() {
                    @Override
                    public void onDrag(View view, DragEvent event) {
                        DragGrid.this.onDrag(view, event);
                    }
                });
                mDragArea.addDragListener(child, mDroppables.get(child));
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
            long id) {
        // Held until ACTION_DRAG_ENDED so every child listener can tell whether it belongs to the
        // dragged card.
        draggedView = v;

        initDragListener();
        CardsDragAdapter adapter = (CardsDragAdapter) getAdapter();
        Cursor c = adapter.getItem(position);

        // columns: 3 = card type, 7 = name
        Bundle localData = new Bundle();
        localData.putInt("position", position);
        localData.putInt("id", (int) id);
        localData.putBoolean("isFolder",
                c.getInt(3) == BaseCard.Type.CATEGORY.code());
        localData.putString("name", c.getString(7));

        mDragArea.startDrag(localData, ((SimpleCardView) v).getDragView());

        if (mDropZone != null) {
            mDropZone.show(((CardsDragAdapter) getAdapter()).getParentId(),
                    draggedView);
        }
        // This global flag is cleared again in ACTION_DRAG_ENDED.
        MainActivity.DRAGGING = true;
        return true;
    }

    private boolean childViewIsCategory(View child) {
        // When the view's position cannot be found, the card counts as a category, and that blocks
        // creating a category from it.
        boolean isCategory = true;
        int position = -1;
        try {
            position = getPositionForView(child);
        } catch (Exception ignore) {
        }

        if (position != -1) {

            Cursor c = (Cursor) getAdapter().getItem(position);
            if (c.getInt(3) == BaseCard.Type.CATEGORY.code()) {
                isCategory = true;
            } else {
                isCategory = false;
            }
        }
        return isCategory;
    }

    private boolean childViewHasParrent(View child) {
        // An unknown position counts as having a parent. A parent id of 0 or -1 counts as top
        // level.
        boolean hasParrent = true;
        int position = -1;
        try {
            position = getPositionForView(child);
        } catch (Exception ignore) {
        }

        if (position != -1) {
            Cursor c = (Cursor) getAdapter().getItem(position);
            // column 6 holds the parent id
            int parrentId = c.getInt(6);
            if (parrentId == 0 || parrentId == -1) {
                hasParrent = false;
            } else {
                hasParrent = true;
            }
        }
        return hasParrent;
    }

    private boolean isCategoryRegion(View child, Point p) {
        // Only the middle third is the category region. For a child at left 0 with width 300,
        // hPadding is 100, so x must be strictly between 100 and 200; the same rule holds
        // vertically.
        int hPadding = child.getWidth() / 3;
        int vPadding = child.getHeight() / 3;
        if ((p.x > child.getLeft() + hPadding && p.x < child.getRight()
                - hPadding)
                && (p.y > child.getTop() + vPadding && p.y < child.getBottom()
                        - vPadding))
            return true;
        else
            return false;
    }

    @Override
    public void onDrag(View view, DragEvent event) {
        // While the pointer is over the drop zone, every action is ignored, including ACTION_DROP
        // and ACTION_DRAG_ENDED, after the last hovered card's highlights are cleared.
        if (mDropZone != null && mDropZone.isEntered()) {
            if (mLastEnteredView != null) {
                ((SimpleCardView) mLastEnteredView).exitFolder();
                ((SimpleCardView) mLastEnteredView).exitMove();
            }
            return;
        }

        // One Point is reused for the whole drag. mUpdateLocation reads it later, so it always
        // sees the latest coordinates.
        if (mDragPoint == null) {
            mDragPoint = new Point();
        }
        mDragPoint.x = event.getX();
        mDragPoint.y = event.getY();

        switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
            // Every registered child receives ACTION_DRAG_STARTED, but only the dragged card
            // starts its animation.
            if (draggedView == view) {
                ((SimpleCardView) draggedView).startDragAnimation();
            }
            break;
        case DragEvent.ACTION_DRAG_ENTERED:
            mLastEnteredView = view;
            Log.e(TAG, "ACTION_DRAG_ENTERED");
            break;
        case DragEvent.ACTION_DRAG_EXITED:
            ((SimpleCardView) view).exitFolder();
            ((SimpleCardView) view).exitMove();
            Log.e(TAG, "ACTION_DRAG_EXITED");
            break;
        case DragEvent.ACTION_DRAG_LOCATION:
            // Location events come often, so the highlight work is deferred to a single delayed
            // run.
            postUpdateDragLocation();
            break;
        case DragEvent.ACTION_DRAG_ENDED:
            // ENDED reaches every registered child. Only the dragged card's listener resets
            // draggedView, and DRAGGING is cleared on each call.
            if (draggedView == view) {
                ((SimpleCardView) draggedView).endDragAnimation();
                draggedView = null;
                Log.e(TAG, "ACTION_DRAG_ENDED");
            }
            if (mLastEnteredView != null) {
                ((SimpleCardView) mLastEnteredView).cleanup();
            }
            MainActivity.DRAGGING = false;
            break;
        case DragEvent.ACTION_DROP:
            // A drop with no target view, or onto the dragged card itself, changes nothing.
            if (view == null || view == draggedView)
                return; // Don't move

            view.setVisibility(View.INVISIBLE);
            ((SimpleCardView) view).cleanup();

            draggedView.setVisibility(View.INVISIBLE);
            ((SimpleCardView) draggedView).cleanup();

            Bundle localData = event.getBundle();
            int oldPosition = -1;
            int dropPosition = -1;
            try {
                dropPosition = getPositionForView(view);
            } catch (Exception ignore) {
            }
            // A new category is allowed only when the dragged card is neither a category nor
            // already inside a parent.
            boolean allowToCreateCategory = !childViewIsCategory(draggedView)
                    && !childViewHasParrent(draggedView);

            oldPosition = localData.getInt("position", -1);
            // Both positions must be known and must differ. For example, dropping row 0 on the
            // centre of row 3 calls onCreateCategory(0, 3), and dropping it near the border of row
            // 3 calls onRearrange(0, 3).
            if (oldPosition != dropPosition && oldPosition != -1
                    && dropPosition != -1) {
                if (isCategoryRegion(view, mDragPoint) && allowToCreateCategory) {
                    ((OnRearrangeListener) getAdapter()).onCreateCategory(
                            oldPosition, dropPosition);
                } else {
                    ((OnRearrangeListener) getAdapter()).onRearrange(oldPosition,
                            dropPosition);
                }
            }
            Log.e(TAG, "ACTION_DROP");
            break;
        }
    }

    private void postUpdateDragLocation() {
        // Each new location event cancels the pending run and schedules a new one, so the update
        // runs only after 50 ms with no location events.
        removeCallbacks(mUpdateLocation);
        postDelayed(mUpdateLocation, 50);
    }

    private Runnable mUpdateLocation = new Runnable() {
        @Override
        public void run() {
            // A y of 0 is taken to mean that no drag point has arrived yet.
            if (mDragPoint.y == 0 || draggedView == null)
                return;

            if (mScrollOnDragEnabled) {
                // Within 10 px of the bottom, the grid scrolls down by one card height over 2 s
                // and reruns itself in 500 ms without updating highlights. The top edge works the
                // same way with a 400 ms retry.
                if (getBottom() < mDragPoint.y + 10) {
                    smoothScrollBy(draggedView.getHeight(), 2000);
                    Utils.logError(TAG, "bottom: " + getBottom() + ", y: "
                            + mDragPoint.y);
                    postDelayed(this, 500);
                    return;
                }

                if (getTop() > mDragPoint.y - 10) {
                    smoothScrollBy(draggedView.getHeight() * -1, 2000);
                    Utils.logError(TAG, "top: " + getTop() + ", y: "
                            + mDragPoint.y);
                    postDelayed(this, 400);
                    return;
                }
            }

            View view = mLastEnteredView;

            boolean isCategoryRegion = isCategoryRegion(mLastEnteredView, mDragPoint);
            int direction = getDirection(mLastEnteredView, mDragPoint);
            boolean notAllowedAddToCategory = childViewIsCategory(draggedView)
                    || childViewHasParrent(draggedView);

            Utils.logError(TAG,
                    "Entered point x:" + mDragPoint.x + ", y:" + mDragPoint.y
                            + ", " + (isCategoryRegion ? "category" : "move"));

            final SimpleCardView currentCard = (SimpleCardView) view;
            // The old folder highlight is cleared when the pointer is over another card or has
            // left the centre region.
            if (mLastEnteredFolder != currentCard || !isCategoryRegion) {
                if (mLastEnteredFolder != null) {
                    mLastEnteredFolder.exitFolder();
                }
            }
            // The old move highlight is cleared when the card changes, or when the pointer is now
            // in the centre and a category may be created.
            if (mLastEnteredMove != currentCard
                    || (isCategoryRegion && !notAllowedAddToCategory)) {
                if (mLastEnteredMove != null) {
                    mLastEnteredMove.exitMove();
                }
            }

            if (mLastEnteredView != draggedView && draggedView != null) {

                // The folder highlight is entered only when it is not already showing on this
                // card, and it resets the move tracking so the two highlights never both count as
                // current.
                if (isCategoryRegion
                        && (mLastEnteredFolder != currentCard || !currentCard
                                .isFolderEntered()) && !notAllowedAddToCategory) {
                    mLastEnteredFolder = currentCard;
                    mLastEnteredMove = null;
                    currentCard.enterFolder();
                }
                // The border region, or the centre when a category is not allowed, shows a move
                // highlight. It is entered again only when the card, its move state or the
                // direction changes.
                if (!isCategoryRegion
                        || (isCategoryRegion && notAllowedAddToCategory)) {
                    if (mLastEnteredMove != currentCard
                            || !currentCard.isMoveEntered()
                            || direction != currentCard.getLastMoveDirection()) {
                        mLastEnteredMove = currentCard;
                        mLastEnteredFolder = null;
                        currentCard.enterMove(direction);
                    }
                }
            }
        }
    };

    Runnable mCheckScrollPosition = new Runnable() {
        @Override
        public void run() {
            // The grid scrolls 100 px down over 500 ms when the point is within 20 px of the
            // bottom, and 100 px up when it is within 10 px of the top. Both checks run on every
            // call.
            if (getBottom() < mDragPoint.y + 20) {
                smoothScrollBy(100, 500);
                Utils.logError(TAG, "bottom: " + getBottom() + ", y: "
                        + mDragPoint.y);
            }

            if (getTop() > mDragPoint.y - 10) {
                smoothScrollBy(-100, 500);
                Utils.logError(TAG, "top: " + getTop() + ", y: "
                        + mDragPoint.y);
            }
        }
    };

    /**
     * Clears both animation and selection on every attached child.
     */
    private void clearChildsAnimations() {
        int childCnt = getChildCount();
        for (int i = 0; i < childCnt; i++) {
            View child = getChildAt(i);
            child.clearAnimation();
            child.setSelected(false);
        }
    }

    protected Point getViewPoint(View view, int position) {
        // A fixed two-column grid with equally sized cells is assumed. Position 5 gives col 1 and
        // row 2, so the result is (width, 2 * height).
        int colCount = 2;
        int col = position % colCount;
        int row = position / colCount;
        return new Point(view.getWidth() * col, view.getHeight() * row);
    }

    private int getDirection(View v, Point p) {
        // Splits the card into four triangles that share its centre, one per edge, and tests them
        // in the order left, top, right, bottom. The edge the pointer is over gives the opposite
        // gravity, so the left triangle returns RIGHT. tringle is changed in place between tests,
        // one corner at a time.
        Point c = new Point(v.getLeft() + v.getWidth() / 2, v.getTop()
                + v.getHeight() / 2);
        Point lb = new Point(v.getLeft(), v.getBottom());
        Point rt = new Point(v.getRight(), v.getTop());

        Point[] tringle = { c, lb, new Point(v.getLeft(), v.getTop()) };
        if (pointInTringle(p, tringle))
            return Gravity.RIGHT; // Left to right
        tringle[1] = rt;
        if (pointInTringle(p, tringle))
            return Gravity.BOTTOM; // Top to bottom
        tringle[2] = new Point(v.getRight(), v.getBottom());
        if (pointInTringle(p, tringle))
            return Gravity.LEFT; // Right to left
        tringle[1] = lb;
        if (pointInTringle(p, tringle))
            return Gravity.TOP; // Bottom to top

        // center
        return Gravity.RIGHT;
    }

    private boolean pointInTringle(Point p, Point[] t) {
        // Each value is a cross product giving the side of one triangle edge the point is on.
        int ps1 = (t[0].x - p.x) * (t[1].y - t[0].y) - (t[1].x - t[0].x)
                * (t[0].y - p.y);
        int ps2 = (t[1].x - p.x) * (t[2].y - t[1].y) - (t[2].x - t[1].x)
                * (t[1].y - p.y);
        int ps3 = (t[2].x - p.x) * (t[0].y - t[2].y) - (t[0].x - t[2].x)
                * (t[2].y - p.y);

        // All three signs must match, so the test works for either winding order. A zero, meaning
        // a point on an edge, counts as outside.
        return (ps1 > 0 && ps2 > 0 && ps3 > 0)
                || (ps1 < 0 && ps2 < 0 && ps3 < 0);
    }

}
