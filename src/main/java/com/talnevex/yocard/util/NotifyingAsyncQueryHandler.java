package com.talnevex.yocard.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * AsyncQueryHandler that hands the results of its queries and updates to a listener.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

    private AsyncQueryListener mQueryListener;
    private AsyncUpdateListener mUpdateListener;

    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public interface AsyncUpdateListener {
        void onUpdateComplete(int token, Object cookie, int result);
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver) {
        super(resolver);
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        mQueryListener = listener;
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncUpdateListener listener) {
        super(resolver);
        mUpdateListener = listener;
    }

    public void startQuery(Uri uri, String[] projection) {
        startQuery(0, null, uri, projection, null, null, null);
    }

    public void startUpdate(Uri uri, ContentValues values) {
        startUpdate(0, null, uri, values, null, null);
    }

    /**
     * Without a listener the cursor is closed here.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (mQueryListener != null) {
            mQueryListener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (mUpdateListener != null) {
            mUpdateListener.onUpdateComplete(token, cookie, result);
        }
    }
}
