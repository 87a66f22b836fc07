/*
 * Starts background work for the UI. It deletes a card from the local store and then requests a
 * sync, and it offers two reusable tasks that fetch a card template bitmap or a card preview by
 * tag and report through a RemoteTaskListener. The shared instance keeps only the application
 * context, so it does not hold on to an activity.
 */
package com.talnevex.yocard.ui.loading;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.remote.GetCardPreviewByTagRequest;
import com.talnevex.yocard.remote.GetImageBitmapFromStreamRequest;
import com.talnevex.yocard.remote.GetImageRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONObject;

/**
 * Task Manager singleton for starting background tasks.
 */
public class TaskManager {

    private static final String TAG = TaskManager.class.getSimpleName();

    private static TaskManager instance;

    private Context mApplicationContext;

    /**
     * Lazily creates the shared instance on the first call, with no locking; later calls ignore
     * their context argument.
     */
    public static TaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new TaskManager(context);
        }
        return instance;
    }

    public TaskManager(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public void deleteCard(final int cardId, final RemoteTaskListener<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            private Exception err;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean res = false;
                // Runs on the background thread; any exception is logged and kept in err so
                // onPostExecute can pass it to the listener.
                try {
                    CardsDbHelper.deleteCard(mApplicationContext.getContentResolver(), cardId);
                    res = true;
                } catch (Exception e) {
                    Utils.logError(TAG, "deleteCard", e);
                    err = e;
                }
                return res;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // sync cards if any and events to delete
                if (result) {
                    // The listener is told first, then a sync is requested that sends the
                    // deletion, resyncs cards and fetches events.
                    if (listener != null) { listener.onSuccess(result); }
                    SyncService.syncActions(mApplicationContext, false,
                            SyncEvent.Action.SEND_DELETE_CARDS,
                            SyncEvent.Action.SYNC_CARDS,
                            SyncEvent.Action.GET_EVENTS);
                } else {
                    if (listener != null) { listener.onError(err); }
                }
            }
        }.execute();
    }

    /**
     * LOAD CARD TEMPLATE IMAGE
     */
    public static class LoadCardTemplateImageTask extends RemoteAsyncTask<Integer, Bitmap> {
        private final Context mContext;

        public LoadCardTemplateImageTask(Context context, RemoteTaskListener<Bitmap> listener) {
            super(listener);
            mContext = context;
        }

        @Override
        protected Bitmap loadRemotely(Integer... params) throws Exception {
            Bitmap bitmap = null;
            // With no id given, no request is made and a null bitmap reaches the listener as a
            // success.
            if (params.length != 0) {
                GetImageRequest.ImageType type = GetImageRequest.ImageType.TemplateFront;
                int width = Config.get(mContext).getScreenWidth();
                // Height comes from a fixed width-to-height ratio; for a 1080 px wide screen, 1080
                // / 1.5857725 truncates to 681.
                int height = (int) (width / 1.585772508336421);
                bitmap = new GetImageBitmapFromStreamRequest(params[0], type, width, height).execute();
            }
            return bitmap;
        }
    }

    /**
     * LOAD CARD PREVIEW BY TAG TASK
     */
    public static class LoadCardPreviewByTagTask extends RemoteAsyncTask<String, JSONObject> {
        public LoadCardPreviewByTagTask(RemoteTaskListener<JSONObject> listener) {
            super(listener);
        }

        @Override
        protected JSONObject loadRemotely(String... params) throws Exception {
            JSONObject json = null;
            // Only the first string is used as the tag; extra arguments are ignored, and a call
            // with no arguments yields null.
            if (params.length != 0) {
                GetCardPreviewByTagRequest request = new GetCardPreviewByTagRequest(params[0]);
                json = request.execute();
            }
            return json;
        }
    }

}
