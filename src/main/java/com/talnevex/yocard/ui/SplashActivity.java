/*
 * Chooses the first screen after launch. On create it starts crash reporting in release builds and
 * resets the GET_EVENTS sync row to pending through the content provider. It then branches on the
 * stored user. With no user it goes to registration, either directly when a verification code is
 * needed or after a background pre-configuration request. A user with PIN protection gets a PIN
 * fragment whose onSuccess callback opens the main screen. Any other user goes to the main screen
 * at once. Navigation to registration is posted on mHandler so the splash stays up for at least
 * NORMAL_TIME_TO_START ms, and the shared isClosed flag lets only the first navigation or back
 * press finish the activity.
 */
package com.talnevex.yocard.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.bluetooth.BleServiceRequester;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.SyncOperationTable;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.GetPreConfigurationRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.activity.security.PinCodeFragment;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DBDeveloperHelper;
import com.talnevex.yocard.util.SharedPrefFacade;

import java.io.File;

public class SplashActivity extends BaseFragmentActivity implements PinCodeFragment.OnPinCodeListener {

    /**
     * Tag passed to Utils.logError for failures in this activity.
     */
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Runs the delayed navigation runnables; onBackPressed removes them by identity, so the same
     * Runnable instances must be posted and removed.
     */
    private Handler mHandler = new Handler();

    // Delayed actions that open the next screen
    private Runnable mOpenMainActivityRunnable = new Runnable() {
        public void run() {
            openMainActivity();
        }
    };
    /**
     * Posted both for the verification-code case and after the pre-configuration task, so both
     * paths end on the registration screen.
     */
    private Runnable mOpenAuthActivityRunable = new Runnable() {
        public void run() {
            openAuthActivity();
        }
    };

    /**
     * Minimum splash display time in milliseconds, counted from mStartTime.
     */
    private static final long NORMAL_TIME_TO_START = 2000;

    private ProgressBar mProgressBar;
    /**
     * Wall-clock start set in onCreate before any navigation is posted; postRunableInTime
     * subtracts it to find how long the splash has already shown.
     */
    private long mStartTime;

    /**
     * Set once the activity has navigated or been closed by back, so a later open call neither
     * finishes again nor starts a second screen.
     */
    private boolean isClosed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crash reporting starts before super.onCreate, and only for release builds.
        if (Config.isRelease()) {
            Crashlytics.start(this);
        }
        super.onCreate(savedInstanceState);
        Utils.checkNativeHeap("SplashActivity.onCreate.start");

        // report the app launch to AppsFlyer
        AppsFlyerLib.sendTracking(getApplicationContext());

        // run 'get' to properly init configuration
        Config.get(getApplicationContext());

        // The selection matches rows whose action column is GET_EVENTS and sets them to PENDING,
        // with order taken from the enum ordinal. A RuntimeException is only logged so the splash
        // still continues.
        try {
            final SyncEvent.Action action = SyncEvent.Action.GET_EVENTS;
            ContentValues values = new ContentValues();
            values.put(SyncOperationTable.order.name(), action.ordinal());
            values.put(SyncOperationTable.action.name(), action.name());
            values.put(SyncOperationTable.status.name(), SyncEvent.Status.PENDING.name());
            values.put(SyncOperationTable.is_async.name(), SyncEvent.isAsync(action));
            getContentResolver().update(ProviderContract.Events.CONTENT_URI,
                    values,
                    SyncOperationTable.action + "=?",
                    new String[] { action.name() });
        } catch (RuntimeException e) {
            Utils.logError(TAG, e);
        }

        setContentView(R.layout.activity_splash);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Recorded before any branch below can post a delayed runnable.
        mStartTime = System.currentTimeMillis();
        isClosed = false;

        User user = User.get();
        if (user == null) {
            // check if we need to show the verification code screen
            if (SharedPrefFacade.isNeedVerificationCode()) {
                postOpenVerificationPeenActivity();
            } else {
                // run async task on receive server config itself and then open auth activity
                new GetPreServerConfigurationTask().execute();
            }
        } else if (User.isPinEnabled(this)) {
            // The PIN fragment (argument 1) goes into pincode_container; once the code is
            // accepted, onSuccess opens the main screen.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.add(R.id.pincode_container, PinCodeFragment.newInstance(1));
            // A restored screen has its PIN fragment back already.
            if (savedInstanceState == null) {
                ft.commit();
            }
        } else {
            // No PIN is required, so the main screen opens immediately without waiting for the
            // minimum splash time.
            openMainActivity();
        }

        // Both calls below run on every branch, including when openMainActivity has already
        // finished the activity.
        DBDeveloperHelper.exportDatabase();

        BleServiceRequester.startBleService(this);
    }

    @Override
    public void onBackPressed() {
        // Dropping both pending runnables keeps a delayed navigation from starting another screen
        // after the user has left.
        mHandler.removeCallbacks(mOpenMainActivityRunnable);
        mHandler.removeCallbacks(mOpenAuthActivityRunable);
        isClosed = true;
        finish();
    }

    /**
     * Finishes the splash and starts MainActivity only once; the fade transition is applied on
     * every call.
     */
    private void openMainActivity() {
        if (!isClosed) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
            isClosed = true;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void postOpenAuthActivity() {
        postRunableInTime(mOpenAuthActivityRunable);
    }

    private void openAuthActivity() {
        if (!isClosed) {
            finish();
            Intent intent = new Intent(this, RegistrationActivity.class);
            // Extra telling RegistrationActivity to show its skip option.
            intent.putExtra("is_need_show_skip_extra", true);
            startActivity(intent);
            isClosed = true;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void postOpenVerificationPeenActivity() {
        postRunableInTime(mOpenAuthActivityRunable);
    }

    /**
     * Posts r so it fires NORMAL_TIME_TO_START ms after mStartTime at the earliest: elapsed 500 ms
     * gives a delay of 1500 ms, while elapsed 2500 ms gives 0.
     */
    private void postRunableInTime(Runnable r) {
        long elapsedTime = System.currentTimeMillis() - mStartTime;
        mHandler.postDelayed(r, elapsedTime > NORMAL_TIME_TO_START ? 0 : NORMAL_TIME_TO_START - elapsedTime);
    }

    @Override
    public void onSuccess() {
        openMainActivity();
    }

    /**
     * Shows the progress bar, then on the background thread empties the internal and external
     * cache dirs and sends the pre-configuration request with the device id. Request errors are
     * only logged, and onPostExecute always posts the registration navigation.
     */
    public class GetPreServerConfigurationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            File[] dirs = { getCacheDir(), getExternalCacheDir() };
            for (File dir : dirs) {
                FileUtils.deleteFilesInDir(dir);
            }

            try {
                new GetPreConfigurationRequest(SplashActivity.this, Config.getDeviceId(getApplicationContext())).execute();
            } catch (RemoteException e) {
                Utils.logError("GetPreServerConfigurationTask", "GetPreConfigurationRequest", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            postOpenAuthActivity();
        }
    }
}
