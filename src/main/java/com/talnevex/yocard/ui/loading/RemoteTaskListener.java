package com.talnevex.yocard.ui.loading;

/**
 * Listener of remote request result
 */
public interface RemoteTaskListener<R> {

    /**
     * Called on the UI thread by RemoteAsyncTask, and only when loadRemotely threw nothing. A
     * cancelled task calls neither method.
     */
    void onSuccess(R data);

    void onError(Exception e);
}
