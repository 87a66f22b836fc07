/*
 * Shows a strip of drop targets while a card is dragged and acts on the card dropped there. `show`
 * binds the dragged view and hides the move-to-root target at root level, and `inidDragListener`
 * routes drag events from both targets into `onDragEvent`. Entering a target highlights it,
 * leaving it or ending the drag resets the highlight, and the end of the drag also hides the
 * strip. A drop on move-to-root detaches the card from its category in the background. A drop on
 * delete opens a confirmation dialog, unless the card still has visible child cards.
 */
package com.talnevex.yocard.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.dev.a3.SimpleCardView;
import com.talnevex.yocard.ui.loading.RemoteTaskListener;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.drag.DragArea;
import com.talnevex.yocard.ui.view.drag.DragEvent;
import com.talnevex.yocard.ui.view.drag.OnDragListenerCompat;

/**
 * View for controlling Drag'n'Drop operations on cards
 */
public class DropZoneView extends FrameLayout {

    private static final String TAG = "DropZoneView";

    private View mDivider;
    private View mMoveUpView;
    private View mDeleteView;
    /**
     * True when the current drag started at root level, where moving to root has no meaning; set
     * by each `show` call.
     */
    private boolean mIsRoot;

    /**
     * Raised on ACTION_DRAG_ENTERED and cleared by `exitDrag`, so callers can poll it through
     * `isEntered`.
     */
    private boolean mEntered;
    /**
     * The view passed to the last `show` call; `onDragEvent` casts it to SimpleCardView, so it
     * must be one or be null.
     */
    private View mDraggedView;

    /**
     * Each listener field is filled once, and registration is skipped while it is non-null.
     */
    @SuppressWarnings("deprecation")
	OnDragListenerCompat mMoveUpListener;
    @SuppressWarnings("deprecation")
	OnDragListenerCompat mDeleteListener;

    public DropZoneView(Context context) {
        this(context, null);
    }

