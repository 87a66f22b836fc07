/*
 * Turns a GridView into a drag-and-drop grid of SimpleCardView cards that works through a
 * DragArea. A long press registers each attached child as a drop target and starts a drag carrying
 * the item's adapter position, and all drag events return through onDrag. While the pointer
 * hovers, a runnable debounced by 50 ms takes one of two paths. In the hovered card's inner half,
 * it first animates every shifted card back to its own slot and then opens that card as a folder.
 * Elsewhere, it slides the cards between the dragged card and the hovered card by one slot and
 * records each shift in newPositions. On drop, the animations and records are cleared and the
 * adapter, which must implement OnRearrangeListener, moves the item.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.dgv.OnRearrangeListener;
import com.talnevex.yocard.ui.view.drag.DragArea;
import com.talnevex.yocard.ui.view.drag.DragEvent;
import com.talnevex.yocard.ui.view.drag.OnDragListenerCompat;

import java.util.HashMap;

@SuppressWarnings("UnusedDeclaration")
public class DragGridOld2 extends GridView implements View.OnTouchListener, AdapterView.OnItemLongClickListener, OnDragListenerCompat {

    private final static String TAG = "Grid";
    /**
     * The child being dragged. It is set on long press and cleared by its ACTION_DRAG_ENDED, and
     * animateGap uses its child index as one end of the shifted range.
     */
    private View draggetView;
    private float mDelta;
    /**
     * The last ACTION_DOWN point, or the pressed card's top-left corner if no touch was recorded
     * before the long press.
     */
    private Point mLastPoint;
    /**
     * The drop target entered most recently. mUpdateLocation dereferences it, so the runnable
     * relies on an ACTION_DRAG_ENTERED arriving first.
     */
    private View mDragEnteredView;
    private long mDragEnteredTime;
    private DragEvent mDragEvent;
    /**
     * A reused point overwritten by each onDrag call, so the debounced runnable reads the newest
     * coordinates when it runs.
     */
    private Point mDragPoint;
    /**
     * The card currently opened as a folder, tracked so it can be closed when another card is
     * opened or the pointer leaves the inner region.
     */
    private SimpleCardView mLastOpenFolderView;
    private Runnable mUpdateImage = new Runnable() {

        @Override
        public void run() {
            int count = getChildCount();
            for(int i = 0; i<count; i++) {
            }
        }
    };
    private DragArea mDragArea;
    /**
     * Holds the forwarding listener already registered for each child view, so repeated long
     * presses do not register a view twice.
     */
    private HashMap<View, OnDragListenerCompat> mDroppables = new HashMap<View, OnDragListenerCompat>();
    /**
     * Maps a child index to the child slot it is currently shown in. Missing keys are read with a
     * default of -1, which means "not shifted".
     */
    private SparseIntArray newPositions = new SparseIntArray();
    private boolean startCreateCategory = false;
    private Runnable mCreateCategoryRunnable = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(getContext(), "Drop to create category", Toast.LENGTH_SHORT).show();
            Utils.logError(TAG, "Create category");
        }
    };
    private boolean startMoveCard = false;
    /**
     * Each ACTION_DRAG_LOCATION cancels and reposts this runnable with a 50 ms delay, so hover
     * handling runs only after the pointer pauses that long.
     */
    private Runnable mUpdateLocation = new Runnable() {

        @Override
        public void run() {

            if (isCategoryRegion(mDragEnteredView, mDragPoint)) {
                animateForCategory(mDragEnteredView, mDragPoint);
            } else {
                animateGap(mDragEnteredView, mDragPoint);
            }

        }
    };

    public DragGridOld2(Context context, DragArea area) {

        super(context);

        mDragArea = area;

        // These registrations let onTouch record the press point and onItemLongClick start the
        // drag.
        setOnTouchListener(this);
        setOnItemLongClickListener(this);
        setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // A transparent selector hides the list highlight on pressed cards.
        setSelector(android.R.color.transparent);
    }

    /**
     * Cancelling before posting merges a burst of calls into one run 100 ms after the last call.
     */
    private void postUpdateCardImages() {
        removeCallbacks(mUpdateImage);
        postDelayed(mUpdateImage, 100);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // ACTION_DROP casts getAdapter() to OnRearrangeListener, so any other adapter is rejected
        // with an IllegalArgumentException.
        if (!(adapter instanceof OnRearrangeListener)) {
            throw new IllegalArgumentException("DraggableGridView requires an adapter that implements OnRearrangeListener");
        }
        postDelayed(mUpdateImage, 100);
    }

    /**
     * Registers each attached child with the DragArea and skips children already in mDroppables.
     * Every wrapper forwards to onDrag, so all children share this grid's drag state.
     */
    private void initDragListener() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View droppable = getChildAt(i);
            if (!mDroppables.containsKey(droppable)) {
                mDroppables.put(droppable, new OnDragListenerCompat() {
                    @Override
                    public void onDrag(View v, DragEvent e) {
                        DragGridOld2.this.onDrag(v, e);
                    }
                });
                mDragArea.addDragListener(droppable, mDroppables.get(droppable));
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   View view, int position, long id) {
        // Stored before the drag starts so ACTION_DRAG_STARTED can recognise and hide this card.
        draggetView = view;

        initDragListener();

        // ACTION_DROP reads "position" back from this bundle as the source adapter position; the
        // id is narrowed to int.
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("id", (int) id);

        if (mLastPoint == null) {
            mLastPoint = new Point(view.getLeft(), view.getTop());
        }

        // The cast assumes the pressed child is a SimpleCardView, and its drag view is what the
        // DragArea moves. Returning true consumes the long click.
        mDragArea.startDrag(bundle, ((SimpleCardView) view).getDragView());

        Log.e(TAG, "onLongClick");
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press point is stored. Returning false leaves GridView's own handling,
        // including long-press detection, in place.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastPoint = new Point((int) event.getX(), (int) event.getY());
        }
        return false;
    }

    /**
     * Checks whether the dragged card center lies inside the inner half
     * (a quarter inset on each side) of the placeholder View.
     *
     * @param v  - placeholder
     * @param dp - dragged card center
     */
    private boolean isCategoryRegion(View v, Point dp) {
        // Example: a view with top 0 and height 120 gets an inset of 30, so y must lie strictly
        // between 30 and 90. The bounds are the view's position within this grid.
        int hStart = v.getWidth() / 4;
        int hEnd = v.getWidth() / 4;
        int vStart = v.getHeight() / 4;
        int vEnd = v.getHeight() / 4;
        return dp.x > v.getLeft() + hStart && dp.x < v.getRight() -
                hEnd && dp.y > v.getTop() + vStart && dp.y < v.getBottom() - vEnd;
    }

    @Override
    public void onDrag(View view, DragEvent e) {
        // Allocated once and then mutated, so the pending runnable reads current coordinates.
        if (mDragPoint == null) {
            mDragPoint = new Point();
        }
        mDragPoint.x = e.getX();
        mDragPoint.y = e.getY();

        switch (e.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only the dragged card hides itself, which leaves its slot visibly empty while
                // the drag runs.
                if (draggetView == view) {
                    view.setVisibility(View.INVISIBLE);
                    Log.e(TAG, "ACTION_DRAG_STARTED");
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // This debounce keeps the hover animations from restarting on every small pointer
                // move.
                removeCallbacks(mUpdateLocation);
                postDelayed(mUpdateLocation, 50);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                // Remembered so mUpdateLocation can test the inner region of this view and animate
                // relative to it.
                mDragEnteredView = view;
                mDragEvent = e;
                mDragEnteredTime = System.currentTimeMillis();
                Log.e(TAG, "ACTION_DRAG_ENTERED");
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.e(TAG, "ACTION_DRAG_EXITED");
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if (draggetView == view) {
                    view.setVisibility(View.VISIBLE);
                    draggetView = null;
                    Log.e(TAG, "ACTION_DRAG_ENDED");
                }
                break;
            case DragEvent.ACTION_DROP:
                if (view != null) {
                    Bundle data = e.getBundle();
                    // Pending hover work is cancelled, fill-after translations are removed and
                    // shift records are dropped before the adapter rearranges.
                    removeCallbacks(mUpdateLocation);
                    clearChildsAnimations();
                    newPositions.clear();

                    // A value of -1 matches AdapterView.INVALID_POSITION and also covers
                    // getPositionForView throwing; either way onRearrange is not called.
                    int currentPos = -1;

                    try {
                        currentPos = getPositionForView(view);
                    } catch (Exception ex) {
                    }

                    int srcPos = data.getInt("position", -1);

                    // Both values are adapter positions. Example: dropping item 2 onto item 0
                    // calls onRearrange(2, 0), while dropping onto the card's own slot does
                    // nothing.
                    if (srcPos != currentPos && srcPos != -1 && currentPos != -1) {
                        ((OnRearrangeListener) getAdapter()).onRearrange(srcPos, currentPos);
                        if (isCategoryRegion(view, mDragPoint)) {
                        }
                    }
                    Log.e(TAG, "ACTION_DROP");
                }
                break;
        }
    }

    /**
     * Clearing each child's animation drops its fill-after translation so it is drawn at its
     * laid-out slot again; selection is also cleared.
     */
    private void clearChildsAnimations() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.clearAnimation();
            child.setSelected(false);
        }
    }

    /**
     * Shifts each card between the dragged child and the target child one slot toward the dragged
     * card's slot, and animates earlier-shifted children outside that range back home. "from" is
     * the target's child index and "to" is the dragged card's.
     */
    protected void animateGap(View target, Point p) {
        Log.i("dgv", "Starting gap animation with dragged: ");
        // Hovering outside an inner region closes any open folder and marks the dragged card as
        // not in a folder.
        if (mLastOpenFolderView != null) {
            mLastOpenFolderView.exitFolder();
        }
        mLastOpenFolderView = null;

        if (draggetView != null) {
            ((SimpleCardView) draggetView).setInFolder(false);
        }

        for (int i = 0; i < getChildCount(); i++) {

            View v = getChildAt(i);

            int from = indexOfChild(target);
            int to = indexOfChild(draggetView);

            if (i != to) {
                int fromPos = i;
                int toPos = i;
                // Example: with the dragged card at child 0 and the target at child 2, children 1
                // and 2 move to slots 0 and 1. With the dragged card at child 2 and the target at
                // child 0, children 0 and 1 move to slots 1 and 2.
                if (to < from && i >= to + 1 && i <= from) {
                    toPos--;
                } else if (from < to && i >= from && i < to) {
                    toPos++;
                }
                fromPos = i;
                // Starting from the recorded slot lets an already shifted child animate from where
                // it is drawn.
                if (newPositions.get(i, -1) != -1) {
                    fromPos = newPositions.get(i);
                }

                if (fromPos != toPos) {
                    View to_v = getChildAt(toPos);
                    // getChildAt returns null outside the attached children; such a child is
                    // skipped and its record is kept.
                    if (to_v == null) {
                        continue;
                    }
                    View from_v = getChildAt(fromPos);
                    if (from_v == null) {
                        continue;
                    }
                    Point fromXY = new Point(from_v.getLeft(),
                            from_v.getTop());
                    Point toXY = new Point(to_v.getLeft(), to_v.getTop());

                    // TranslateAnimation with ABSOLUTE types takes deltas from the view's own
                    // layout position, so both slots are turned into offsets from v.
                    Point fromOffset = new Point(fromXY.x - v.getLeft(), fromXY.y - v.getTop());
                    Point toOffset = new Point(toXY.x - v.getLeft(), toXY.y - v.getTop());

                    TranslateAnimation translate = new TranslateAnimation(
                            Animation.ABSOLUTE, fromOffset.x, Animation.ABSOLUTE,
                            toOffset.x, Animation.ABSOLUTE, fromOffset.y,
                            Animation.ABSOLUTE, toOffset.y);
                    translate.setDuration(300);
                    translate.setFillEnabled(true);
                    translate.setFillAfter(true);
                    translate
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                    // Clearing first stops any running or filled-after translation before the new
                    // one starts.
                    v.clearAnimation();
                    v.startAnimation(translate);

                    Utils.logError(TAG, "Move from " + fromPos + "->" + toPos + ", " + fromXY + "->" + toXY + ", " + fromOffset + "->" + toOffset);
                    // The next pass reads this slot as the child's starting point.
                    newPositions.put(i, toPos);
                }

            }
        }

    }

    /**
     * Reverses each recorded shift. Every child whose recorded slot differs from its index
     * animates from that slot's offset to zero offset, which is its layout position, and its
     * record is deleted. Example: with records {2→1, 3→2}, child 2 slides from slot 1 back to slot
     * 2 and child 3 from slot 2 to slot 3, leaving newPositions empty.
     */
    protected void animateGapBack() {
        Log.i("dgv", "Starting gap animation back with dragged: ");
        for (int i = 0; i < getChildCount(); i++) {
            int fromPos = i;
            int toPos = i;
            if (newPositions.get(i, -1) != -1) {
                toPos = newPositions.get(i);
            }

            if (toPos != fromPos) {
                View v = getChildAt(fromPos);
                View to_v = getChildAt(toPos);
                if (to_v == null) {
                    continue;
                }
                Point toXY = new Point(to_v.getLeft(), to_v.getTop());

                // The offset turns the slot's coordinates into a delta from v's own position.
                toXY.offset(-v.getLeft(), -v.getTop());

                TranslateAnimation translate = new TranslateAnimation(
                        Animation.ABSOLUTE, toXY.x, Animation.ABSOLUTE,
                        0, Animation.ABSOLUTE, toXY.y,
                        Animation.ABSOLUTE, 0);
                translate.setDuration(300);
                translate.setFillEnabled(true);
                translate.setFillAfter(true);
                translate
                        .setInterpolator(new AccelerateDecelerateInterpolator());
                v.clearAnimation();
                v.startAnimation(translate);

                // Deleting the entry makes later reads return -1, meaning not shifted.
                newPositions.delete(fromPos);
            }

        }

    }

    /**
     * Gaps are closed first so the folder opens on the hovered card in its own slot. If a
     * different card was open, that one is closed before the new one is opened.
     */
    private void animateForCategory(View mDragEnteredView, Point p) {
        animateGapBack();
        if (mLastOpenFolderView != mDragEnteredView) {
            if (mLastOpenFolderView != null) {
                mLastOpenFolderView.exitFolder();
            }
            mLastOpenFolderView = (SimpleCardView) mDragEnteredView;
            mLastOpenFolderView.enterFolder();
        }
        if (draggetView != null) {
            ((SimpleCardView) draggetView).setInFolder(true);
        }
    }

    /**
     * Computes a slot origin for two columns from the child's size. Example: index 3 gives column
     * 1 and row 1, so the result is (width, height).
     */
    protected Point getViewPoint(View child, int index) {
        int x = index % 2;
        int y = index / 2;
        Point point = new Point();
        point.x = child.getWidth() * x;
        point.y = child.getHeight() * y;
        return point;
    }
}
