/*
 * Runs the app's upgrade steps when the installed version changes and holds the one-off data
 * migrations those steps queue. chekVersion compares the version code and version name stored in
 * default shared preferences with the running build, calls onUpdateVersionCode and onUpdate for
 * each kind of change, and then saves the new values. onUpdate and onUpdateVersionCode mostly
 * store PENDING sync events through SyncDbHelper rather than doing the work at once. runUpdate
 * later turns an UPDATE_OPERATIONS event back into an UpdateOperations constant and runs the
 * matching migration. reorderImages and processImage work on a raw SQLiteDatabase handle and
 * rename card image files to their MD5 hash.
 */
package com.talnevex.yocard.service;

import android.app.Activity;
import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.data.helper.ClientsDbHelper;
import com.talnevex.yocard.data.helper.MessagesDbHelper;
import com.talnevex.yocard.data.helper.SyncDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ImagesTable;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.entries.Message;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.remote.GetMessageRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.activity.addcard.EditCardActivity;
import com.talnevex.yocard.ui.activity.help.ChangeLogActivity;
import com.talnevex.yocard.ui.tools.HashUtils;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DeviceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UpdateHelper {
    private static final String TAG = UpdateHelper.class.getSimpleName();

    public enum Versions {
        VERSION_0_0_0("0.0.0"),
        VERSION_2_0_5("2.0.5"),
        VERSION_2_0_6("2.0.6"),
        VERSION_2_0_7("2.0.7"),
        VERSION_2_1_0("2.1.0"),
        VERSION_2_1_1("2.1.1");

        String version;

        Versions(String version) {
            this.version = version;
        }

        /**
         * Matches by exact string, so any name that is not listed, including null, maps to
         * VERSION_0_0_0, and onUpdate takes no action for that value.
         */
        public static Versions get(String versionName) {
            Versions[] versions = Versions.values();
            for (Versions v: versions) {
                if (v.version.equals(versionName)) return v;
            }
            return VERSION_0_0_0;
        }
    }

    private UpdateHelper() {
    }


    /**
     * The constant names are stored as the object id of pending sync events and parsed back with
     * valueOf in runUpdate, so renaming a constant breaks events that are already queued.
     */
    public enum UpdateOperations {
        CopyClientsFromMessages,
        DetermineCardsWithImagesFromTemplate
    }

    /**
     * The switch falls through on purpose: an upgrade from 2.0.5 queues both update operations and
     * also reaches the SYNC_CLIENTS step, while 2.0.6 through 2.1.0 only reach SYNC_CLIENTS.
     * VERSION_0_0_0 and 2.1.1 match no case, so nothing is queued.
     */
    public static void onUpdate(Context context, String oldVersion, String newVersion) {
        ContentResolver resolver = context.getContentResolver();
        String stub = "";
        Versions version = Versions.get(oldVersion);
        switch (version) {
            case VERSION_2_0_5:
                pendingUpdateOperation(resolver, UpdateOperations.CopyClientsFromMessages);
                pendingUpdateOperation(resolver, UpdateOperations.DetermineCardsWithImagesFromTemplate);
                stub += Versions.VERSION_2_0_6;
            case VERSION_2_0_6:
                stub += Versions.VERSION_2_0_7;
            case VERSION_2_0_7:
            case VERSION_2_1_0:
                SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, SyncEvent.Action.SYNC_CLIENTS);
                stub += Versions.VERSION_2_1_1;
        }
    }

    private static void pendingUpdateOperation(ContentResolver resolver, UpdateOperations operation) {
        // The operation name is the event's object id, which runUpdate reads back with
        // UpdateOperations.valueOf.
        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, operation.name(), SyncEvent.Action.UPDATE_OPERATIONS);
    }

    /**
     * Returns the result of the chosen migration, so false currently comes only from
     * copyClientsFromMessages when syncing is not possible.
     */
    public static boolean runUpdate(Context context, SyncEvent event) {
        UpdateOperations operation = null;
        try {
            operation = UpdateOperations.valueOf(event.objectId);
        } catch (Exception e) {
            Utils.logError(TAG, e);
        }
        switch (operation) {
            case CopyClientsFromMessages:
                return copyClientsFromMessages(context);
            case DetermineCardsWithImagesFromTemplate:
                return determineCardsWithImagesFromTemplate(context);
        }
        return true;
    }

    /**
     * Decides whether each user card's stored images were drawn from the card template or came
     * from a photo, and writes the answer to front_image_source and back_image_source. Only cards
     * of the USER type that have a front image are scanned, and the method returns true in every
     * case.
     */
    public static boolean determineCardsWithImagesFromTemplate(Context context) {
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ProviderContract.Cards.CONTENT_URI,
                null,
                CardsTable.card_type + "=? AND " + CardsTable.front_image +
                        " NOT NULL",
                new String[] {Integer.toString(BaseCard.Type.USER.code())}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // One ContentValues object is reused for every row, so it is cleared before each
                // card to keep values from the previous card out of this update.
                values.clear();
                UserCard userCard = new UserCard(cursor);
                Bitmap src, diff;

                src = BitmapFactory.decodeFile(userCard.getFrontImageUri().getPath());
                diff = ImageUtilities.createFrontBitmapFromTemplate(context, userCard);
                // Three sample pixels at x 100 and y 100, 200 and 300 must all match the template
                // render to count as Template. If either bitmap is null, the card is marked Photo.
                if (src != null && diff != null && src.getPixel(100, 100) == diff.getPixel(100, 100) &&
                        src.getPixel(100, 200) == diff.getPixel(100, 200) &&
                        src.getPixel(100, 300) == diff.getPixel(100, 300)) {
                    values.put(CardsTable.front_image_source.name(), EditCardActivity.ImageSource.Template.name());
                } else {
                    values.put(CardsTable.front_image_source.name(), EditCardActivity.ImageSource.Photo.name());
                }
                // The bitmaps are recycled before the back images are decoded so that at most two
                // full-size bitmaps are held at a time.
                if (src != null) src.recycle();
                if (diff != null) diff.recycle();
                src = BitmapFactory.decodeFile(userCard.getBackImageUri().getPath());
                diff = ImageUtilities.createBackBitmapFromTemplate(context, userCard);
                if (src != null && diff != null && src.getPixel(100, 100) == diff.getPixel(100, 100) &&
                        src.getPixel(100, 200) == diff.getPixel(100, 200) &&
                        src.getPixel(100, 300) == diff.getPixel(100, 300)) {
                    values.put(CardsTable.back_image_source.name(), EditCardActivity.ImageSource.Template.name());
                } else {
                    values.put(CardsTable.back_image_source.name(), EditCardActivity.ImageSource.Photo.name());
                }
                if (src != null) src.recycle();
                if (diff != null) diff.recycle();
                // Updates by row _id, which the cursor reads from the same Cards query.
                contentResolver.update(ProviderContract.Cards.CONTENT_URI, values, "_id=?", new String[] {cursor.getString(cursor.getColumnIndex("_id"))});
            }
            cursor.close();
        }

        return true;
    }

    /**
     * Returns false without touching anything when SyncHelper reports that syncing is not
     * possible. Otherwise it returns true even if some server requests failed.
     */
    private static boolean copyClientsFromMessages(Context context) {
        if (!SyncHelper.isPossibilityToSync(context)) return false;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        List<BaseMessage> messages = MessagesDbHelper.getMessagesForServer(resolver);
        for (BaseMessage message: messages) {
            // Skips messages in the INVISIBLE folder, messages with a sender id of 0, and senders
            // that already exist as clients from the server.
            if (message.getFolder() != BaseMessage.Category.INVISIBLE.code()) {
                if (message.getSenderId() != 0 &&
                        !ClientsDbHelper.clientFromServerExist(resolver, message.getSenderId())) {
                    Message request = null;
                    try {
                        request = new GetMessageRequest(User.get(), message.getServerId()).execute();
                    } catch (RemoteException e) {
                        // If the request fails, the error is logged and request stays null, so
                        // this message gets neither a client row nor a local update.
                        Utils.logError("updateClientsFromMessages", e);
                    }
                    // A client is inserted only when the server reports sender type 1. Any
                    // successful response still copies sender_type and body into the local message
                    // row.
                    if (request != null && request.getSenderType() == 1) {
                        ClientsDbHelper.insertClientFromServer(resolver, message.getSenderId(), message.getSender());
                    }
                    if (request != null) {
                        values.clear();
                        values.put(MessagesTable.sender_type.name(), request.getSenderType());
                        values.put(MessagesTable.body.name(), request.getBody());
                        context.getContentResolver().update(ProviderContract.Messages.CONTENT_URI,
                                values, "_id=?", new String[]{Integer.toString(message.getId())});
                    }
                }
            }
        }
        return true;
    }

    /**
     * Moves every card's front and back image file to a file named by its MD5 hash and stores that
     * hash in place of the old file name. It uses the given database handle directly instead of
     * the content provider.
     */
    public static void reorderImages(Context context, SQLiteDatabase db) {
        boolean externalStorageAvailable = Utils.isExternalStorageAvailable();
        boolean storeToSd = Config.storeToSdCard(context);
        ContentValues values = new ContentValues();
        File dirToSave;
        // Files go to external app storage only when the SD card setting is on and external
        // storage is available. Otherwise they go to internal files.
        if (!storeToSd || !externalStorageAvailable) {
            dirToSave = context.getFilesDir();
        } else {
            dirToSave = context.getExternalFilesDir(null);
        }

        // _id is selected twice, once aliased as key, because ContentQueryMap needs a key column
        // and the row values still need _id.
        Cursor cursor = db.query("cards_table",
                new String[] {
                        CardsTable._id.name() + " as key",
                        CardsTable._id.name(),
                        CardsTable.front_image.name(),
                        CardsTable.BackImage.name(),
                        CardsTable.MediaStorage.name(),
                },
                null, null, null, null, null);
        // With keepUpdated false the map reads all rows when it is built, so the cursor can be
        // closed on the next line.
        ContentQueryMap contentQueryMap = new ContentQueryMap(cursor, "key", false, null);
        cursor.close();
        Map<String, ContentValues> cards = contentQueryMap.getRows();
        for (ContentValues cardValues: cards.values()) {
            String id = cardValues.getAsString(CardsTable._id.name());
            String frontImageName = cardValues.getAsString(CardsTable.front_image.name());
            String backImageName = cardValues.getAsString(CardsTable.BackImage.name());

            values.clear();
            if (!TextUtils.isEmpty(frontImageName)) {
                String frontHash = processImage(context, frontImageName, db, dirToSave);
                if (!TextUtils.isEmpty(frontHash)) {
                    values.put(CardsTable.front_image.name(), frontHash);
                }
            }

            if (!TextUtils.isEmpty(backImageName)) {
                String backHash = processImage(context, backImageName, db, dirToSave);
                if (!TextUtils.isEmpty(backHash)) {
                    values.put(CardsTable.BackImage.name(), backHash);
                }
            }
            // A card is written back only if at least one image was renamed. MediaStorage then
            // records the chosen location as 1 for external and 0 for internal.
            if (values.size() > 0) {
                values.put(CardsTable.MediaStorage.name(), (storeToSd && externalStorageAvailable) ? 1 : 0);
                db.update("cards_table", values, "_id=?", new String[]{id});
            }
        }
    }

    /**
     * Looks for the file in external app storage first, then in internal storage, and returns null
     * if it is not found, cannot be hashed or cannot be renamed. The caller keeps the old name in
     * those cases.
     */
    private static String processImage(Context context, String oldFileName, SQLiteDatabase db, File dirToSave) {
        boolean hashExist;
        File file = new File(context.getExternalFilesDir(null), oldFileName);
        if (!file.exists()) {
            file = new File(context.getFilesDir(), oldFileName);
        }
        if (file.exists()) {
            String hash = null;
            try {
                hash = HashUtils.MD5(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                Utils.logError(TAG, e);
            }
            if (!TextUtils.isEmpty(hash)) {
                File newfile = new File(dirToSave, hash);
                // File.renameTo returns false instead of throwing, for example when the move
                // crosses file systems. On false the method returns null.
                boolean succes = file.renameTo(newfile);
                if (succes) {
                    hashExist = false;
                    Cursor c = db.query("images_table", new String[]{"_id"},
                            ImagesTable.local_hash + "=?", new String[]{hash}, null, null, null);
                    if (c != null) {
                        hashExist = c.moveToNext();
                        c.close();
                    }
                    // An images_table row is added only if no row has this hash yet, so cards
                    // whose images have identical content share a single row.
                    if (!hashExist) {
                        ContentValues hashVal = new ContentValues();
                        hashVal.put(ImagesTable.local_hash.name(), hash);
                        hashVal.put(ImagesTable.path.name(), newfile.getPath());
                        db.insert("images_table", null, hashVal);
                    }
                    return hash;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when the stored version name differs from APP_VERSION_NAME. A fresh
     * install has the default "0.0.0", so it also gets the change log and a true result.
     */
    public static boolean chekVersion(Activity context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String savedVersion = pref.getString("app_version_value", "0.0.0");
        int savedVersionCode = pref.getInt("app_version_code", -1);
        int versionCode = DeviceHelper.getVersionCode(context);
        int updateCount = pref.getInt("app_updated_count", 1);
        boolean isUpdate = false;
        // The default -1 means no version code has been stored yet, and onUpdateVersionCode treats
        // that value as a special case.
        if (savedVersionCode != versionCode) {
            onUpdateVersionCode(context, savedVersionCode, versionCode);
            pref.edit().putInt("app_version_code", versionCode).commit();
        }
        if (!savedVersion.equals(Constants.APP_VERSION_NAME)) {
            onUpdate(context, savedVersion, Constants.APP_VERSION_NAME);
            isUpdate = true;
            // The change log is started before the new version name is saved, and commit writes
            // the preferences synchronously.
            context.startActivity(new Intent(context, ChangeLogActivity.class));
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("app_version_value", Constants.APP_VERSION_NAME);
            // updateCount defaults to 1, so the first recorded update stores 2.
            editor.putInt("app_updated_count", ++updateCount);
            editor.commit();
        }
        return isUpdate;
    }

    /**
     * Always queues sending the version to the server. Shop data is cleared and reloaded only when
     * no version code was stored before and the current code is 56 or higher.
     */
    private static void onUpdateVersionCode(final Context context, int savedVersion, int currentVersion) {
        final ContentResolver resolver = context.getContentResolver();
        SyncDbHelper.setStatus(resolver,
                SyncEvent.Status.PENDING,
                SyncEvent.Action.SEND_VERSION_TO_SERVER);
        if (savedVersion == -1 && currentVersion >= 56) {
            cleanShopsAndReloadFromServer(resolver);
        }
    }

    private static void cleanShopsAndReloadFromServer(final ContentResolver resolver) {
        // The work runs on an AsyncTask background thread, so chekVersion continues without
        // waiting for the shop reload.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {

                List<String> shopList = new ArrayList<>();
                // collect distinct shop ids so they can be reloaded after the local shops are cleared
                Cursor c = resolver.query(ProviderContract.Shops.CONTENT_URI, new String[]{BranchesTable.shop_id.name()}, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String shopId = c.getString(0);
                        if (!TextUtils.isEmpty(shopId) && !shopList.contains(shopId))
                        shopList.add(shopId);
                    }
                    c.close();
                }
                // Deletion has to follow the id collection above, because afterwards there are no
                // shop rows left to read ids from.
                resolver.delete(ProviderContract.Shops.CONTENT_URI, null, null);
                resolver.delete(ProviderContract.Shops.KEYWORDS_URI, null, null);
                // Queues one PENDING SYNC_SHOPS event per distinct shop id, stamped with the
                // current time. Empty ids were skipped during collection.
                for (String serverShopId: shopList) {
                    SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, new Date(),
                            serverShopId, SyncEvent.Action.SYNC_SHOPS);
                }
                return null;
            }
        }.execute();
    }
}
