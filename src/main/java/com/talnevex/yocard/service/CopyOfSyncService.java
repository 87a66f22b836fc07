/*
 * Processes sync requests on the IntentService worker thread. Each requested action is marked
 * PENDING in the sync table through SyncDbHelper, then every pending SyncEvent is drained and
 * executed. The static helpers build the start intents: ACTION_SYNC_ALL marks the whole
 * SyncEvent.SYNC_ACTIONS set, while other intents carry action names in an array extra, a single
 * extra, or both. A notification is shown when a drain begins if the notify flag is set, and it is
 * cancelled in onDestroy. After each drain, a delayed runnable on the handler calls stopSelf.
 */
package com.talnevex.yocard.service;

import android.app.IntentService;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.SyncDbHelper;
import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.PrefActivity;
import com.talnevex.yocard.ui.tools.Utils;

public class CopyOfSyncService extends IntentService {

    private static final String TAG = "SyncService";

    public static final String ACTION_SYNC_ALL = "com.talnevex.yocard.SYNC_ALL";

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_NOTIFY = "notify";
    public static final String EXTRA_ACTIONS = "actions";

    public static final long FIRST_RUN = 5000;
    /**
     * Delay in milliseconds after a drain before the scheduled stop: 10000 is ten seconds.
     */
    public static final long INTERVAL = 10000;

    /**
     * The service is created on the main thread, so mStopTask runs on the main looper even though
     * runSync posts it from the worker thread.
     */
    private Handler mHandler = new Handler();
    int REQUEST_CODE = 11223344;
    private NotificationManager mManager;
    /**
     * Once this is true it stays true for the life of the instance. A later intent with notify
     * false cannot clear it, so every drain after one notifying request shows the notification.
     */
    private boolean mNotifyUser;

    public static final int NOTIFY_SYNC = R.id.notification_start_sync;

    /**
     * IntentService uses TAG as the name of its worker thread.
     */
    public CopyOfSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!mNotifyUser) {
            // A missing extra counts as true.
            mNotifyUser = intent.getBooleanExtra(EXTRA_NOTIFY, true);
        }
        ContentResolver resolver = getContentResolver();
        // Any other intent honours both the array extra and the single extra, so it can mark
        // several actions plus one more; an unknown name makes valueOf throw.
        if (ACTION_SYNC_ALL.equals(intent.getAction())) {
            Log.d(TAG, "Requested SYNC_ALL action");
            SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, SyncEvent.SYNC_ACTIONS);
        } else {
            String[] actions = intent.getStringArrayExtra(EXTRA_ACTIONS);
            if (actions != null) {
                for (String action : actions) {
                    SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, SyncEvent.Action.valueOf(action));
                }
            }
            String action = intent.getStringExtra(EXTRA_ACTION);
            if (action != null) {
                SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, SyncEvent.Action.valueOf(action));
            }
        }
        // The drain runs even when this intent marked nothing, so rows left pending earlier are
        // still processed.
        runSync();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(getClass().getName(), "onBind(..)");
        return null;
    }

    @Override
    public void onDestroy() {
        notifyEndSync();
        super.onDestroy();
    }

    private void runSync() {
        Log.d(TAG, "Processing thread started");
        notifyStartSync();
        ContentResolver resolver = getContentResolver();
        // A null from getNextUpdate is skipped, and the pending check repeats.
        while (SyncDbHelper.hasMoreUpdates(resolver)) {
            SyncEvent event = SyncDbHelper.getNextUpdate(resolver);
            if (event != null) {
                event.execute(this);
            }
        }
        // Removing the stop first keeps only one pending, so each intent restarts the ten-second
        // countdown.
        mHandler.removeCallbacks(mStopTask);
        mHandler.postDelayed(mStopTask, INTERVAL);
    }

    /**
     * stopSelf without a start id stops the service even if intents arrived after the drain that
     * posted this stop.
     */
    private Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };


    private void startAsyncService(int task) {
        Intent intent = new Intent(this, AsyncService.class);
        intent.putExtra(EXTRA_ACTION, task);
        startService(intent);
    }

    /**
     * The notification opens MainActivity and reuses an existing top instance; FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent.
     */
    private void notifyStartSync() {
        if (mNotifyUser) {
            mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification(
                    android.R.drawable.ic_popup_sync,
                    getString(R.string.sync_notify),
                    System.currentTimeMillis());
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(this,
                    getString(R.string.app_name),
                    getString(R.string.sync_begin), pi);
            mManager.notify(NOTIFY_SYNC, notification);
        }
    }

    /**
     * mManager is set only when a notification was posted, so otherwise nothing is cancelled.
     */
    private void notifyEndSync() {
        if (mManager != null) {
            mManager.cancel(NOTIFY_SYNC);
        }
    }

    /**
     * For user calls that need Wi-Fi when checkInternet reports none, an alert is shown; the sync
     * request is still sent either way.
     */
    public static void syncAll(final Context context, boolean isUserCall) {
        if (isUserCall) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference is stored as a string; a missing value becomes "0", and a non-numeric
            // value makes parseInt throw.
            final int connectionType = Integer.parseInt(pref.getString(context.getString(R.string.preference_key_connection_type), "0"));
            if (connectionType == Constants.ConnectionType.wifi.ordinal() && !Utils.checkInternet(context, Constants.ConnectionType.wifi.ordinal())) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                        .setMessage(R.string.err_connection_no_wifi);
                // Inside PrefActivity no button is added, so the dialog shows only the message.
                if (!(context instanceof PrefActivity)) {
                    alertBuilder.setPositiveButton(R.string.pref_open_preferences,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    context.startActivity(new Intent(context, PrefActivity.class));
                                }
                            }
                    );
                }
                alertBuilder.create().show();
            }
        }
        syncAll(context);
    }

    public static void syncAll(Context context) {
        Intent intent = new Intent(context, CopyOfSyncService.class);
        intent.setAction(ACTION_SYNC_ALL);
        intent.putExtra(EXTRA_NOTIFY, true);
        context.startService(intent);
    }

    /**
     * Both names travel in the array extra, with no notification.
     */
    public static void syncMessagesAndCards(Context context) {
        Intent intent = new Intent(context, CopyOfSyncService.class);
        intent.putExtra(EXTRA_ACTIONS, new String[]{SyncEvent.Action.SYNC_MESSAGES.name(), SyncEvent.Action.SYNC_CARDS.name()});
        intent.putExtra(EXTRA_NOTIFY, false);
        context.startService(intent);
    }

    public static void sendSocialMessage(Context context, SocialMessage socialMessage) {
        Intent intent = new Intent(context, CopyOfSyncService.class);
        intent.putExtra(EXTRA_ACTION, SyncEvent.Action.SEND_SOCIAL_MESSAGE.name());
        intent.putExtra(EXTRA_NOTIFY, false);
        context.startService(intent);
    }

    /**
     * onDestroy runs afterwards and removes any sync notification.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, CopyOfSyncService.class);
        context.stopService(intent);
    }

    public static void updateWidgets(Context context, int[] ids) {
        Intent intent = new Intent(context, CopyOfSyncService.class);
        intent.putExtra(EXTRA_ACTION, SyncEvent.Action.UPDATE_WIDGETS.name());
        intent.putExtra(EXTRA_NOTIFY, false);
        intent.putExtra("appWidgetIds", ids);
        context.startService(intent);
    }

    public interface ServerEvents {
        public static final int UpdateCustomerIdentifiersList = 1;
        public static final int RegistrationConfirmed = 2;
        public static final int UpdateClientList = 3;
    }
}
