package com.talnevex.yocard.util;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.data.prov.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Developer aid: copies the app database where it can be pulled from the device. Does nothing in
 * release builds.
 */
public class DBDeveloperHelper {

    private static final String TAG = "DBDeveloperHelper";

    /**
     * Copies the database to the app's external files dir. Failures are only logged.
     */
    public static void exportDatabase() {
        if (Config.isRelease()) {
            return;
        }
        try {
            App app = App.get();
            File db = app.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            File dir = app.getExternalFilesDir(null);
            if (!db.exists() || dir == null) {
                return;
            }
            FileChannel src = new FileInputStream(db).getChannel();
            FileChannel dst = new FileOutputStream(new File(dir, DatabaseHelper.DATABASE_NAME + ".db")).getChannel();
            try {
                dst.transferFrom(src, 0, src.size());
            } finally {
                src.close();
                dst.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "exportDatabase", e);
        }
    }
}
