/*
 * Shows one coupon, taking its URI from the host activity's intent data. A cursor loader fills the
 * title, description, terms and validity window. A second loader fetches the front image from
 * local storage, downloading it by hash when it is not stored yet. An async update clears the
 * coupon's updated flag when it opens. The Use button, the action bar and a custom overflow menu
 * built in createOptionsMenu all go through onAction, which relies on the fields filled by the
 * cursor load. A RESULT_OK from the use screen closes the screen.
 */
package com.talnevex.yocard.ui.activity.coupon;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.ActionMenuPresenter;
import com.actionbarsherlock.internal.view.menu.ActionMenuView;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.remote.GetImageStreamByHashRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.activity.share.ShareActivity;
import com.talnevex.yocard.ui.dialog.ExpireCouponFragmentDialog;
import com.talnevex.yocard.ui.dialog.TermsOfUseFragmentDialog;
import com.talnevex.yocard.ui.drawable.SimpleFadeDrawable;
import com.talnevex.yocard.ui.loading.RemoteTaskListener;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.NotifyingAsyncQueryHandler;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.InputStream;

public class CouponRegularFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String COUPON_URI = "COUPON_URI";
    private static final int USE_COUPON_REQUEST_CODE = 1;
    /**
     * The image and cursor loaders share this fragment's LoaderManager, so their ids must differ.
     */
    private static final int IMAGE_LOADER = 1;
    private static final int COUPON_CURSOR_LOADER = 2;

    public static final String TAG = "CouponFragment";

    /**
     * Created in createOptionsMenu and used by the "more" action to open the overflow popup.
     */
    private ActionMenuPresenter menuPresenter;

    /**
     * Holds 0 until the coupon cursor has loaded, so actions taken before then use id 0.
     */
    private int mCouponId;
    private Uri mCouponUri;
    private String mCouponName;
    private String mTermsOfUse;
    private String mCoupomDescription;
    private String mHtmlSkeleton;
    private ImageView mCouponImageView;
    /**
     * The validity window in milliseconds, compared with System.currentTimeMillis(). An end of 0
     * means the coupon has no end time.
     */
    private long mExpireTimeStatr;
    private long mExpireTimeEnd;

    private NotifyingAsyncQueryHandler mAsyncContentHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_regular_coupon, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The URI is read from the activity intent that CouponFragmentActivity.show sets, not from
        // the fragment arguments.
        mCouponUri = getActivity().getIntent().getData();

        // Without a coupon URI there is nothing to load, so the host activity is closed.
        if (mCouponUri == null) {
            getActivity().finish();
        } else {
            mCouponImageView = (ImageView) getView().findViewById(R.id.card_image);

            // Start coupon cursor loader
            getLoaderManager().initLoader(COUPON_CURSOR_LOADER, getArguments(), this).forceLoad();

            // The Use button lives in the activity layout rather than this fragment's view, so it
            // is looked up through the activity.
            getActivity().findViewById(R.id.use).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAction(v.getId());
                }
            });

            //Prepare custom AB actions view
            getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);


            //Set image asynchronously
            initImagelLoader();
            // Opening the coupon marks it as no longer updated.
            setCouponNotNew();
            //Create optional action popup
            createOptionsMenu();
        }
    }

    private void setCouponNotNew() {
        // The handler is created on first use and reused on later calls.
        if (mAsyncContentHandler == null) {
            mAsyncContentHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver());
        }

        ContentValues values = new ContentValues();
        // Writes updated = false to the coupon row without blocking the UI thread.
        values.put(CardsTable.updated.name(), false);
        mAsyncContentHandler.startUpdate(mCouponUri, values);
    }

    private void initImagelLoader() {
        // A separate callbacks object is used because the fragment itself implements the Cursor
        // callbacks. The progress bar is turned on when the loader is created and turned off in
        // setNewImage.
        getLoaderManager().initLoader(IMAGE_LOADER, null, new LoaderManager.LoaderCallbacks<Bitmap>() {
            @Override
            public Loader<Bitmap> onCreateLoader(int loaderId, Bundle bundle) {
                getSherlockActivity().setSupportProgressBarVisibility(true);
                return new ImageLoader(getActivity(), mCouponUri);
            }

            @Override
            public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
                setNewImage(bitmap);
            }

            @Override
            public void onLoaderReset(Loader<Bitmap> loader) {
                setNewImage(null);
            }
        }).forceLoad();
    }
    /**
     * Builds the overflow menu in code and places its ActionMenuView inside a custom LinearLayout
     * in the action bar. Every item's click is routed to onAction by its id.
     */
    public void createOptionsMenu() {
        final MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onAction(item.getItemId());
                return false;
            }
        };

        // Fill menu actions
        SparseIntArray overflowMenuArr = new SparseIntArray();
        // SparseIntArray keeps its keys sorted, so the menu order follows the numeric resource ids
        // of these items, not the order in which they are appended.
        overflowMenuArr.append(R.id.share, R.string.share);
        overflowMenuArr.append(R.id.delete, R.string.coupon_delete_button);
        overflowMenuArr.append(R.id.terms_of_use, R.string.coupon_terms_of_use_button);
        overflowMenuArr.append(R.id.show_on_map, R.string.inf_btn_on_map);

        // Create model menu
        MenuBuilder overflowMenu = new MenuBuilder(getActivity());
        for(int i = 0; i < overflowMenuArr.size(); i++) {
            int id = overflowMenuArr.keyAt(i);
            // Reads the title back by key. This matches the value at index i, because keys are
            // unique.
            int title = overflowMenuArr.get(id);
            // Assign default click listener
            overflowMenu.add(0, id, 0, title).setOnMenuItemClickListener(menuClickListener);
        }

        // Menu presenter
        menuPresenter = new ActionMenuPresenter(getActivity());
        // The presenter must be bound to the menu before getMenuView can build the view for it.
        menuPresenter.initForMenu(getActivity(), overflowMenu);

        LinearLayout customView = new LinearLayout(getActivity());

        // Align custom view to the right
        getSherlockActivity().getSupportActionBar().setCustomView(customView,
                new ActionBar.LayoutParams(5));

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ActionMenuView menuView = (ActionMenuView)menuPresenter.getMenuView(customView);
        menuView.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);

        // A View can have only one parent, and addView throws if the menu view is still attached
        // elsewhere, so it is detached first.
        ViewGroup oldParent = (ViewGroup)menuView.getParent();
        if (oldParent != null) {
            oldParent.removeView(menuView);
        }

        customView.addView(menuView, layoutParams);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle arguments) {
        return new CursorLoader(getActivity(), mCouponUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves every field at its previous value, so no title or description is
        // shown.
        if (cursor != null && cursor.moveToFirst()) {
            mCouponId = cursor.getInt(cursor.getColumnIndex("_id"));
            mCouponName = cursor.getString(cursor.getColumnIndex(CardsTable.name.name()));
            mTermsOfUse = cursor.getString(cursor.getColumnIndex(CardsTable.terms_of_use.name()));
            getSherlockActivity().getSupportActionBar().setTitle(mCouponName);
            // Problems reading the expiry columns are logged, and the window keeps its earlier
            // values, which start at 0, so the coupon counts as usable.
            try {
                mExpireTimeStatr = cursor.getLong(cursor.getColumnIndex(CardsTable.expir_time_statr.name()));
                mExpireTimeEnd = cursor.getLong(cursor.getColumnIndex(CardsTable.expir_time_end.name()));
            } catch (Exception ex) {
                Utils.logError(TAG, ex);
            }

            String description = cursor.getString(cursor.getColumnIndex(CardsTable.Description.name()));
            TextView descriptionView = (TextView) getView().findViewById(R.id.card_description);
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
            // The description is made visible and then faded in from transparent.
            ObjectAnimator.ofFloat(descriptionView, "alpha", 0f, 1f).start();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    protected void onAction(int itemId) {
        switch (itemId) {
            //Home (Actionbar, up navigation) button. Do as "back" key pressed
            case android.R.id.home:
                getActivity().finish();
                break;

            //Custom actions button, show overflow popup
            case R.id.more:
                menuPresenter.showOverflowMenu();
                break;

            case R.id.use:
                // Usable when the start has passed and the end is either 0 or still ahead. For
                // example, with start 1000 and end 0, any time after 1000 works. With end 5000 and
                // the time now 6000, the expiry dialog is shown.
                if (mExpireTimeStatr <= System.currentTimeMillis()
                        && (mExpireTimeEnd == 0 || mExpireTimeEnd >= System.currentTimeMillis())) {
                    UseCouponFragmentActivity.showForResult(this, mCouponId, USE_COUPON_REQUEST_CODE);
                } else {
                    DialogFragment dialogFragment = ExpireCouponFragmentDialog.newInstance(mCouponName,
                            mExpireTimeStatr, mExpireTimeEnd);
                    dialogFragment.show(getFragmentManager().beginTransaction(), "ExpireCouponFragmentDialog");
                }
                break;

            case R.id.delete:
                // The delete dialog reports back through the listener. A successful delete closes
                // the screen, and an error shows a short toast.
                Utils.showDeleteCardDialog(getActivity(), mCouponId, mCouponName,new RemoteTaskListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        Toast.makeText(getActivity(), R.string.err_general, Toast.LENGTH_SHORT).show();
                    }
                });
                break;

            case R.id.terms_of_use:
                DialogFragment dialogFragment = TermsOfUseFragmentDialog.newInstance(mTermsOfUse);
                dialogFragment.show(getFragmentManager().beginTransaction(), "TermsOfUseFragmentDialog");
                break;

            case R.id.share:
                ShareActivity.show(getActivity(), ShareActivity.Type.coupon, mCouponId);
                break;

            case R.id.show_on_map:
                UIUtils.showOnMap(getActivity(), mCouponId);
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Every action bar item goes through onAction as well, and the result comes from the
        // superclass.
        onAction(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Also called with null when the image loader resets. The fade drawable is set first so its
     * animation runs on the view that shows it.
     */
    private void setNewImage(Bitmap bittmap) {
        //Fade anim
        SimpleFadeDrawable drawable = new SimpleFadeDrawable(getResources(), bittmap);

        mCouponImageView.setImageDrawable(drawable);
        //Start animating when new image already set
        drawable.startFadeIn();
        // Disable progress in any case - we has something new to show to user anyway
        getSherlockActivity().setSupportProgressBarVisibility(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful use of this coupon closes the screen. Other results and request codes
        // are passed over.
        if (resultCode == Activity.RESULT_OK && requestCode == USE_COUPON_REQUEST_CODE) {
            getActivity().finish();
        }
    }

    /**
     * Stores the URI in the fragment arguments under COUPON_URI.
     */
    public static Fragment newInstance(Uri dataUri) {
        Fragment couponFragment = new CouponRegularFragment();
        Bundle couponBundle = new Bundle();
        couponBundle.putParcelable(COUPON_URI, dataUri);
        couponFragment.setArguments(couponBundle);
        return couponFragment;
    }

    /**
     * Loads the coupon's front image off the UI thread. It looks up the image hash from the coupon
     * row, uses the hash as a file name in app storage, downloads the file when it is missing,
     * then reads a scaled bitmap from it.
     */
    private static class ImageLoader extends AsyncTaskLoader<Bitmap> {
        private Uri mUri;

        public ImageLoader(Context ctx, Uri uri) {
            super(ctx);
            mUri = uri;
        }

        @Override
        public Bitmap loadInBackground() {
            Bitmap res = null;
            // get front image hash by uri
            int maxWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // Only the front_image column is queried, so column 0 holds the hash.
            Cursor c = getContext().getContentResolver().query(mUri, new String[] { CardsTable.front_image.name() }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String hash = c.getString(0);

                    File storageRoot;

                    // The config chooses between app-specific external storage and internal
                    // storage, and the same choice decides where the file is looked for and saved.
                    boolean isStoreToSdCard = Config.storeToSdCard(getContext());
                    if (isStoreToSdCard) {
                        storageRoot = getContext().getExternalFilesDir(null);
                    } else {
                        storageRoot = getContext().getFilesDir();
                    }

                    File imageFile = new File(storageRoot, hash);

                    // An existing file acts as a cache, so the network is only used the first time
                    // a hash is seen.
                    if (!imageFile.exists()) {
                        InputStream stream = null;
                        try {
                            stream = new GetImageStreamByHashRequest(hash, maxWidth).execute();
                        } catch (RemoteException e) {
                            Utils.logError(TAG, e.getMessage(), e);
                        }

                        ImageUtilities.saveInputStreamToDir(storageRoot, stream, hash);
                    }

                    // The bitmap is read from the file path whether the file was cached or just
                    // saved.
                    res = ImageUtilities.readScaledBitmap(imageFile.getPath());
                }
                // The cursor is closed on both paths, whether or not a row was found, before the
                // result is returned.
                c.close();
            }
            return res;
        }
    }
}
