/*
 * Runs loadRemotely off the main thread and hands the outcome back on the main thread: to onError
 * when it threw a RemoteException, otherwise to onResult.
 */
package com.talnevex.yocard.ui.loading;

import android.os.AsyncTask;
import android.util.Log;

import com.talnevex.yocard.remote.RemoteException;

public abstract class RemoteRequestAsyncTask<D> extends AsyncTask<Void, Void, D> {

    private final String LOG_CAT = "BaseLoaderCallbacks";
    private RemoteException exception;

    public RemoteRequestAsyncTask() {
    }

    @Override
    protected D doInBackground(Void... arg) {
        D result = null;
        try {
            // Only RemoteException is caught; it is stored for onPostExecute and the result stays
            // null.
            result = loadRemotely();
        } catch (RemoteException e) {
            exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(D result) {
        // A null result with no stored exception still goes to onResult.
        if (exception != null) {
            Log.e(LOG_CAT, "A remote error occurred", exception);
            onError(exception);
        } else {
            onResult(result);
        }
    }

    protected abstract void onError(RemoteException exception);

    protected abstract void onResult(D result);

    /**
     * Method should be defined to provide remote data loading functionality
     *
     * @return data loaded
     * @throws RemoteException
     */
    protected abstract D loadRemotely() throws RemoteException;
}
