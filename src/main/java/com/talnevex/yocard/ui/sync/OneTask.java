package com.talnevex.yocard.ui.sync;

import android.os.AsyncTask;

/**
 * Base of the small background jobs of views and adapters (image loading, previews). execute()
 * runs them one at a time on AsyncTask's serial executor.
 */
public abstract class OneTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
