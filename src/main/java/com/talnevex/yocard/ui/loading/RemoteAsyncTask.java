package com.talnevex.yocard.ui.loading;

import android.os.AsyncTask;
import android.util.Log;

/**
 * AsyncTask for doing remote requests
 */
public abstract class RemoteAsyncTask<P, R> extends AsyncTask<P, Void, R> {

    private static final String LOG_CAT = RemoteAsyncTask.class.getSimpleName();
    private RemoteTaskListener<R> mListener;
    private Exception exception;

    public RemoteAsyncTask(RemoteTaskListener<R> listener) {
        mListener = listener;
    }

    /**
     * Any Exception from loadRemotely is kept for onPostExecute instead of being thrown on the
     * worker thread. The result is null in that case.
     */
    @Override
    protected R doInBackground(P... arg) {
        R result = null;
        try {
            result = loadRemotely(arg);
        } catch (Exception e) {
            exception = e;
        }
        return result;
    }

    /**
     * Runs on the UI thread. At most one listener callback fires. A null result still goes to
     * onSuccess when no exception was caught.
     */
    @Override
    protected void onPostExecute(R result) {
        if (exception != null) {
            Log.e(LOG_CAT, "A remote error occurred", exception);
            if (mListener != null) {
                mListener.onError(exception);
            }
        } else if (mListener != null) {
            mListener.onSuccess(result);
        }
    }

    /**
     * Method should be defined to provide remote data loading functionality
     *
     * @param arg task parameters
     * @return data loaded
     * @throws Exception
     */
    protected abstract R loadRemotely(P... arg) throws Exception;
}
