/*
 * Sends queued Google Analytics hits through EasyTracker's shared tracker each time an intent
 * arrives, on the IntentService worker thread. Creation and destruction are logged through
 * Utils.logError, bracketing each dispatch run.
 */
package com.talnevex.yocard.service;

import android.app.IntentService;
import android.content.Intent;

import com.talnevex.yocard.ui.tools.Utils;
import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * Service to dispatch Google analytics data on server on intent
 */
public class GADispatchService extends IntentService {

    private static final String TAG = "GADispatchService";

    public GADispatchService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EasyTracker.getTracker().dispatch();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logError(TAG, "onCreate - start dispatch google analitics");
    }

    @Override
    public void onDestroy() {
        Utils.logError(TAG, "onDestroy - finish dispatch google analitics");
        super.onDestroy();
    }
}
