package com.talnevex.yocard.ui.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnevex.yocard.Constants;
import com.talnevex.yocard.development.log.FileLog;
import com.talnevex.yocard.ui.dialog.DeleteFragmentDialog;
import com.talnevex.yocard.ui.loading.RemoteTaskListener;
import com.talnevex.yocard.util.Logger;

import org.acra.ACRA;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Static helpers shared by the whole app: logging, network and storage checks, sizes and a few
 * view helpers. Logging is silent in release builds (see Logger).
 */
public class Utils {

    private static final int CHECK_HOST_TIMEOUT = 3000;

    public static void logError(String tag, String msg) {
        Logger.e(tag, msg);
    }

    public static void logError(String tag, Throwable e) {
        Logger.e(tag, e);
    }

    /**
     * msg is often e.getMessage(), which may be null; the throwable is logged anyway.
     */
    public static void logError(String tag, String msg, Throwable e) {
        if (msg == null) {
            Logger.e(tag, e);
        } else {
            Logger.e(tag, msg, e);
        }
    }

    /**
     * sendReport also hands the throwable to ACRA as a silent report, for failures that should
     * never happen.
     */
    public static void logError(String tag, String msg, Throwable e, boolean sendReport) {
        logError(tag, msg, e);
        if (sendReport) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    public static void LogMessage(String tag, String msg) {
        Logger.d(tag, msg);
    }

    /**
     * Appends to the debug log file that SendLogActivity mails.
     */
    public static void appendLog(Context context, String text) {
        FileLog.appendLog(text);
    }

    /**
     * connectionType is a Constants.ConnectionType ordinal: all accepts any connected network,
     * wifi only a connected Wi-Fi.
     */
    public static boolean checkInternet(Context context, int connectionType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return connectionType != Constants.ConnectionType.wifi.ordinal() || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether a connection to port 80 of host opens within a few seconds. Blocks, so it runs on
     * worker threads only.
     */
    public static boolean checkHost(String host) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, 80), CHECK_HOST_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtilities.closeStream(socket);
        }
    }

    public static boolean checkEmailCorrect(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static int fromDipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Native heap figures in KB, also written to the debug log.
     */
    public static String checkNativeHeap() {
        return checkNativeHeap("Native heap");
    }

    public static String checkNativeHeap(String tag) {
        String heap = tag + ": allocated " + Debug.getNativeHeapAllocatedSize() / 1024
                + " KB, free " + Debug.getNativeHeapFreeSize() / 1024
                + " KB, size " + Debug.getNativeHeapSize() / 1024 + " KB";
        Logger.d("NativeHeap", heap);
        return heap;
    }

    /**
     * Logs the native heap and the VM memory of the calling class.
     */
    public static void logHeap(Class<?> clazz) {
        Runtime runtime = Runtime.getRuntime();
        Logger.d(clazz.getSimpleName(), checkNativeHeap(clazz.getSimpleName()) + "; VM: allocated " + (runtime.totalMemory() - runtime.freeMemory()) / 1024
                + " KB of " + runtime.maxMemory() / 1024 + " KB");
    }

    /**
     * Gives a ListView inside a scrolling parent the full height of its rows and dividers.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /**
     * Makes the view ignore clicks for delayMs, against double taps.
     */
    public static void setNotClicableViewDelay(final View view, int delayMs) {
        view.setClickable(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, delayMs);
    }

    /**
     * The dialog reads the card's name and kind (card, category, coupon, loyalty) itself.
     */
    public static void showDeleteCardDialog(FragmentActivity activity, int id, String name,
                                            RemoteTaskListener<Boolean> listener) {
        DeleteFragmentDialog.show(activity, id, listener);
    }

    public static void showDeleteCardDialog(FragmentActivity activity, int id, String name, boolean isFolder,
                                            RemoteTaskListener<Boolean> listener) {
        DeleteFragmentDialog.show(activity, id, listener);
    }
}
