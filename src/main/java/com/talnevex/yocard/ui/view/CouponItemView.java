/*
 * Row view for a coupon list. bindView reads one cursor row and sets a bold style for updated
 * rows, the subject and body text, a remaining-time label while the current time lies inside the
 * start–end window, and the coupon image. LoadImage loads the image off the UI thread from the
 * coupon image cache and downloads it into the cache on a miss. mImageHash holds the hash the view
 * currently wants, so a result for an older hash is dropped once the view has been rebound.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.sync.OneTask;
import com.talnevex.yocard.ui.tools.ImageUtilities;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Coupon list item view
 */
public class CouponItemView extends FrameLayout {

    private ImageView mIconView;
    private TextView mSubjectView;
    private TextView mBodyView;
    private TextView mTimerView;

    private ContentObserver mImageChangedObserver;
    /**
     * Hash of the image this view currently shows or is loading; bindView uses it to skip reloads
     * and LoadImage uses it to drop stale results.
     */
    private String mImageHash;
    private View mItemStatusView;

    public CouponItemView(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_coupon, this, true);

        mIconView = (ImageView) findViewById(R.id.icon);
        mSubjectView = (TextView) findViewById(R.id.subject);
        mBodyView = (TextView) findViewById(R.id.body);
        mTimerView = (TextView) findViewById(R.id.timer);
        mItemStatusView = findViewById(R.id.item_status);
    }

    public void bindView(final Cursor cursor) {
        // Update subject text
        final boolean updated = cursor.getInt(cursor.getColumnIndex(CardsTable.updated.name())) == 1;
        if (updated) {
            mSubjectView.setTypeface(Typeface.DEFAULT_BOLD);
            mBodyView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            mSubjectView.setTypeface(Typeface.DEFAULT);
            mBodyView.setTypeface(Typeface.DEFAULT);
        }
        mItemStatusView.setBackgroundResource(updated ? R.drawable.bg_list_item_selected : R.drawable.bg_list_item);
        mSubjectView.setText(cursor.getString(cursor.getColumnIndex(CardsTable.name.name())));

        // Update body text
        mBodyView.setText(cursor.getString(cursor.getColumnIndex(CardsTable.Description.name())));

        // Time over ?
        final long expireTimeStatr = cursor.getLong(cursor.getColumnIndex(CardsTable.expir_time_statr.name()));
        final long expireTimeEnd = cursor.getLong(cursor.getColumnIndex(CardsTable.expir_time_end.name()));
        final long nowTime = System.currentTimeMillis();
        // Both ends are inclusive, and the times are compared with currentTimeMillis, so they are
        // milliseconds since the epoch; outside the window the timer is hidden.
        if (nowTime >= expireTimeStatr && nowTime <= expireTimeEnd) {
            // Update timer text
            final long delta = expireTimeEnd - nowTime;
            // Integer division gives whole days: a delta of 129,600,000 ms (36 h) gives 1.
            final int days = (int) (delta / (24 * 60 * 60 * 1000));
            // Formatting the delta as a UTC time with "H:mm" shows only the hours and minutes left
            // within the current day: 36 h gives "12:00".
            final Calendar timerCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            timerCalendar.clear();
            timerCalendar.setTimeInMillis(delta);
            // Zero days shows the hours text, for example 3 h 5 min gives "3:05"; one day uses the
            // plural with that time string; two or more uses the plural with the day count only.
            if (days == 0) {
                mTimerView.setText(getResources().getString(R.string.coupon_list_timer_hours_text,
                    DateFormat.format("H:mm", timerCalendar)));
            } else if (days == 1) {
                mTimerView.setText(getResources().getQuantityString(R.plurals.coupon_list_timer_text, days,
                    DateFormat.format("H:mm", timerCalendar)));
            } else {
                mTimerView.setText(getResources().getQuantityString(R.plurals.coupon_list_timer_text, days, days));
            }
            mTimerView.setVisibility(View.VISIBLE);
        } else {
            mTimerView.setVisibility(View.GONE);
        }

        // Does image exists?
        final String imageHash = cursor.getString(cursor.getColumnIndex(CardsTable.front_image.name()));
        // The image reloads only when the hash changes. An empty hash shows the placeholder and
        // clears mImageHash.
        if (!TextUtils.isEmpty(imageHash) && !imageHash.equals(mImageHash)) {
            mImageHash = imageHash;
            // The placeholder replaces whatever image a recycled view still shows until the load
            // finishes.
            mIconView.setImageResource(R.drawable.img_empty_coupon);
            new LoadImage().execute(mImageHash);
        } else if (TextUtils.isEmpty(imageHash)) {
            mImageHash = null;
            mIconView.setImageResource(R.drawable.img_empty_coupon);
        }
    }

    /**
     * Load image
     */
    private class LoadImage extends OneTask<String, Void, Bitmap> {

        /**
         * Hash this task was started for, compared in onPostExecute with the view's current hash.
         */
        private String mRequestedHash;

        @Override
        protected Bitmap doInBackground(final String... params) {
            mRequestedHash = params[0];
            // Trying to load image from cache
            Bitmap cardImage = ImageUtilities.getCachedCouponImage(getContext(), mImageHash);

            if (cardImage == null) {
                // Trying to download image
                if (SyncHelper.loadCouponImage(getContext(), mImageHash)) {
                    // Succeed loaded
                    cardImage = ImageUtilities.getCachedCouponImage(getContext(), mImageHash);
                }
            }

            return cardImage;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // Drops the result if the view has since been rebound to another hash or to none.
            if (mRequestedHash == null || !mRequestedHash.equals(mImageHash)) {
                return;
            }
            if (result == null) {
                // A failed load falls back to the empty-coupon placeholder.
                mIconView.setImageResource(R.drawable.img_empty_coupon);
            } else {
                mIconView.setImageBitmap(result);
            }
        }
    }

    /**
     * Observer for image changes
     */
    class ImageChanged extends ContentObserver {

        public ImageChanged(final Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
        }
    }
}
