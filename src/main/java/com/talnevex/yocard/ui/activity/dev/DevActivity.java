/*
 * A developer screen that runs test actions from buttons and logs, toasts or shows dialogs with
 * the results. onClick picks the action by the clicked view's id. Each action reads its input from
 * text fields in the layout at the moment of the click (a message id, card id, status, start count
 * or SQL text). Most data changes go through the ContentResolver. Image-hash reordering and raw
 * SQL instead open a separate SQLiteOpenHelper, which is closed after each use. A few actions
 * compute MD5 hashes of stored card images and write them to the log.
 */
package com.talnevex.yocard.ui.activity.dev;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.MessagesDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ImagesTable;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.SystemMessage;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.remote.GetCardRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.UploadScannedPhotoRequest;
import com.talnevex.yocard.service.UpdateHelper;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.addcard.EditCardActivity;
import com.talnevex.yocard.ui.activity.all.AllCardsActivity;
import com.talnevex.yocard.ui.activity.dev.a1.TestListActivity;
import com.talnevex.yocard.ui.activity.dev.a3.CardsDragActivity;
import com.talnevex.yocard.ui.activity.dev.a4.TestActivity;
import com.talnevex.yocard.ui.activity.help.ChangeLogActivity;
import com.talnevex.yocard.ui.activity.map.MarketsMapActivity;
import com.talnevex.yocard.ui.activity.mess.MessageActivity;
import com.talnevex.yocard.ui.activity.widget.SelectCardForWidgetActivity;
import com.talnevex.yocard.ui.base.BaseActivity;
import com.talnevex.yocard.ui.tools.MainReceiver;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class DevActivity extends BaseActivity {

    private static final String TAG = DevActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev);
    }

    /**
     * Each case reads its own fields when it runs, so the matching field must be filled before the
     * button is pressed. Ids with no case fall through the switch and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_show_redeem_coupon:
                startActivity(new Intent(this, TestActivity.class));
                break;

            case R.id.dev_copy_coupon_from_message:
                String messageId = ((TextView) findViewById(R.id.dev_message_id)).getText().toString();
                ContentResolver resolver = getContentResolver();

                ContentValues values = new ContentValues();

                // The typed text is passed as a selection argument rather than joined into the
                // SQL, so an empty or odd value simply matches no message row.
                Cursor cursor = resolver.query(ProviderContract.Messages.CONTENT_URI, null,
                        MessagesTable._id + "=?", new String[]{messageId}, null);
                if (cursor != null) {
                    // Only the first matching row is copied. If there is no row, or the cursor is
                    // null, values stays empty and the else branch below shows "Error" instead of
                    // inserting a blank card.
                    if (cursor.moveToNext()) {
                        // Copies the message's cardId, subject and body into card_id, name and
                        // body. The remaining card columns get fixed values, so every copied
                        // coupon gets the same number, status and types.
                        values.put(CardsTable.card_id.name(), cursor.getString(
                                cursor.getColumnIndex(MessagesTable.cardId.name())));
                        values.put(CardsTable.name.name(), cursor.getString(
                                cursor.getColumnIndex(MessagesTable.subject.name())));
                        values.put(CardsTable.body.name(), cursor.getString(
                                cursor.getColumnIndex(MessagesTable.body.name())));
                        values.put(CardsTable.full_number.name(), "1234");
                        values.put(CardsTable.Status.name(), 1);
                        values.put(CardsTable.card_type.name(), BaseCard.Type.SERVER.code());

                        values.put(CardsTable.card_template_type.name(), BaseCard.CardTemplateType.RegularCoupon.code());
                    }
                    cursor.close();
                }
                // values.size() is zero exactly when no message was found, so this test decides
                // between inserting and showing the error toast.
                if (values.size() > 0) {
                    resolver.insert(ProviderContract.Cards.CONTENT_URI, values);
                } else {
                    Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.dev_upload_image:
                final String cardId = ((EditText) findViewById(R.id.dev_card_id)).getText().toString();
                // The upload runs in doInBackground, off the UI thread. A non-numeric card id
                // throws NumberFormatException on that background thread, where it is caught and
                // printed along with any RemoteException. The task returns nothing to the UI.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            new UploadScannedPhotoRequest(CardsDbHelper.getUserCard(getContentResolver(),
                                    Integer.parseInt(cardId)), true).execute();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (com.talnevex.yocard.remote.RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                task.execute();
                break;

            case R.id.dev_show_new_main:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.dev_test_load_images_by_hash:
                try {
                    // The fetched card is not used after the call, and a RemoteException is only
                    // printed.
                    Card card = new GetCardRequest(User.get(), 8011).execute();

                } catch (com.talnevex.yocard.remote.RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.dev_update_images_hash:
                // The image table is created on this handle before reorderImages receives it. The
                // finally block closes the helper even when creation or reordering throws.
                SQLiteOpenHelper dbHelper = new DatabaseOpenHelper(this);
                try {
                    // getWritableDatabase creates the file if it is absent and runs onCreate,
                    // which here adds no tables.
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL(ImagesTable.getTableCreatingText());
                    UpdateHelper.reorderImages(this, db);
                } finally {
                    dbHelper.close();
                }

                break;
            case R.id.dev_show_new_drag_cards:
                startActivity(new Intent(this, CardsDragActivity.class));
                break;
            case R.id.dev_show_map:
                MarketsMapActivity.show(this, MarketsMapActivity.Uris.MARKETS_URI);
                break;
            case R.id.dev_update_images:
                UpdateHelper.determineCardsWithImagesFromTemplate(this);
                break;

            case R.id.dev_show_web_message:
                // Shows a toast instead if the id field is empty or not a number.
                try {
                    MessageActivity.show(this, Integer.parseInt(
                            ((EditText) findViewById(R.id.dev_message_id)).getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Wrong message id", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.dev_macke_card_expired:
                makeCardExpired();
                break;
            case R.id.dev_show_changelog:
                showChangeLogScreen();
                break;
            case R.id.dev_test_hash:
                testHashCreating();
                break;
            case R.id.dev_add_new_system_message:
                addNewSystemMessage();
                break;

            case R.id.dev_show_table:
                showTableContent();
                break;
            case R.id.dev_show_new_cards_list:
                startActivity(new Intent(this, SelectCardForWidgetActivity.class));
                break;
            case R.id.dev_twitter:
                Social.get(this, 2).showPostOnWallDialog(null);
                break;
            case R.id.dev_all_cards_activity:
                startActivity(new Intent(this, AllCardsActivity.class));
                break;
            case R.id.dev_shops_categories:
                logShopCategories();
                break;
            case R.id.dev_user_status:
                setUserStatus();
                break;
            case R.id.dev_set_start_count:
                setStratCount();
                break;
            case R.id.dev_start_custom_card_list:
                startActivity(new Intent(this, TestListActivity.class));
                break;
            case R.id.dev_set_new_identifier:
                setNewDefaultIdentifier();
                break;
            case R.id.dev_create_user_cards:
                createDummyUserCards();
                break;
            case R.id.dev_start_sync_activity:
                startActivity(new Intent(this, DevSyncActivity.class));
                break;
            case R.id.dev_add_feedback:
                createFeedBack();
                break;
            case R.id.dev_test_crash:
            {
                // deliberately throws a NullPointerException to test crash handling
                String str = null;
                str.length();
            }
                break;
            case R.id.dev_exec_sql:
                // Declared outside the try so the finally block can reach it. It stays null if
                // opening throws, and the null check then skips close.
                SQLiteDatabase sqliteDb = null;
                try {
                    sqliteDb = new DatabaseOpenHelper(this).getWritableDatabase();
                    // The typed text runs through execSQL as a single statement, and nothing is
                    // returned to the screen. A SQLException, such as a syntax error, is shown in
                    // a dialog with the database's message. Other exceptions are not caught here.
                    sqliteDb.execSQL(((EditText) findViewById(R.id.dev_sql_query)).getText().toString());
                } catch (SQLException e) {
                    new AlertDialog.Builder(this).setMessage(e.getMessage()).create().show();
                } finally {
                    if (sqliteDb != null) {
                        sqliteDb.close();
                    }
                }
                break;
        }
    }

    private void createFeedBack() {
    }

    private void createDummyUserCards() {
        // Inserted as the add card screen saves a new card; no face files are drawn, so the cards
        // show the default card image.
        for (int i = 1; i <= 3; i++) {
            UserCard userCard = new UserCard(BaseCard.Type.USER);
            // With i running from 1 to 3, this produces names "Dummy card 1" to "Dummy card 3" and
            // bar codes "DUMMY1" to "DUMMY3".
            userCard.setCardName("Dummy card " + i);
            userCard.setDescription("Created on the dev screen");
            userCard.setBarCode("DUMMY" + i);
            // The image name combines the current milliseconds with the loop index. Repeated
            // presses, and the three cards of one press, therefore get distinct names, for example
            // user_card_<millis>_1, _2 and _3.
            userCard.setImage("user_card_" + System.currentTimeMillis() + "_" + i);
            userCard.setFrontImageSource(EditCardActivity.ImageSource.Template);
            userCard.setBackImageSource(EditCardActivity.ImageSource.Template);
            // A failure is logged per card and the loop goes on, so one bad insert does not stop
            // the other cards.
            try {
                CardsDbHelper.insertUserCard(getContentResolver(), userCard, 0);
            } catch (Exception e) {
                Utils.logError(TAG, "createDummyUserCards", e);
            }
        }
    }

    private void setNewDefaultIdentifier() {


    }

    private void setStratCount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the stored launch count, which is 0 when the key was never written, and shows it
        // before the typed value replaces it.
        int startCount = pref.getInt(getString(R.string.pk_app_start_count), 0);
        Toast.makeText(this, "count: " + startCount, 1000).show();
        SharedPreferences.Editor edit = pref.edit();
        // An empty or non-numeric field shows a toast and nothing is written. commit() writes
        // synchronously.
        try {
            edit.putInt(getString(R.string.pk_app_start_count), Integer.parseInt(((EditText) findViewById(
                    R.id.dev_start_count)).getText().toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Wrong count", Toast.LENGTH_LONG).show();
            return;
        }
        edit.commit();
    }

    private void setUserStatus() {
        // Shows a toast on an empty or non-numeric field, and the status does not change.
        int status;
        try {
            status = Integer.parseInt(((EditText) findViewById(R.id.dev_status)).getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Wrong status", Toast.LENGTH_LONG).show();
            return;
        }
        // The status is set on the object returned by User.get() before the refresh is sent.
        User.get().setStatus(status);
        MainReceiver.refresh(this, 6, null);

    }

    private void logShopCategories() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        String oauthVerifier = uri.getQueryParameter("oauth_verifier");

    }

    private void showTableContent() {

    }

    private void addNewSystemMessage() {
        MessagesDbHelper.insertSystemMessage(getContentResolver(),
                new SystemMessage(this, SystemMessage.SystemType.CardExpires, 1));
    }

    private void testHashCreating() {
        // For each server card, opens its front image file in the app's external files directory,
        // hashes it, and logs the hash and the elapsed milliseconds at error level.
        List<BaseCard> serverBaseCards = CardsDbHelper.getServerBaseCards(getContentResolver());
        for (BaseCard baseCard : serverBaseCards) {
            long startTime = System.currentTimeMillis();
            Log.e(TAG, "testHashCreating: start: -----------------------------------");

            InputStream fos = null;
            try {
                fos = new FileInputStream(new File(getExternalFilesDir(null), baseCard.frontFilename));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fos != null) {
                String hash = MD5(fos);
                try {
                    // The stream is closed here, after MD5 has read it to the end, because MD5
                    // does not close what it is given.
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (hash != null) {
                    Log.e(TAG, "testHashCreating: hash: " + hash);
                } else {
                    Log.e(TAG, "testHashCreating: hash: null");
                }
            } else {
                Log.e(TAG, "testHashCreating: input stream: null");

            }
            Log.e(TAG, "testHashCreating: end : take " + (System.currentTimeMillis() - startTime) + "ms " +
                    "---------------------------");

        }

    }

    /**
     * Reads the whole stream into an MD5 digest in 8192-byte chunks and returns it as lowercase
     * hex. It returns null if the algorithm is unavailable or a read fails. The caller keeps
     * ownership of the stream.
     */
    private String MD5(InputStream in) {

        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("MD5");

            byte[] bytes = new byte[8192];
            int byteCount;
            // read returns -1 at end of stream, which ends the loop. Only the byteCount bytes
            // actually read are fed to the digest, so a short last chunk adds no stale bytes.
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] digest = digester.digest();
            return hashBytesToString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Turns each byte into exactly two hex digits. Masking with 0xFF makes the byte unsigned, and
     * OR 0x100 adds a leading 1 so toHexString always gives three digits. substring(1, 3) then
     * drops that 1. Example: 0x0A gives 0x10A, then "10a", then "0a"; -1 gives 0x1FF, then "1ff",
     * then "ff". A 16-byte MD5 digest gives 32 characters.
     */
    private String hashBytesToString(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();

    }


    private void showChangeLogScreen() {
        startActivity(new Intent(this, ChangeLogActivity.class));
    }

    private void makeCardExpired() {
        String sCardId = ((EditText) findViewById(R.id.dev_card_id)).getText().toString();
        if (TextUtils.isEmpty(sCardId)) {
            Toast.makeText(this, "is empty", Toast.LENGTH_LONG).show();
        }
        // Sets the expiry end to one second before now, so the card is already past its end. For
        // example, a clock of 5,000,000 ms stores 4,999,000.
        ContentValues values = new ContentValues();
        values.put(CardsTable.expir_time_end.name(), System.currentTimeMillis() - 1000);
        // The update matches on the _id column with the typed text as a selection argument, and
        // only the expir_time_end column is changed.
        getContentResolver().update(ProviderContract.Cards.CONTENT_URI, values, "_id=?", new String[]{sCardId});

    }

    /**
     * Helper over the app's database file "dbName" at its version, 32. Neither onCreate nor onUpgrade
     * changes the schema. Opening the file only records the version, so any table the caller needs
     * must be created by the caller.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        private Context mContext;


        protected DatabaseOpenHelper(Context context) {
            super(context, "dbName", null, 32);

            mContext = context;
            Utils.logError(TAG, "DatabaseOpenHelper constructor: " + toString());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Utils.logError(TAG, "DatabaseOpenHelper: onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Utils.logError(TAG, "DatabaseOpenHelper: onUpgrade");
        }
    }

}
