/*
 * Shows a centred spinner while a background task gathers one text: the logcat dump first, then
 * each log file that exists, each section under a "===== name" header. When done it opens the
 * feedback form, with the app name plus " log" as subject and the gathered text as body, then
 * closes itself. A source that fails is logged and skipped, so the rest are still collected.
 */
package com.talnevex.yocard.ui.activity.dev;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talnevex.yocard.R;
import com.talnevex.yocard.development.log.FileLog;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Developer screen behind the "send log" setting: gathers the app's logcat and the FileLog files
 * and opens the support mail form with them as the body, then closes.
 */
public class SendLogActivity extends Activity {

    private static final String TAG = "SendLogActivity";

    /** The files FileLog writes. */
    private static final String[] LOG_FILES = {
            "sdcard/yoCard_Log.txt",
            FileLog.BLE_SERVICE_LOG_FILE_NAME,
            FileLog.BLE_SERVICE_LIFE_LOG_FILE_NAME
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                StringBuilder log = new StringBuilder();
                try {
                    // With -d, logcat dumps its buffer and exits, so the read below reaches end of
                    // stream instead of waiting. With -v time, each line gets a timestamp.
                    Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
                    // Only standard output is read; logcat's error stream is not collected.
                    appendText(log, "logcat", new InputStreamReader(process.getInputStream()));
                } catch (IOException e) {
                    Utils.logError(TAG, e);
                }
                for (String name : LOG_FILES) {
                    File file = new File(name);
                    // Missing files are skipped without a header, so only existing logs show up in
                    // the body.
                    if (file.exists()) {
                        try {
                            appendText(log, name, new FileReader(file));
                        } catch (IOException e) {
                            Utils.logError(TAG, e);
                        }
                    }
                }
                return log.toString();
            }

            @Override
            protected void onPostExecute(String log) {
                // Runs on the main thread once collection ends; an empty body is still sent to the
                // form.
                UIUtils.showFeedbackForm(SendLogActivity.this, getString(R.string.app_name) + " log", log);
                // Closes the spinner screen right after the form is opened.
                finish();
            }
        }.execute();
    }

    private static void appendText(StringBuilder out, String title, Reader source) throws IOException {
        BufferedReader reader = new BufferedReader(source);
        try {
            // The header is written before reading starts, so a source that fails partway still
            // leaves its title and the lines read so far.
            out.append("===== ").append(title).append('\n');
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        } finally {
            // Closing the reader also closes the file or process stream under it, even when
            // reading throws.
            reader.close();
        }
    }
}
