/*
 * Base for card-editing screens. It clears the shared image cache when created and can fetch a
 * client's front and back template strings in the background. loadFrontAndBackTemplate starts or
 * restarts a single loader with the server client id, and the resulting String[] is handed to
 * onLoadFinished.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.util.ImageCache;

public class BaseEditCardActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Object> {

    private static final String DATA_CLIENT_ID = "client_id";
    private static final int LOAD_CLIENT_TEMPLATE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation after a configuration change, so each
        // screen starts with an empty image cache.
        ImageCache.getInstance().evictAll();
    }

    public void loadFrontAndBackTemplate(int serverClientId) {
        Bundle data = new Bundle();
        data.putInt(DATA_CLIENT_ID, serverClientId);
        LoaderManager lm = getSupportLoaderManager();
        Loader loader = lm.getLoader(LOAD_CLIENT_TEMPLATE);

        // restartLoader replaces an existing loader so that the new client id is used, whereas
        // initLoader would reuse the old loader and its old arguments. forceLoad is needed because
        // ClientTemplateLoader does not start loading on its own.
        if (loader != null) {
            lm.restartLoader(LOAD_CLIENT_TEMPLATE, data, this).forceLoad();
        } else {
            lm.initLoader(LOAD_CLIENT_TEMPLATE, data, this).forceLoad();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle data) {
        return new ClientTemplateLoader(this, data, id);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    static class ClientTemplateLoader extends AsyncTaskLoader<String[]> {

        private static final String TAG = "ClientTemplateLoader";
        private int mClientId;
        private int mLoader;

        public ClientTemplateLoader(Context context, Bundle arguments, int loader) {
            super(context);
            // -1 when the bundle has no client id.
            mClientId = arguments.getInt(DATA_CLIENT_ID, -1);
            mLoader = loader;
        }

        @Override
        public String[] loadInBackground() {
            // Runs off the main thread; the result is delivered to the activity's onLoadFinished.
            return SyncHelper.loadClientsFrontAndBackTemplate(getContext(), mClientId);
        }
    }
}
