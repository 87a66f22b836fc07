/*
 * Drains the sync event table on the IntentService worker thread, executing each pending SyncEvent
 * that SyncDbHelper returns. Callers pass no actions in the intent. The static helpers first mark
 * the actions they want PENDING through the content resolver, then start the service, so only rows
 * marked before a drain are run by it. Each drain schedules a check INTERVAL later that stops the
 * service only if nothing is pending. onDestroy cancels that check, shuts down BaseRequest's
 * connection manager and removes the sync notification.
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
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.remote.BaseRequest;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.PrefActivity;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.Date;

/**
 * Servise for syncing app with remote DB
 */
public class SyncService extends IntentService {

    /**
     * IntentService also uses this as the name of its worker thread.
     */
    private static final String TAG = "SyncService";

    public static final String ACTION_SYNC_ALL = "com.talnevex.yocard.SYNC_ALL";

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_NOTIFY = "notify";
    public static final String EXTRA_ACTIONS = "actions";

    public static final long FIRST_RUN = 5000;
    /**
     * Milliseconds between the end of a drain and the stop check: 10000 is ten seconds.
     */
    public static final long INTERVAL = 10000;

    /**
     * This handler is bound to the main looper, where the service is created, so the stop check
     * runs there.
     */
    private Handler mHandler = new Handler();
    int REQUEST_CODE = 11223344;
    private NotificationManager mManager;
    /**
     * This flag is sticky: once an intent asks for a notification, later drains in this instance
     * show it too.
     */
    private boolean mNotifyUser;

    /**
     * CopyOfSyncService uses the same resource id, so a notification from either service replaces
     * one from the other.
     */
    public static final int NOTIFY_SYNC = R.id.notification_start_sync;

    public SyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!mNotifyUser) {
            mNotifyUser = intent.getBooleanExtra(EXTRA_NOTIFY, true);
        }
       // Action extras are ignored here; only rows already PENDING in the table are processed.
       runSync();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(getClass().getName(), "onBind(..)");
        return null;
    }

    @Override
    public void onDestroy() {
        // The stop check is removed first so it cannot fire after the service is destroyed.
        mHandler.removeCallbacks(mStopTask);
        BaseRequest.shutdownConnectionManager();
        notifyEndSync();
        super.onDestroy();
    }

    private void runSync() {
        Log.d(TAG, "Processing thread started");
        notifyStartSync();
        ContentResolver resolver = getContentResolver();
        while (SyncDbHelper.hasMoreUpdates(resolver)) {
            SyncEvent event = SyncDbHelper.getNextUpdate(resolver);
            if (event != null) {
                event.execute(this);
            }
        }
        // Reposting after a remove keeps a single check and restarts its ten-second delay on every
        // drain.
        mHandler.removeCallbacks(mStopTask);
        mHandler.postDelayed(mStopTask, INTERVAL);
    }

    /**
     * If rows are still pending, the check does nothing and is not reposted, and the service waits
     * for the next start intent, whose drain schedules a new check. stopSelf here takes no start
     * id.
     */
    private Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            if (!SyncDbHelper.hasMoreUpdates(getContentResolver())) {
                stopSelf();
            }
        }
    };

    private void startAsyncService(int task) {
        Intent intent = new Intent(this, AsyncService.class);
        intent.putExtra(EXTRA_ACTION, task);
        startService(intent);
    }

    /**
     * This runs only if some intent asked for a notification; the notification reopens
     * MainActivity without creating a new instance when one is on top.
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
     * Nothing is cancelled when no notification was posted by this instance.
     */
    private void notifyEndSync() {
        if (mManager != null) {
            mManager.cancel(NOTIFY_SYNC);
        }
    }

    /**
     * A user call with the Wi-Fi-only preference and no Wi-Fi gets an alert, but sync still
     * proceeds.
     */
    public static void syncAll(final Context context, boolean isUserCall) {
        if (isUserCall) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference becomes "0"; a non-numeric stored value makes parseInt throw.
            final int connectionType = Integer.parseInt(pref.getString(context.getString(R.string.preference_key_connection_type), "0"));
            if (connectionType == Constants.ConnectionType.wifi.ordinal() && !Utils.checkInternet(context, Constants.ConnectionType.wifi.ordinal())) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                        .setMessage(R.string.err_connection_no_wifi);
                if (!(context instanceof PrefActivity)) {
                    alertBuilder.setPositiveButton(R.string.pref_open_preferences,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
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

    /**
     * This first starts GADispatchService to send the analytics queue, then marks every action in
     * SyncEvent.SYNC_ACTIONS before starting the service.
     */
    public static void syncAll(Context context) {
        context.startService(new Intent(context, GADispatchService.class));
        ContentResolver resolver = context.getContentResolver();
        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, SyncEvent.SYNC_ACTIONS);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_NOTIFY, true);
        context.startService(intent);
    }

    /**
     * The drain also picks up rows that were already pending, not just these actions.
     */
    public static void syncActions(Context context, boolean notify, SyncEvent.Action... action) {
        ContentResolver resolver = context.getContentResolver();
        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, action);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_NOTIFY, notify);
        context.startService(intent);
    }

    /**
     * This overload turns the notification off.
     */
    public static void syncMessagesAndCards(Context context) {
        syncMessagesAndCards(context, false);
    }

    public static void syncMessagesAndCards(Context context, boolean notify) {
        ContentResolver resolver = context.getContentResolver();
        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING,
                SyncEvent.Action.GET_EVENTS, SyncEvent.Action.SYNC_MESSAGES,
                SyncEvent.Action.SYNC_CARDS,
                SyncEvent.Action.SEND_DELETE_CARDS);
        // schedule another GET_EVENTS pass one second later
        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, new Date(System.currentTimeMillis()+1000), SyncEvent.Action.GET_EVENTS);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_NOTIFY, notify);
        context.startService(intent);
    }

    /**
     * Only GET_EVENTS is marked, without the delayed second pass that syncMessagesAndCards adds.
     */
    public static void syncEvents(Context context, boolean notify) {
        ContentResolver resolver = context.getContentResolver();
        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING,
                SyncEvent.Action.GET_EVENTS);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_NOTIFY, notify);
        context.startService(intent);
    }

    /**
     * onDestroy then cancels the stop check and closes connections.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        context.stopService(intent);
    }

    /**
     * Integer identifiers for server event kinds. They are not contiguous: 16 and 21 are absent,
     * and InfoUser is 100.
     */
    public interface ServerEvents {
        public static final int UpdateCustomerIdentifiersList = 1;
        public static final int RegistrationConfirmed = 2;
        public static final int UpdateClientList = 3;
        public static final int UpdateConfig = 4;
        public static final int UpdateLoyaltyProgram = 5;
        public static final int UpdateCards = 6;
        public static final int UpdateCoupons = 7;
        public static final int UpdateShop = 8;
        public static final int UpdateMessages = 9;
        public static final int CleanUp = 10;
        public static final int ForceAppUpdate = 11;
        public static final int ResetPin = 12;
        public static final int UpdateScannedCards = 13;
        public static final int DeleteLoyalty = 14;
        public static final int RateUs = 15;
        public static final int InfoUser = 100;
        public static final int AddLifeIdentifier = 17;
        public static final int RequestedCard = 18;
        public static final int UpdateBlackList = 19;
        public static final int UpdatePushIdentifier = 20;
        public static final int UPDATE_LOCATION_REGIONS = 22;
        public static final int UPDATE_INDOOR_MAP = 23;
    }
}
