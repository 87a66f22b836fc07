/*
 * Keeps one process-wide instance, built lazily under the class lock, which reads the default
 * shared preferences and the current User when it is created. SendSocialMessage passes social
 * messages to a nested AsyncTask, which runs SendSocialMessageLog on a background thread and logs
 * a RemoteException instead of rethrowing it.
 */
package com.talnevex.yocard.ui.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.SendSocialMessageLog;
import com.talnevex.yocard.ui.tools.Utils;

public class SyncManager {

    private static final String LOG_TAG = "SyncManager";

    public boolean preConfigObtained = false;
    public boolean postConfigObtained = false;
    private final Context context;
    private static SyncManager instance;
    private SharedPreferences pref;
    private int messagesCount;

    private boolean syncing;
    private boolean notify;
    private AsyncTask<Void, Void, Void> syncTask;

    private TextView messagesIndicator;
    private User user;


    /**
     * The method is synchronized, so two threads calling it at once cannot each build an instance.
     * Only the context from the first call is stored, and later contexts are ignored.
     */
    public static synchronized SyncManager get(Context context) {
        if (instance == null)
            instance = new SyncManager(context);
        return instance;
    }

    private SyncManager(Context context) {
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        user = User.get();
        messagesCount = 0;
    }

    /**
     * Each call starts a new task, and AsyncTask.execute runs tasks one after another on a single
     * background thread by default.
     */
    public void SendSocialMessage(SocialMessage... socMessages) {
        SendSocialMessageTask task = new SendSocialMessageTask();
        task.execute(socMessages);
    }

    /**
     * The "connection_type" preference is stored as a string with a default of "0" and is parsed
     * here. A non-numeric stored value makes parseInt throw NumberFormatException.
     */
    private boolean checkPossibilitySyncing() {
        return Utils.checkInternet(context, Integer.parseInt(pref.getString("connection_type", "0")));
    }

    public class SendSocialMessageTask extends AsyncTask<SocialMessage, Void, Void> {

        private static final String TAG = "SendSocialMessageTask";

        @Override
        protected Void doInBackground(SocialMessage... params) {
            try {
                // Only RemoteException is caught and logged; any other exception from the remote
                // call propagates out of the background task.
                new SendSocialMessageLog(params).execute();
            } catch (RemoteException e) {
                Utils.logError(TAG, "RemoteException: " + e.getMessage(), e);
            }
            return null;
        }
    }

}
