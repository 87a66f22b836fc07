package com.talnevex.yocard;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.talnevex.yocard.err.ErrorReport;
import com.talnevex.yocard.err.ErrorSender;
import com.talnevex.yocard.util.ImageCache;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: a process-wide context for helpers and providers, the owner of the Volley
 * request queue, and the crash reporting set-up.
 */
@ReportsCrashes(formKey = "")
public class App extends Application {

    private static App instance;

    private RequestQueue mRequestQueue;
    private NetworkChecker mNetworkChecker;
    /**
     * Number of started activities. The next activity's onStart runs before the previous one's
     * onStop, so a counter keeps the app "open" across screen changes.
     */
    private int mOpenCount;

    public App() {
        // Set here so ContentProviders and static initializers can use it before onCreate.
        instance = this;
    }

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // ACRA reads the report fields once, in init
            ACRAConfiguration config = ACRA.getNewDefaultConfig(this);
            config.setCustomReportContent(ErrorReport.BASIC_REPORT_CONTENT);
            ACRA.setConfig(config);
            ACRA.init(this);
        } catch (IllegalStateException e) {
            // ACRA is set up once per process; a host that creates the Application again in the
            // same process keeps the first set-up
        }
        ACRA.getErrorReporter().setReportSender(new ErrorSender(this));
    }

    public synchronized <T> Request<T> addRequest(Request<T> request) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue.add(request);
    }

    public synchronized NetworkChecker getNetworkChecker() {
        if (mNetworkChecker == null) {
            mNetworkChecker = new NetworkChecker(this);
        }
        return mNetworkChecker;
    }

    public synchronized boolean isAppOpen() {
        return mOpenCount > 0;
    }

    public synchronized void setAppOpen(boolean open) {
        if (open) {
            mOpenCount++;
        } else if (mOpenCount > 0) {
            mOpenCount--;
        }
    }

    /**
     * Frees the in-memory image cache; called when a bitmap decode runs out of memory.
     */
    public void trimMemory(int level) {
        ImageCache.getInstance().evictAll();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_MODERATE) {
            trimMemory(level);
        }
    }

    public static class NetworkChecker {
        private final Context mContext;

        NetworkChecker(Context context) {
            mContext = context;
        }

        public boolean isConnectedNow() {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
