/*
 * Grid cell that shows one retailer's name, logo and "updated" marker from a cursor row.
 * updateViewByCursor refreshes the marker on every bind, but reloads the name and logo only when
 * the row's client id changes. loadImage cancels any unfinished download, then uses a cached
 * bitmap if there is one, or shows a progress indicator and starts LoadImageTask. That task
 * fetches the logo by hash, caches it and hands it back to setImage through a weak reference.
 * setImage always restores the icon, hides the progress view and fades in real logos.
 */
package com.talnevex.yocard.ui.activity.retailer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.remote.GetImageByHashRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.ref.WeakReference;

public class RetailerView extends FrameLayout {

    /**
     * Id of the row currently shown, used to skip reloading when a recycled view is bound to the
     * same row again.
     */
    private int mClientId;

    private TextView mNameView;
    private ImageView mIconView;

    private View mProgressView;

    private View mUpdatedView;

    /**
     * The logo download in progress, kept so it can be cancelled when the view is bound to another
     * row.
     */
    private AsyncTask<String, Void, Bitmap> mLoadImageTask;

    public RetailerView(Context context) {
        this(context, null);
    }

    public RetailerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor preview, nothing is inflated and the child views stay null.
        if (this.isInEditMode()) {
            return;
        }

        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_retailer_view, this, true);
        mNameView = (TextView) findViewById(R.id.name);
        mIconView = (ImageView) findViewById(R.id.icon);

        mProgressView = findViewById(R.id.progress_bar);

        mUpdatedView = findViewById(R.id.updated);

        // Replaces any padding from attributes with zero, and sets the shared list-item
        // background.
        setBackgroundResource(R.drawable.bg_list_item);
        setPadding(0,0,0,0);

        int padding = Utils.fromDipToPx(context, 5);
        int itemWidth = (getResources().getDisplayMetrics().widthPixels / 2 - padding * 2);

    }

    public void updateViewByCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        int clientId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        // Only a stored value of exactly 1 counts as updated.
        boolean isUpdated = (cursor.getInt(cursor.getColumnIndexOrThrow(ClientsTable.updated.name())) == 1);
        mUpdatedView.setVisibility(isUpdated ? VISIBLE : GONE);

        if (mClientId != clientId) {
            mClientId = clientId;
            mNameView.setText(cursor.getString(cursor.getColumnIndexOrThrow(ClientsTable.name.name())));

            // Shows the placeholder at once so the previous retailer's logo isn't visible while
            // the new one loads.
            setImage(null);
            loadImage(cursor);
        }
    }

    void loadImage(Cursor cursor) {
        String clientlogoHash = cursor.getString(cursor.getColumnIndexOrThrow(ClientsTable.logoHash.name()));
        // A cancelled AsyncTask skips onPostExecute, so an older download can't overwrite this
        // row's logo.
        if (mLoadImageTask != null && mLoadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadImageTask.cancel(true);
            mLoadImageTask = null;
        }

        // Retailers without a logo hash get the placeholder.
        if (TextUtils.isEmpty(clientlogoHash)) {
            setImage(null);
        } else {
            FastBitmapDrawable clientCacheImage = ImageUtilities.getCacheImage(getContext(), clientlogoHash);

            if (clientCacheImage == null) {
                // The progress indicator replaces the icon until setImage runs. If the download
                // fails, setImage shows the placeholder instead.
                mIconView.setVisibility(View.INVISIBLE);
                mProgressView.setVisibility(View.VISIBLE);

                // The task holds the view only weakly, so a pending download does not keep a
                // discarded view alive.
                mLoadImageTask = new LoadImageTask(getContext(), new WeakReference<RetailerView>(this));
                mLoadImageTask.execute(clientlogoHash);
            } else {
                // A cache hit goes straight to setImage with no progress indicator.
                setImage(new BitmapDrawable(getResources(), clientCacheImage.getBitmap()));
            }
        }
    }

    private void setImage(Drawable drawable) {
        // A null drawable shows the empty-shop placeholder without the fade.
        if (drawable != null) {
            mIconView.setImageDrawable(drawable);
        } else {
            mIconView.setImageResource(R.drawable.ic_list_empty_shops);
        }

        mIconView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);

        if (drawable != null) {
            ObjectAnimator.ofFloat(mIconView, "alpha", 0f, 1f).start();
        }
    }

    /**
     * Null before the first download and right after a cancel in loadImage. Otherwise it is the
     * last task started, even if it has finished.
     */
    public AsyncTask getLoadImageTask() {
        return mLoadImageTask;
    }

    static class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private static final String TAG = "LoadImageTask";

        private Context mContext;
        private WeakReference<RetailerView> mWeakView;

        public LoadImageTask(Context context, WeakReference<RetailerView> weakImageView) {
            mContext = context;
            mWeakView = weakImageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // With no hash argument there is nothing to fetch, and the placeholder is shown.
            if (params.length == 0) {
                return null;
            }

            String logoHash = params[0];
            Bitmap bitmap = null;
            try {
                // A remote failure is logged and leaves bitmap null.
                bitmap = new GetImageByHashRequest(logoHash, 200).exec();
            } catch (RemoteException e) {
                Utils.logError(TAG, "loadImage", e);
            }

            // Only a usable bitmap is cached and returned. Anything else becomes null, which
            // setImage turns into the placeholder.
            if (bitmap != null && !bitmap.isRecycled()) {
                ImageUtilities.saveCacheImage(mContext, logoHash, bitmap, false);
            } else {
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Skips the update if the view has been garbage collected. A null result still hides
            // the progress indicator through setImage.
            if ((mWeakView != null) && (mWeakView.get() != null)) {
                mWeakView.get().setImage(result != null ? new BitmapDrawable(mContext.getResources(), result) : null);
            }
        }

    }

}
