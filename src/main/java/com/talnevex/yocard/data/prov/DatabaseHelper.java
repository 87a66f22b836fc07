/*
 * Manages one SQLite database for the app: it opens it on demand, wraps single inserts and updates
 * in transactions, and defines the full schema along with a chain of step-by-step migrations. The
 * outer class keeps a single instance and one cached writable connection. That connection comes
 * from the nested SQLiteOpenHelper. On the first getDB() call, the open helper runs onCreate for a
 * fresh file or onUpgrade for an older stored version. onUpgrade replays one private step per
 * version until the file matches DATABASE_VERSION. Several steps depend on tables and columns
 * added by earlier steps, so they must stay in ascending order.
 */
package com.talnevex.yocard.data.prov;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.talnevex.yocard.App;
import com.talnevex.yocard.data.helper.SyncDbHelper;
import com.talnevex.yocard.data.table.BlackListTable;
import com.talnevex.yocard.data.table.BranchCategoriesTable;
import com.talnevex.yocard.data.table.BranchKeywordsFTSTable;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardToMarketLinks;
import com.talnevex.yocard.data.table.CardWidgetsTable;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.FeedBackTable;
import com.talnevex.yocard.data.table.IdentifiersTable;
import com.talnevex.yocard.data.table.ImagesTable;
import com.talnevex.yocard.data.table.IndoorBeaconTable;
import com.talnevex.yocard.data.table.IndoorLayerTable;
import com.talnevex.yocard.data.table.IndoorMapCategoryTable;
import com.talnevex.yocard.data.table.IndoorMapTable;
import com.talnevex.yocard.data.table.IndoorShopTable;
import com.talnevex.yocard.data.table.LayoutsTable;
import com.talnevex.yocard.data.table.LocationRegionTable;
import com.talnevex.yocard.data.table.LoyaltyCouponCategoryTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.data.table.NotificationTable;
import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.data.table.PointsTable;
import com.talnevex.yocard.data.table.QrHistoryTable;
import com.talnevex.yocard.data.table.RedeemCodeTable;
import com.talnevex.yocard.data.table.StatisticTable;
import com.talnevex.yocard.data.table.SyncOperationTable;
import com.talnevex.yocard.data.table.Table;
import com.talnevex.yocard.data.table.TemplatesTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.service.UpdateHelper;
import com.talnevex.yocard.ui.tools.Utils;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DatabaseHelper {
    /**
     * Passed to SQLiteOpenHelper as the database file name, so changing it makes the app open a
     * different, empty database instead of migrating the existing one.
     */
    public static final String DATABASE_NAME = "dbName";

    private static final String TAG = "DATABASE";

    /**
     * The schema version stored in the file. Raising it makes SQLiteOpenHelper call onUpgrade with
     * the old stored value. A matching if-branch in onUpgrade and a creation statement in onCreate
     * are needed for each new version.
     */
    private static final int DATABASE_VERSION = 32;
    private static final int VERSION_LOYALTY = 19;
    private static final int VERSION_BARCODE = 20;
    private static final int VERSION_BARCODE_TYPE = 21;
    private static final int VERSION_REDEEM_TABLE = 22;
    private static final int VERSION_TEMPLATES_TABLE = 23;
    private static final int VERSION_SYNC_DATE = 24;
    private static final int VERSION_CLIENTS_TYPE = 25;
    private static final int VERSION_CLEAN_SHOPS = 26;
    private static final int VERSION_FIX_SHOPS = 27;
    private static final int VERSION_CARD_KEYWORDS = 28;
    private static final int VERSION_CARD_IMAGE_HASH = 29;
    private static final int VERSION_LOCATION_REGION = 30;
    private static final int VERSION_INDOOR_MAP = 31;
    private static final int VERSION_OFFERS = 32;

    /**
     * Lazily built singleton shared by every caller of getHelper; it holds the only open helper
     * and connection created through that path.
     */
    private static DatabaseHelper instance;

    /**
     * Cached writable connection. It is reopened by getDB() whenever it is null or has been
     * closed.
     */
    private SQLiteDatabase mDbConnection;
    private DatabaseOpenHelper mOpenHelper;

    /**
     * Synchronized so that concurrent first calls cannot build two helpers with two connections to
     * the same file. It uses the application context from App.get(), so the helper does not hold
     * on to a shorter-lived context.
     */
    private static synchronized DatabaseHelper getHelper() {
        if (instance == null) {
            instance = new DatabaseHelper(App.get());
        }

        return instance;
    }

    /**
     * Closes the open helper when the garbage collector reclaims this object. That is the only
     * teardown this class triggers on its own.
     */
    @Override
    protected void finalize() throws Throwable {
        mOpenHelper.close();
        super.finalize();
    };

    protected DatabaseHelper(Context ctx) {
        mOpenHelper = new DatabaseOpenHelper(ctx);
        Utils.logError("Inicialization","onCreate: "+this.toString());

    }

    /**
     * getWritableDatabase is where SQLiteOpenHelper creates, upgrades or downgrades the file. The
     * first open can therefore run the whole migration chain, and any SQLException it throws
     * reaches the caller of getDB().
     */
    private DatabaseHelper open() throws SQLException {
        mDbConnection = mOpenHelper.getWritableDatabase();
        return this;
    }

    /**
     * Every query path goes through here, so a connection closed elsewhere is transparently
     * reopened on the next call.
     */
    public SQLiteDatabase getDB() {
        if (mDbConnection == null || !mDbConnection.isOpen()) {
            open();
        }

        return mDbConnection;
    }

    private void close() {
        try {
            mOpenHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing database: " + e.getMessage());
        }
    }

    /**
     * Inserts one row inside its own transaction. On success it returns the new row id. If
     * insertOrThrow fails, the exception is passed to Utils.logError and swallowed, the
     * transaction is never marked successful, endTransaction rolls it back, and the caller sees
     * -1.
     */
    public long insertWithTransaction(String table, String nullColumnHack, ContentValues values) {
        long result = -1;
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {
            result = db.insertOrThrow(table, nullColumnHack, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.logError(TAG, e.getMessage(), e);
        } finally {
            // Runs in finally so that the transaction is always closed, even when insertOrThrow
            // threw; otherwise the connection would stay inside an open transaction.
            db.endTransaction();
        }

        return result;
    }

    /**
     * Same pattern as insertWithTransaction for updates. It returns the number of affected rows,
     * and returns 0 both when nothing matched and when the update threw and was rolled back, so
     * callers cannot tell the two apart from the result.
     */
    public int updateWithTransaction(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int result = 0;
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {
            result = db.update(table, values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.logError(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }

        return result;
    }



    /**
     * Reads the column names of a table by running a one-row query. The cursor exposes column
     * names even when the table has no rows. It returns null, not an empty list, if the query
     * throws, for example when the table does not exist.
     */
    public static List<String> getColumns(SQLiteDatabase db,String newTableName){
        Cursor cursor = null;
        List<String> ar = null;
        try {
            // The table name is concatenated straight into the SQL, so it must be a plain table
            // name.
            cursor = db.rawQuery("select * from " + newTableName + " limit 1", null);
            if (cursor != null) {
                ar = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
            }

        } catch (Exception e) {
            Log.v(newTableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return ar;
    }

    /**
     * Plain membership test. A null list, as getColumns returns on failure, raises a
     * NullPointerException here.
     */
    public static boolean columnInColection(List<String> colums,String columnName){

        return colums.contains(columnName);
    }

    /**
     * Wipes every listed table and rebuilds the current schema on the given connection. All stored
     * data is lost.
     */
    public void cleanDatabase(SQLiteDatabase db) {
        mOpenHelper.onRecreate(db);
    }

    /**
     * Bridges SQLiteOpenHelper callbacks to the schema code. SQLiteOpenHelper calls onCreate for a
     * new file, onUpgrade when the stored version is lower than DATABASE_VERSION, and onDowngrade
     * when it is higher.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        /**
         * Kept for the migrations that touch things outside the database, namely shared
         * preferences, the cache directory and UpdateHelper.reorderImages.
         */
        private Context mContext;

        public DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            System.out.println("DATABASE_VERSION = "+DATABASE_VERSION);
            mContext = context;
            Utils.logError("Inicialization","onCreate: "+this.toString());
        }

        /**
         * Builds the latest schema directly; a fresh install never runs the upgrade steps. Any
         * table added in an upgrade step also needs its creation statement here, or new installs
         * will lack it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CardsTable.getTableCreatingText());
            db.execSQL(BranchesTable.getTableCreatingText());
            db.execSQL(MessagesTable.getTableCreatingText());
            db.execSQL(StatisticTable.getTableCreatingText());
            db.execSQL(CardToMarketLinks.getTableCreatingText());
            db.execSQL(ClientsTable.getTableCreatingText());
            db.execSQL(QrHistoryTable.getTableCreatingText());
            db.execSQL(IdentifiersTable.getTableCreatingText());
            db.execSQL(LayoutsTable.getTableCreatingText());
            db.execSQL(BranchCategoriesTable.getTableCreatingText());
            db.execSQL(BranchKeywordsFTSTable.getTableCreatingText());
            db.execSQL(CardWidgetsTable.getTableCreatingText());
            db.execSQL(PointsTable.getTableCreatingText());
            db.execSQL(FeedBackTable.getTableCreatingText());
            db.execSQL(SyncOperationTable.getTableCreatingText());
            db.execSQL(ImagesTable.getTableCreatingText());
            db.execSQL(NotificationTable.getTableCreatingText());
            db.execSQL(LoyaltyProgramTable.getTableCreatingText());
            db.execSQL(LoyaltyProgramCouponsTable.getTableCreatingText());
            db.execSQL(RedeemCodeTable.getTableCreatingText());
            db.execSQL(TemplatesTable.getTableCreatingText());
            db.execSQL(BlackListTable.getTableCreatingText());
            db.execSQL(LoyaltyCouponCategoryTable.getTableCreatingText());
            db.execSQL(LocationRegionTable.getTableCreatingText());
            db.execSQL(IndoorBeaconTable.getTableCreatingText());
            db.execSQL(IndoorLayerTable.getTableCreatingText());
            db.execSQL(IndoorMapCategoryTable.getTableCreatingText());
            db.execSQL(IndoorMapTable.getTableCreatingText());
            db.execSQL(IndoorShopTable.getTableCreatingText());
            db.execSQL(OfferTable.getTableCreatingText());

            // Runs after cards_table exists, because the trigger is attached to that table.
            createTriger(db);
        }

        /**
         * Drops tables by literal name and then calls onCreate. A table created in onCreate but
         * missing from this list would survive, and its CREATE statement in onCreate could then
         * fail if it has no IF NOT EXISTS.
         */
        public void onRecreate(SQLiteDatabase db) {
            // In SQLite, dropping cards_table also drops the card-order trigger on it, which is
            // why the trigger has to be created again through onCreate.
            db.execSQL("DROP TABLE IF EXISTS cards_table");
            db.execSQL("DROP TABLE IF EXISTS card_properties_table");
            db.execSQL("DROP TABLE IF EXISTS messages_table");
            db.execSQL("DROP TABLE IF EXISTS statistics_table");
            db.execSQL("DROP TABLE IF EXISTS cards_to_branches_table");
            db.execSQL("DROP TABLE IF EXISTS clients_table");
            db.execSQL("DROP TABLE IF EXISTS qrcode_history_table");
            db.execSQL("DROP TABLE IF EXISTS identifiers_table");
            db.execSQL("DROP TABLE IF EXISTS layouts_table");
            db.execSQL("DROP TABLE IF EXISTS branch_categories_table");
            db.execSQL("DROP TABLE IF EXISTS branch_keywods_virtual_table");
            db.execSQL("DROP TABLE IF EXISTS card_widgets_table");
            db.execSQL("DROP TABLE IF EXISTS points_table");
            db.execSQL("DROP TABLE IF EXISTS feedback_table");
            db.execSQL("DROP TABLE IF EXISTS sync_events_table");
            db.execSQL("DROP TABLE IF EXISTS images_table");
            db.execSQL("DROP TABLE IF EXISTS notification_table");
            db.execSQL("DROP TABLE IF EXISTS loyalty_program_table");
            db.execSQL("DROP TABLE IF EXISTS loyalty_program_coupons_table");
            db.execSQL("DROP TABLE IF EXISTS redeem_code_table");
            db.execSQL("DROP TABLE IF EXISTS templates_table");
            db.execSQL("DROP TABLE IF EXISTS black_list_table");
            db.execSQL("DROP TABLE IF EXISTS loyalty_coupon_categories_table");
            db.execSQL("DROP TABLE IF EXISTS location_regions_table");
            db.execSQL("DROP TABLE IF EXISTS indoor_beacon_table");
            db.execSQL("DROP TABLE IF EXISTS indoor_layer_table");
            db.execSQL("DROP TABLE IF EXISTS indoor_map_category_table");
            db.execSQL("DROP TABLE IF EXISTS indoor_map_table");
            db.execSQL("DROP TABLE IF EXISTS indoor_shop_table");
            db.execSQL("DROP TABLE IF EXISTS offer_table");

            onCreate(db);
        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. Here
         * an older app opening a newer file only logs the event, and the existing tables are left
         * as they are.
         */
        @Override
        public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
            Log.i( TAG, "Downgrad DB from version " + oldVersion+" to " + newVersion);
        }

        /**
         * Applies one step per version from oldVersion up to newVersion - 1. For example, with
         * oldVersion 29 and newVersion 32, vresin takes the values 29, 30 and 31, which run
         * upgradeFrom29ToVersion30, upgradeFrom30ToVersion31 and upgradeFrom31ToVersion32 in that
         * order. SQLiteOpenHelper wraps the call in a transaction, so if any step throws, none of
         * the steps are kept.
         */
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
            Log.i( TAG, "Upgrading DB from version " + oldVersion + " to " + newVersion);
            for (int vresin = oldVersion; vresin < newVersion; vresin++) {
                if (vresin == 1) {
                    upgradeToVersion2(db);
                }
                if (vresin == 3) {
                    upgradeToVersion4(db);
                }
                if (vresin == 4) {
                    upgradeToVersion5(db);
                }
                if (vresin == 5) {
                    upgradeToVersion6(db);
                }
                if (vresin == 6) {
                    upgradeToVersion7(db);
                }
                if (vresin == 7) {
                    upgradeToVersion8(db);
                }
                if (vresin == 8) {
                    upgradeToVersion9(db);
                }
                if (vresin == 9) {
                    upgradeToVersion10(db);
                }
                if (vresin == 10) {
                    upgradeToVersion11(db);
                }
                if (vresin == 11) {
                    upgradeToVersion12(db);
                }
                if (vresin == 12) {
                    upgradeToVersion13(db);
                }
                if (vresin == 13) {
                    upgradeToVersion14(db);
                }
                if (vresin == 14) {
                    upgradeToVersion15(db);
                }
                if (vresin == 15) {
                    upgradeToVersion16(db);
                }
                if (vresin == 16) {
                    upgradeFrom16ToVersion17(db);
                }
                if (vresin == 17) {
                    upgradeFrom17ToVersion18(db);
                }
                if (vresin == 18) {
                    upgradeFrom18ToVersion19(db);
                }
                if (vresin == 19) {
                    upgradeFrom19ToVersion20(db);
                }
                if (vresin == 20) {
                    upgradeFrom20ToVersion21(db);
                }
                if (vresin == 21) {
                    upgradeFrom21ToVersion22(db);
                }
                if (vresin == 22) {
                    upgradeFrom22ToVersion23(db);
                }
                if (vresin == 23) {
                    upgradeFrom23ToVersion24(db);
                }
                if (vresin == 24) {
                    upgradeFrom24ToVersion25(db);
                }
                if (vresin == 25) {
                    upgradeFrom25ToVersion26(db);
                }
                if (vresin == 26) {
                    upgradeFrom26ToVersion27(db);
                }
                if (vresin == 27) {
                    upgradeFrom27ToVersion28(db);
                }
                if (vresin == 28) {
                    upgradeFrom28ToVersion29(db);
                }
                if (vresin == 29) {
                    upgradeFrom29ToVersion30(db);
                }
                if (vresin == 30) {
                    upgradeFrom30ToVersion31(db);
                }
                if (vresin == 31) {
                    upgradeFrom31ToVersion32(db);
                }
            }
        }

        /**
         * Adds the statistics table and new message and branch columns. Existing messages are
         * back-filled with status 4 and folder 1, and existing cards with MediaStorage 0, so old
         * rows do not keep NULL in these fields.
         */
        private void upgradeToVersion2(SQLiteDatabase db) {
            db.execSQL(StatisticTable.getTableCreatingText());
            db.execSQL("ALTER TABLE messages_table ADD COLUMN " + MessagesTable.status + " INTEGER;");
            db.execSQL("UPDATE messages_table SET " + MessagesTable.status + "=?", new Object[]{4});
            db.execSQL("ALTER TABLE messages_table ADD COLUMN " + MessagesTable.folder + " INTEGER;");
            db.execSQL("UPDATE messages_table SET " + MessagesTable.folder + "=?", new Object[]{1});
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.notes + " TEXT;");
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.top_discount + " INTEGER;");
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.regular_discount + " INTEGER;");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.MediaStorage + " INTEGER;");
            db.execSQL("UPDATE cards_table SET " + CardsTable.MediaStorage + "=?", new Object[]{0});
        }

        private void upgradeToVersion4(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE messages_table ADD COLUMN " + MessagesTable.subject + " TEXT;");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.TemplateType + " INTEGER;");
            db.execSQL("UPDATE cards_table SET " + CardsTable.TemplateType + "=?", new Object[]{0});
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.CreatedDate + " TEXT;");
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.image + " TEXT;");
        }

        /**
         * Moves the card-to-branch relation into its own link table. One link row is written per
         * existing card_properties_table row, from its _id and card_id.
         */
        private void upgradeToVersion5(SQLiteDatabase db) {
            db.execSQL(CardToMarketLinks.getTableCreatingText());
            db.execSQL("INSERT INTO cards_to_branches_table (" + CardToMarketLinks.branch_id.name() + ", " + CardToMarketLinks.card_id.name() + ")" +
                    " SELECT " + BranchesTable._id + ", " + BranchesTable.card_id + " FROM card_properties_table;");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.card_id.name() + " INTEGER;");
            // The correlated subquery matches each row to itself, so card_id ends up equal to the
            // row's own _id.
            db.execSQL("UPDATE cards_table SET " + CardsTable.card_id.name() + " =  (SELECT " + CardsTable._id + " FROM cards_table as old " +
                    "WHERE cards_table." + CardsTable._id.name() + "=old." + CardsTable._id.name() + " );");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.protection_type.name() + " INTEGER;");
            // Existing cards get no protection and are allowed to be sent; the new text columns
            // default to an empty string.
            db.execSQL("UPDATE cards_table SET " + CardsTable.protection_type.name() + " = " + Card.ProtectionType.NONE.code() + ";");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.allowed_to_send.name() + " NUMERIC;");
            db.execSQL("UPDATE cards_table SET " + CardsTable.allowed_to_send.name() + " = 1;");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.qr_code_ref.name() + " TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.news_url.name() + " TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.template_id.name() + " INTEGER;");
            db.execSQL(ClientsTable.getTableCreatingText());
        }

        private void upgradeToVersion6(SQLiteDatabase db) {
            db.execSQL(QrHistoryTable.getTableCreatingText());
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.status.name() + " INTEGER;");
            db.execSQL("UPDATE card_properties_table SET " + BranchesTable.status.name() + " = 1;");
        }

        /**
         * SQLite's ALTER TABLE can only add columns, so the branch table is rebuilt: it is copied
         * to temp_table, dropped, recreated from the current definition and refilled.
         */
        private void upgradeToVersion7(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.web_site_url.name() + " TEXT;");
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.phone.name() + " TEXT;");
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.twitter.name() + " TEXT;");
            db.execSQL("ALTER TABLE card_properties_table ADD COLUMN " + BranchesTable.vkontakte.name() + " TEXT;");
            db.execSQL("CREATE TABLE temp_table AS SELECT * FROM card_properties_table;");
            db.execSQL("DROP TABLE card_properties_table;");
            db.execSQL(BranchesTable.getTableCreatingText());
            // INSERT ... SELECT * matches columns by position. It only works while BranchesTable's
            // definition has the same number of columns, in the same order, as the table copied
            // into temp_table.
            db.execSQL("INSERT INTO card_properties_table SELECT * FROM temp_table;");
            db.execSQL("DROP TABLE temp_table;");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.expir_time_statr.name() + " TEXT;");
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.expir_time_end.name() + " TEXT;");
        }

        private void upgradeToVersion8(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.template_status.name() + " TEXT;");
            db.execSQL("UPDATE cards_table SET " + CardsTable.template_status.name() + " = 1;");
        }

        private void upgradeToVersion9(SQLiteDatabase db) {
            db.execSQL(IdentifiersTable.getTableCreatingText());
        }

        /**
         * Moves a stored contact value from the user preferences into identifiers_table as the
         * primary identifier. A value containing "@" gets the Email type and anything else the
         * Phone type. If the preference is missing or empty, no identifier row is written.
         */
        private void upgradeToVersion10(SQLiteDatabase db) {
            SharedPreferences prefs = mContext.getSharedPreferences("com.talnevex.yocard.user", Context.MODE_MULTI_PROCESS);
            String identifier = prefs.getString("phone", null);

            if(!TextUtils.isEmpty(identifier)) {
                int type = identifier.contains("@") ? Identifier.Type.Email.code() : Identifier.Type.Phone.code();

                // The identifier text is passed as a bound argument; only the numeric type code is
                // concatenated.
                db.execSQL("INSERT INTO identifiers_table"
                        + " (" + IdentifiersTable.identifier + ", " + IdentifiersTable.status + ", " + IdentifiersTable.type + ", " + IdentifiersTable.is_primary + ")"
                        + " VALUES (?, 1, " + type + ", 1);", new Object[]{identifier});
            }

            Table.createColumns(db, "identifiers_table",
                    IdentifiersTable.date, IdentifiersTable.is_changed);
            // Marks every identifier row as changed.
            db.execSQL("UPDATE identifiers_table SET " + IdentifiersTable.is_changed.name() + " = 1;");

            Table.createColumns(db, "cards_table",
                    CardsTable.merchant_id, CardsTable.updated, CardsTable.discount_type);
            Table.createColumns(db, "clients_table",
                    ClientsTable.server_id);
            // Sets each client's server_id to its own _id, using the same self-matching subquery
            // as the cards migration.
            db.execSQL("UPDATE clients_table SET " + ClientsTable.server_id + " =  (SELECT " + ClientsTable._id + " FROM clients_table as old " +
                    "WHERE clients_table." + ClientsTable._id + "=old." + ClientsTable._id + " );");
            Table.createColumns(db, "messages_table",
                    MessagesTable.body);
            db.execSQL(LayoutsTable.getTableCreatingText());
        }

        /**
         * Deletes every card that has a card_id and recreates the branch and message tables from
         * scratch, emptying the link and layout tables. After this step, only cards with a NULL
         * card_id remain.
         */
        private void upgradeToVersion11(SQLiteDatabase db) {
            db.execSQL("DELETE FROM cards_table WHERE " + CardsTable.card_id + " NOT NULL;");

            db.execSQL("DROP TABLE IF EXISTS card_properties_table;");
            db.execSQL(BranchesTable.getTableCreatingText());
            db.execSQL("DROP TABLE IF EXISTS messages_table;");
            db.execSQL(MessagesTable.getTableCreatingText());
            db.execSQL("DELETE FROM cards_to_branches_table;");
            db.execSQL("DELETE FROM layouts_table;");
            db.execSQL(BranchCategoriesTable.getTableCreatingText());
            db.execSQL(BranchKeywordsFTSTable.getTableCreatingText());

            // Deletes the files directly inside the cache directory. The storage_type preference
            // defaults to "1", which selects external cache, while any other value selects
            // internal cache. Every exception is swallowed, including the NullPointerException
            // raised when getExternalCacheDir() returns null, so a cache failure never aborts the
            // migration.
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String type = prefs.getString("storage_type", "1");
                File cacheDir;
                if(type.equals("1")) {
                    cacheDir = mContext.getExternalCacheDir();
                } else {
                    cacheDir = mContext.getCacheDir();
                }
                File[] cachedFiles = cacheDir.listFiles();
                if(cachedFiles != null) {
                    for (File file : cachedFiles) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                }
        }

        /**
         * Classifies existing cards by card_id: a row with card_id NULL becomes USER, any other
         * becomes SERVER. For example, a card with card_id NULL gets BaseCard.Type.USER.code(),
         * and one with card_id 57 gets SERVER. Every existing client is marked SERVER, and point
         * fields start at 0.
         */
        private void upgradeToVersion12(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.card_type + " "+CardsTable.card_type.type()+";");
            db.execSQL("UPDATE cards_table SET " + CardsTable.card_type + " =  (SELECT CASE WHEN "+ CardsTable.card_id +" ISNULL THEN "+BaseCard.Type.USER.code()+" ELSE "+BaseCard.Type.SERVER.code()+" END  FROM cards_table as old " +
                    "WHERE cards_table._id=old._id);");

            db.execSQL("ALTER TABLE clients_table ADD COLUMN " + ClientsTable.type + " "+ClientsTable.type.type()+";");
            db.execSQL("UPDATE clients_table SET " + ClientsTable.type + " = "+ BaseClient.Type.SERVER.code()+";");

            db.execSQL(CardWidgetsTable.getTableCreatingText());
            db.execSQL(PointsTable.getTableCreatingText());
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.is_points_enabled + " "+CardsTable.is_points_enabled.type()+";");
            db.execSQL("UPDATE cards_table SET " + CardsTable.is_points_enabled + " = 0;");

            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.point_balance + " "+CardsTable.point_balance.type()+";");
            db.execSQL("UPDATE cards_table SET " + CardsTable.point_balance + " = 0;");

            db.execSQL(FeedBackTable.getTableCreatingText());
            db.execSQL(SyncOperationTable.getTableCreatingText());
        }

        /**
         * Flags every USER card for upload and clears all pending sync events, so no queued event
         * survives into the new upload flag scheme.
         */
        private void upgradeToVersion13(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE cards_table ADD COLUMN " + CardsTable.upload_to_server + " "+CardsTable.upload_to_server.type()+";");
            db.execSQL("UPDATE cards_table SET " + CardsTable.upload_to_server + " = 1 WHERE " + CardsTable.card_type +"="+ BaseCard.Type.USER.code()+";");

            db.execSQL("DELETE FROM sync_events_table;");
        }

        private void upgradeToVersion14(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS user_cards_table;");
            Table.createColumns(db, "sync_events_table",
                    SyncOperationTable.object_id, SyncOperationTable.order);
            Table.createColumns(db, "messages_table",
                    MessagesTable.sender_id);
        }

        /**
         * Back-fills new columns for clients, messages, cards and QR history.
         */
        private void upgradeToVersion15(SQLiteDatabase db) {
            Table.createColumns(db, "clients_table",
                    ClientsTable.subscribe_type, ClientsTable.updated);
            Table.createColumns(db, "messages_table",
                    MessagesTable.sender_type, MessagesTable.server_id);
            // For non-SYSTEM messages the subquery finds the row itself, so server_id becomes the
            // message's _id (message 7 gets server_id 7). For SYSTEM messages the WHERE fails, the
            // subquery returns no row, and server_id is set to NULL.
            db.execSQL("UPDATE messages_table SET " + MessagesTable.server_id + " =  (SELECT " + MessagesTable._id + " FROM messages_table as old " +
                    " WHERE messages_table._id=old._id AND " +
                    "messages_table." + MessagesTable.type + "<>" + BaseMessage.Type.SYSTEM.code() +
                    ");");

            // Repeats the upload flag only where it is still NULL, covering USER cards that have
            // no value yet.
            db.execSQL("UPDATE cards_table SET " + CardsTable.upload_to_server + " = 1 WHERE " + CardsTable.card_type + "=" + BaseCard.Type.USER.code() + " AND " + CardsTable.upload_to_server + " IS NULL;");

            Table.createColumns(db, "cards_table",
                    CardsTable.front_image_source, CardsTable.back_image_source, CardsTable.updated_user_card);
            Table.createColumns(db, "qrcode_history_table",
                    QrHistoryTable.server_card_id);
        }

        /**
         * Rewrites cardId on SYSTEM messages from a local card _id to that card's card_id. For
         * example, cardId 3, where card row 3 has card_id 120, becomes 120. If no card row
         * matches, cardId becomes NULL.
         */
        private void upgradeToVersion16(SQLiteDatabase db) {

            db.execSQL("UPDATE messages_table" +
                    " SET cardId=(SELECT old.card_id FROM cards_table as old " +
                    "WHERE messages_table.cardId=old._id) " +
                    "WHERE type="+BaseMessage.Type.SYSTEM.code());
        }

        /**
         * Adds ordering and parent columns to cards, seeds card_order with each card's own _id so
         * the current order is kept, and creates the images table. It then calls
         * UpdateHelper.reorderImages and installs the card-order trigger.
         */
        private void upgradeFrom16ToVersion17(SQLiteDatabase db) {

            Table.createColumns(db,"cards_table",
                    CardsTable.order,CardsTable.parent_id);

            db.execSQL("UPDATE cards_table" +
                    " SET card_order=(SELECT old._id FROM cards_table as old " +
                    "WHERE cards_table._id=old._id);");

            Table.createColumns(db,"clients_table",
                    ClientsTable.frontTemplateHash,ClientsTable.backTemplateHash);

            db.execSQL(ImagesTable.getTableCreatingText());

            UpdateHelper.reorderImages(mContext,db);

            // Created only after card_order and card_type exist on cards_table, because the
            // trigger body reads and writes both columns.
            createTriger(db);
        }

        /**
         * Adds template, hash, code and confirmation columns. Every existing card is then treated
         * as a DiscountCard with a BAR_CODE code type, because all existing rows are updated
         * without a WHERE clause.
         */
        private void upgradeFrom17ToVersion18(SQLiteDatabase db) {
            Table.createColumns(db,"cards_table",
                    CardsTable.card_template_type,CardsTable.body,
                    CardsTable.terms_of_use,CardsTable.redeemed,
                    CardsTable.card_hash,CardsTable.code_type,
                    CardsTable.confirmation_code);
            Table.createColumns(db,"card_properties_table",
                    BranchesTable.client_id);

            //update cards type
            db.execSQL("UPDATE cards_table" +
                    " SET " +CardsTable.card_template_type+"="+ BaseCard.CardTemplateType.DiscountCard.code()+";");
            db.execSQL("UPDATE cards_table" +
                    " SET " +CardsTable.code_type+"="+ BaseCard.CodeType.BAR_CODE.code()+";");
            //create Notification table
            db.execSQL(NotificationTable.getTableCreatingText());

            //update old messages
            db.execSQL("UPDATE messages_table SET folder = "+BaseMessage.Category.PERSONAL.code()+" WHERE folder="+BaseMessage.Category.INBOX.code()+";");
        }

        private void upgradeFrom18ToVersion19(SQLiteDatabase db) {
            Table.createColumns(db,"clients_table",
                    ClientsTable.logoHash,ClientsTable.hasPlaces);
            Table.createColumns(db,"cards_table",
                    CardsTable.loyalty_program_id);
            Table.createColumns(db,"points_table",
                    PointsTable.loyalty_program_id);

            //update local cardStates cards type 1
            db.execSQL("UPDATE cards_table SET status=5 WHERE status not in (4,5,6,8) AND card_type=1;");

            //update qr code allow share on to true for place qr codes
            db.execSQL("UPDATE cards_table " +
                    "SET " +CardsTable.allowed_to_send+"=1" +
                    " WHERE " +CardsTable.card_template_type+ "=3;");
        }

        /**
         * Adds barcode_format and fills it for barcode cards with the enum constant's name,
         * written as a quoted SQL string. Cards with other code types keep NULL.
         */
        private void upgradeFrom19ToVersion20(SQLiteDatabase db) {
             Table.createColumns(db,"cards_table",CardsTable.barcode_format);
             // all BarCode have type CODE 39
            db.execSQL("UPDATE cards_table " +
                    "SET " +CardsTable.barcode_format+"='"+BarcodeFormat.CODE_39+"'" +
                    " WHERE " +CardsTable.code_type+"="+BaseCard.CodeType.BAR_CODE.code()+";");

            // Loyalty tables are created here for upgraded files; onCreate makes them for new
            // installs.
            db.execSQL(LoyaltyProgramTable.getTableCreatingText());
            db.execSQL(LoyaltyProgramCouponsTable.getTableCreatingText());

            Table.createColumns(db, "card_properties_table",BranchesTable.is_active);
        }

        private void upgradeFrom20ToVersion21(SQLiteDatabase db) {
            Table.createColumns(db, "clients_table", ClientsTable.barcodeTypeId);    // new field: barcodeTypeId
            Table.createColumns(db, "loyalty_program_table", LoyaltyProgramTable.is_public, LoyaltyProgramTable.status);
        }

        /**
         * Adds branch comment and card redemption columns and creates the redeem code table.
         */
        private void upgradeFrom21ToVersion22(SQLiteDatabase db) {
            Table.createColumns(db,"card_properties_table",
                    BranchesTable.comment);
            Table.createColumns(db,"cards_table",
                    CardsTable.redemption_type);
            db.execSQL(RedeemCodeTable.getTableCreatingText());

            //update cards statuses added from server
            db.execSQL("UPDATE cards_table" +
                    " SET " +CardsTable.Status+"="+ Card.State.PENDING_TO_LOAD_INFO.code()+
                    " WHERE " +CardsTable.Status+" NOT IN ("+ Card.State.DELETED.code()+", "+ Card.State.PENDING_TO_DELETE.code()+")" +
                    " AND " +CardsTable.card_template_type+"="+ BaseCard.CardTemplateType.RegularCoupon.code());
        }

        private void upgradeFrom22ToVersion23(SQLiteDatabase db) {
            db.execSQL(TemplatesTable.getTableCreatingText());

            // Resets every SYNC_CLIENTS sync event to PENDING. The status and action are stored as
            // enum names, not codes.
            ContentValues value = new ContentValues();
            value.put(SyncOperationTable.status.name(), SyncEvent.Status.PENDING.name());
            db.update("sync_events_table", value, SyncOperationTable.action+"=?", new String[]{SyncEvent.Action.SYNC_CLIENTS.name()});

            Table.createColumns(db, "messages_table",
                    MessagesTable.image_hash, MessagesTable.valid_from, MessagesTable.valid_to);
            Table.createColumns(db, "clients_table",
                    ClientsTable.phone);
        }

        private void upgradeFrom23ToVersion24(SQLiteDatabase db) {
            Table.createColumns(db,"cards_table",
                    CardsTable.last_sync_date);
        }

        /**
         * Adds client type and keyword columns to clients and cards, creates the black list, and
         * queues an UPDATE_BLACK_LIST sync event as PENDING, stamped with the current time.
         */
        private void upgradeFrom24ToVersion25(SQLiteDatabase db) {
            Table.createColumns(db, "clients_table", ClientsTable.client_type_id, ClientsTable.keywords, ClientsTable.updated_date);
            Table.createColumns(db, "cards_table", CardsTable.client_name, CardsTable.client_type_id, CardsTable.client_type_count);
            db.execSQL(BlackListTable.getTableCreatingText());
            SyncDbHelper.setStatusDb(db, SyncEvent.Status.PENDING, new Date(), null, SyncEvent.Action.UPDATE_BLACK_LIST);

            // Rebuilds the full-text branch table and refills it from card_properties_table. The
            // column list and the SELECT list are matched by position, so both must keep the same
            // order.
            db.execSQL("DROP TABLE IF EXISTS branch_keywods_virtual_table;");
            db.execSQL(BranchKeywordsFTSTable.getTableCreatingText());
            db.execSQL("INSERT INTO branch_keywods_virtual_table ("
                    + BranchKeywordsFTSTable.name + ", " + BranchKeywordsFTSTable.notes + ", " + BranchKeywordsFTSTable.email + ", "
                    + BranchKeywordsFTSTable.facebook + ", " + BranchKeywordsFTSTable.location + ", " + BranchKeywordsFTSTable.web_site_url + ", "
                    + BranchKeywordsFTSTable.phone + ", " + BranchKeywordsFTSTable.twitter + ", " + BranchKeywordsFTSTable.vkontakte + ", "
                    + BranchKeywordsFTSTable.status + ", " + BranchKeywordsFTSTable.is_active + ") "
                    + " SELECT " + BranchesTable.name + ", " + BranchesTable.notes + ", " + BranchesTable.email + ", "
                    + BranchesTable.facebook + ", " + BranchesTable.location + ", " + BranchesTable.web_site_url + ", "
                    + BranchesTable.phone + ", " + BranchesTable.twitter + ", " + BranchesTable.vkontakte + ", "
                    + BranchesTable.status + ", " + BranchesTable.is_active
                    + " FROM card_properties_table;");

            Table.createColumns(db, "sync_events_table", SyncOperationTable.is_async);
            // Removes every queued SYNC_SHOPS event after the async flag column is added.
            db.delete("sync_events_table", SyncOperationTable.action+"=?", new String[]{SyncEvent.Action.SYNC_SHOPS.name()});

        }

        /**
         * Makes no schema or data change. The loop still calls it for a database at version 25,
         * which then goes on to the 26-to-27 step.
         */
        private void upgradeFrom25ToVersion26(SQLiteDatabase db) {

        }

        /**
         * Rebuilds the full-text table once more, this time copying each branch's _id into
         * local_id, so that search rows can be linked back to their branch row.
         */
        private void upgradeFrom26ToVersion27(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS branch_keywods_virtual_table;");
            db.execSQL(BranchKeywordsFTSTable.getTableCreatingText());

            db.execSQL("INSERT INTO branch_keywods_virtual_table ("
                    + BranchKeywordsFTSTable.local_id
                    + ", " + BranchKeywordsFTSTable.name + ", " + BranchKeywordsFTSTable.notes + ", " + BranchKeywordsFTSTable.email + ", "
                    + BranchKeywordsFTSTable.facebook + ", " + BranchKeywordsFTSTable.location + ", " + BranchKeywordsFTSTable.web_site_url + ", "
                    + BranchKeywordsFTSTable.phone + ", " + BranchKeywordsFTSTable.twitter + ", " + BranchKeywordsFTSTable.vkontakte + ", "
                    + BranchKeywordsFTSTable.status + ", " + BranchKeywordsFTSTable.is_active + ") "
                    + " SELECT " + BranchesTable._id
                    + ", " + BranchesTable.name + ", " + BranchesTable.notes + ", " + BranchesTable.email + ", "
                    + BranchesTable.facebook + ", " + BranchesTable.location + ", " + BranchesTable.web_site_url + ", "
                    + BranchesTable.phone + ", " + BranchesTable.twitter + ", " + BranchesTable.vkontakte + ", "
                    + BranchesTable.status + ", " + BranchesTable.is_active
                    + " FROM card_properties_table;");
        }

        /**
         * Initializes number and full_number from the existing BarCode value for every card, adds
         * coupon category storage and loyalty columns, and sets every UPDATE_LOYALTY_PROGRAM event
         * back to PENDING.
         */
        private void upgradeFrom27ToVersion28(SQLiteDatabase db) {
            Table.createColumns(db, "cards_table", CardsTable.keywords, CardsTable.is_allowed_to_gift, CardsTable.number, CardsTable.full_number);
            db.execSQL("UPDATE cards_table SET " + CardsTable.number + "=" + CardsTable.BarCode + ", " + CardsTable.full_number + "=" + CardsTable.BarCode + ";");
            db.execSQL(LoyaltyCouponCategoryTable.getTableCreatingText());

            Table.createColumns(db, "loyalty_program_table", LoyaltyProgramTable.has_balance);
            Table.createColumns(db, "loyalty_program_coupons_table", LoyaltyProgramCouponsTable.client_id, LoyaltyProgramCouponsTable.discount,
                    LoyaltyProgramCouponsTable.discount_price, LoyaltyProgramCouponsTable.old_price, LoyaltyProgramCouponsTable.payment_amount,
                    LoyaltyProgramCouponsTable.payment_type, LoyaltyProgramCouponsTable.categories);

            db.execSQL("UPDATE sync_events_table SET " + SyncOperationTable.status + "='" + SyncEvent.Status.PENDING
                    +"' where " + SyncOperationTable.action + "='" + SyncEvent.Action.UPDATE_LOYALTY_PROGRAM + "';");

            // The templates table is dropped and recreated empty, so any stored templates are
            // discarded.
            db.execSQL("DROP TABLE IF EXISTS templates_table;");
            db.execSQL(TemplatesTable.getTableCreatingText());
        }

        private void upgradeFrom28ToVersion29(SQLiteDatabase db) {
            Table.createColumns(db, "cards_table", CardsTable.front_image_hash, CardsTable.back_image_hash);
        }

        /**
         * Creates the location region table and adds the check-photo flag to cards.
         */
        private void upgradeFrom29ToVersion30(SQLiteDatabase db) {
            db.execSQL(LocationRegionTable.getTableCreatingText());

            Table.createColumns(db, "cards_table", CardsTable.check_photo_enabled);
        }

        /**
         * Adds indoor map references to cards and coupons, adds extra statistics fields, and
         * creates the five indoor tables.
         */
        private void upgradeFrom30ToVersion31(SQLiteDatabase db) {
            Table.createColumns(db, "cards_table", CardsTable.server_indoor_map_id);
            Table.createColumns(db, "loyalty_program_coupons_table", LoyaltyProgramCouponsTable.serverLoyaltyCouponId);
            Table.createColumns(db, "statistics_table", StatisticTable.statisticsType, StatisticTable.typeId,
                    StatisticTable.value, StatisticTable.dataPayload, StatisticTable.geoLatitude, StatisticTable.geoLongitude);
            db.execSQL(IndoorBeaconTable.getTableCreatingText());
            db.execSQL(IndoorLayerTable.getTableCreatingText());
            db.execSQL(IndoorMapCategoryTable.getTableCreatingText());
            db.execSQL(IndoorMapTable.getTableCreatingText());
            db.execSQL(IndoorShopTable.getTableCreatingText());
        }

        /**
         * Latest step. Its version must equal DATABASE_VERSION - 1 in the onUpgrade loop for it to
         * run.
         */
        private void upgradeFrom31ToVersion32(SQLiteDatabase db) {
            db.execSQL(OfferTable.getTableCreatingText());
        }

        /**
         * Holds the trigger name used in CREATE TRIGGER IF NOT EXISTS; keeping it fixed lets
         * repeated calls detect the existing trigger.
         */
        private static interface Triggers {
            String CARD_INSERT_UPDATE_ORDER = "card_insert_update_order";
        }

        /**
         * Gives each newly inserted card the next card_order: the current maximum, counting NULL
         * as 0, plus 1. For example, with existing orders 1, 2 and 5 and a new row inserted with
         * NULL, the new row gets 6. A new row in an otherwise unordered table gets 1. The MAX also
         * includes the new row itself, so a row inserted with card_order 9 ends up with 10. Rows
         * whose card_type is 3 keep the card_order they were inserted with.
         */
        public static void createTriger( SQLiteDatabase db){
            String command ="CREATE TRIGGER IF NOT EXISTS "+ Triggers.CARD_INSERT_UPDATE_ORDER +
                    " AFTER INSERT ON cards_table BEGIN " +
                    "UPDATE cards_table SET card_order = " +
                    "(SELECT MAX(CASE WHEN card_order IS NULL THEN 0 ELSE card_order END)+1" +
                    " FROM cards_table)" +
                    " WHERE _id=new._id AND new.card_type<>3; " +
                    "END;";
            // IF NOT EXISTS lets onCreate, onRecreate and the version 17 step all call this
            // without failing when the trigger is already there.
            db.execSQL(command);
        }

    }

}