    public DropZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext())
                      .inflate(R.layout.cards_drop_zone, this, true);


        // Starts hidden; only `show` makes the strip visible.
        setVisibility(View.INVISIBLE);

        mDivider 	  = findViewById(R.id.divider);
        mMoveUpView   = findViewById(R.id.move_to_root);
        mDeleteView   = findViewById(R.id.delete);
    }


    /**
     * Show DropZoneView for the current dragged view
     */
    public void show(int categoryId, View view) {
        Utils.logError(TAG, "show");
        mDraggedView = view;
        // Category ids 0 and -1 both count as root, e.g. `show(-1, v)` hides the divider and the
        // move-to-root target.
        mIsRoot = categoryId == 0 || categoryId == -1;
        if (mIsRoot) {
            mDivider.setVisibility(View.GONE);
            mMoveUpView.setVisibility(View.GONE);
        }
        else {
            mDivider.setVisibility(View.VISIBLE);
            mMoveUpView.setVisibility(View.VISIBLE);
        }
        ((ImageView)((ViewGroup)mMoveUpView).getChildAt(0)).setImageLevel(0);
    	((TextView)((ViewGroup)mMoveUpView).getChildAt(1)).setTextColor(Color.parseColor("#005a94"));
    	((ImageView)((ViewGroup)mDeleteView).getChildAt(0)).setImageLevel(0);
    	((TextView)((ViewGroup)mDeleteView).getChildAt(1)).setTextColor(Color.parseColor("#005a94"));

        // Before this, both targets are reset to icon level 0 and the default text colour, so no
        // highlight is left over from an earlier drag.
        setVisibility(View.VISIBLE);
    }

    /**
     * Hide DropZoneView
     */
    public void hide() {
        Utils.logError(TAG, "hide");
        setVisibility(View.INVISIBLE);
    }

    /**
     * Initialize DropZone -  Install DragListener
     */
    @SuppressWarnings("deprecation")
	public void inidDragListener(DragArea dragArea) {
    	// Because of the null checks, a second call, even with a different DragArea, registers
    	// nothing new.
    	if (mMoveUpListener == null) {
	    	mMoveUpListener = new OnDragListenerCompat() {
	            @Override
	            public void onDrag(View v, DragEvent event) {
	                onDragEvent(v, event);
	            }
	        };
	        dragArea.addDragListener(mMoveUpView, mMoveUpListener);
    	}
    	if (mDeleteListener == null) {
	        mDeleteListener = new OnDragListenerCompat() {
	            @Override
	            public void onDrag(View v, DragEvent event) {
	                onDragEvent(v, event);
	            }
	        };
	        dragArea.addDragListener(mDeleteView, mDeleteListener);
    	}
    }

    
    @SuppressWarnings("deprecation")
	public void onDragEvent(View v, DragEvent event) {
        SimpleCardView srcView = (SimpleCardView) mDraggedView;
        switch (event.getAction()) {
        case DragEvent.ACTION_DROP:
            // A missing "id" gives -1, which `moveToRoot` rejects with an error toast.
            int cardId = event.getBundle().getInt("id", -1);
            switch (v.getId()) {
                case R.id.move_to_root:
                    // A drop on move-to-root at root level is ignored, though the target is hidden
                    // there anyway.
                    if (!mIsRoot) moveToRoot(cardId);
                    break;

                case R.id.delete:
                    deleteCard(cardId, event);
                    break;
            }
            break;

        case DragEvent.ACTION_DRAG_ENTERED:
        	// Highlights the shared top line and the entered target: icon level 1 and red text.
        	findViewById(R.id.top_color_line).setBackgroundColor(getContext().getResources()
                    .getColor(R.color.notification_red_line));
        	ImageView imageView = ((ImageView) ((ViewGroup) v).getChildAt(0));
            if (imageView != null) {
            	imageView.setImageLevel(1);
            }
            TextView tv = ((TextView) ((ViewGroup) v).getChildAt(1));
            if (tv != null){
            	tv.setTextColor(Color.RED);
            }
            mEntered = true;
            if (srcView != null) srcView.setEnteredDelete(true);
            break;            
        // The end of the drag resets the target in `v` and then hides the whole strip.
        case DragEvent.ACTION_DRAG_ENDED:
            exitDrag(srcView, v);
            hide();
            break;

        case DragEvent.ACTION_DRAG_EXITED:
            exitDrag(srcView, v);
            break;
        }
    }
    
    /**
     * Change color of Drop Targets
     */
    @SuppressWarnings("deprecation")
	public void exitDrag(SimpleCardView srcView, View v) {
    	// Expects `v` to be a ViewGroup with an ImageView at child 0 and a TextView at child 1, as
    	// both targets are laid out.
    	findViewById(R.id.top_color_line).setBackgroundColor(getContext().getResources()
                .getColor(R.color.notification_blue_line));
    	((ImageView) ((ViewGroup) v).getChildAt(0)).setImageLevel(0);
    	((TextView)((ViewGroup)v).getChildAt(1)).setTextColor(Color.parseColor("#005a94"));
        
        mEntered = false;
        if (srcView != null) srcView.setEnteredDelete(false);
    }

    /**
     * Move Card out of its category to the root
     */
    public void moveToRoot(final int cardId) {
        // Only -1, the default from the drop bundle, is rejected here.
        if (cardId != -1){
            final AsyncTask<Void, Void, Void> removeFromCategoryTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final ContentResolver cr = getContext().getContentResolver();
                    // The parent id is read before the card is removed, so the former category's
                    // image can still be rebuilt afterwards.
                    String parentCardId = ProviderHelper.getField(cr,
                            ProviderContract.Cards.CONTENT_URI,
                            CardsTable.parent_id,
                            Integer.toString(cardId));
                    CardsDbHelper.removeCardFromCategory(cr, ProviderContract.Cards.buildUri(Integer.toString(cardId)));
                    CardsDbHelper.recreateCategoryImage(getContext(), parentCardId);
                    return null;
                }

            };
            // The provider work runs off the UI thread; the view gets no result back.
            removeFromCategoryTask.execute();
        } else {
            Toast.makeText(getContext(), R.string.err_general, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Ask the user to delete the card, unless it is a folder with cards
     */
    public void deleteCard(final int id, DragEvent event) {
        boolean haveSubCards = false;
        
        // Check category for empty
        Cursor c = getContext().getContentResolver().query(
                ProviderContract.Cards.CONTENT_URI,
                new String[] { "_id" },
                CardsDbHelper.getCardsToShowCondition() + " AND "
                + CardsTable.parent_id + " IS NOT NULL AND "
                + CardsTable.parent_id + "<>0 AND "
                + CardsTable.parent_id + "=?",
                new String[] { Integer.toString(id) }, null);
        // The query selects visible cards whose non-null, non-zero parent_id equals `id`. One row
        // is enough to block deletion; a null cursor counts as having no children.
        if(c != null){
            haveSubCards = c.moveToFirst();
            c.close();
        }

        if (haveSubCards) {
            Toast.makeText(getContext(), R.string.err_delete_folder_with_cards, Toast.LENGTH_LONG).show();
        } else {

            boolean isFolder = event.getBundle().getBoolean("isFolder", false);
            String name = event.getBundle().getString("name");

            // "isFolder" defaults to false and "name" may be null when the drag bundle lacks them.
            Utils.showDeleteCardDialog(MainActivity.getInstance(), id, name, isFolder,
                    new RemoteTaskListener<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // A false result makes the dragged card visible again in its list.
                    if (!result) {
                        mDraggedView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(getContext(), R.string.err_general, Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * @return flag that DropZone entered
     */
    public boolean isEntered() {
        // Reports whether the pointer is over a target, as set on enter and cleared by `exitDrag`.
        return mEntered;
    }
    
}
