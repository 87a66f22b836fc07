/*
 * Exposes the app's SQLite tables to Android's ContentResolver by mapping content URI paths to
 * integer codes through a static UriMatcher. The query, insert, update and delete methods each
 * take the database from the DatabaseHelper created in onCreate. Each turns the matched code into
 * a table plus a row filter, either inline or through buildSimpleSelection, and lets
 * SelectionBuilder add the caller's selection and run the statement. Some query codes skip the
 * builder and return raw SQL cursors, search-suggestion cursors or a one-row MatrixCursor. Writes
 * then notify observers through notifyChange or directly, and applyBatch runs a list of operations
 * inside a database transaction.
 */
package com.talnevex.yocard.data.prov;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.table.BranchKeywordsFTSTable;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.data.table.StatisticTable;
import com.talnevex.yocard.data.table.SyncOperationTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.entries.BaseQrCode;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.SelectionBuilder;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;

public class SQLProvider extends ContentProvider {

    private static final boolean LOG_PROVIDER = false;

    public final static String TAG = SQLProvider.class.getSimpleName();
    /**
     * buildUriMatcher runs during static initialization, before the code constants appear in the
     * text; this works because those constants are compile-time constants that the compiler
     * inlines into the method.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher(); // UrI paths for calling methods of the provider
    /**
     * Codes are grouped by hundreds per table family, but UriMatcher only needs each value to be
     * distinct, because query, update and notifyChange switch on the returned code.
     */
    private static final int STATISTIC = 100;
    private static final int STATISTIC_CARDS = 110;
    private static final int MESSAGES = 200;
    private static final int EVENTS = 300;
    private static final int EVENT_BY_ACTION = 301;
    private static final int CARDS = 400;
    private static final int CARDS_EXPIRED = 410;
    private static final int CARDS_WITHOUT_SHOPS = 420;
    private static final int CARDS_TO_MARKETS = 430;
    private static final int CARDS_FEEDBACK = 450;
    private static final int CARDS_WIDGETS = 460;
    private static final int CARDS_ID = 470;
    private static final int CARDS_TO_SHOW = 480;
    private static final int CARDS_REORDER = 490;
    private static final int CARDS_LAYOUTS = 440;
    private static final int CLIENTS = 500;
    private static final int CLIENTS_FOR_SERVER = 510;
    private static final int CLIENTS_ID = 520;
    private static final int SHOPS = 600;
    private static final int SHOPS_CATEGORIES = 620;
    private static final int SHOP_BY_ID = 630;
    private static final int IDENTIFIERS = 800;
    private static final int QRHISTORY = 900;
    private static final int QRHISTORY_WITH_CARDS = 910;
    private static final int POINTS = 1100;
    private static final int NOTIFICATIONS = 1200;
    private static final int SYSTEM_CLENUP = 1300;
    private static final int CARD_TEMPLATES = 1700;
    private static final int CARD_TEMPLATES_ID = 1710;
    private static final int LOYALTIES = 1400;
    private static final int LOYALTIES_ID = 1410;
    private static final int LOYALTY_COUPONS = 1500;
    private static final int LOYALTY_COUPON_ID = 1510;
    private static final int LOYALTY_COUPON_CATEGORIES = 1530;
    private static final int LOYALTY_COUPON_CATEGORY_ID = 1535;
    private static final int REDEMPTION_CODES = 1600;
    private static final int SHOPS_BY_CARD = 610;
    private static final int SHOPS_KEYWORDS = 700;
    private static final int SHOP_SEARCH_SUGGEST = 710;
    private static final int SHOP_REFRESH_SHORTCUT = 720;
    private static final int SHOPS_SEARCHING = 730;
    private static final int CARDS_IMAGE_BY_ID_TYPE_FRONT = 1000;
    private static final int BLACK_LIST = 1800;
    private static final int LOCATION_REGIONS = 1900;
    private static final int INDOOR_BEACON = 2000;
    private static final int INDOOR_LAYER = 2010;
    private static final int INDOOR_MAP = 2020;
    private static final int INDOOR_MAP_CATEGORY = 2030;
    private static final int INDOOR_SHOP = 2040;
    private static final int OFFER = 2100;

    /**
     * A URI that matches no path yields UriMatcher.NO_MATCH, which ends in the default branches
     * below. In patterns, "#" matches only a numeric segment and "*" matches any single segment.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.talnevex.yocard.data";

        matcher.addURI(authority, "statistic", STATISTIC);
        matcher.addURI(authority, "statistic/cards", STATISTIC_CARDS);
        matcher.addURI(authority, "messages", MESSAGES);

        matcher.addURI(authority, "events", EVENTS);
        matcher.addURI(authority, "events" + "/*", EVENT_BY_ACTION);

        matcher.addURI(authority, "cards", CARDS);
        // The coupons path shares the CARDS code, so it reads or writes the whole cards_table
        // filtered only by the caller's selection, and notifyChange reports the coupons URI
        // itself.
        matcher.addURI(authority, "cards/coupons", CARDS);
        // The two numeric segments are the old and new card_order positions; update reads them as
        // path segments 2 and 3, after "cards" and "reorder".
        matcher.addURI(authority, "cards/reorder/#/#", CARDS_REORDER);
        matcher.addURI(authority, "cards/show", CARDS_TO_SHOW);
        matcher.addURI(authority, "cards/expired", CARDS_EXPIRED);
        matcher.addURI(authority, "cards/noshops", CARDS_WITHOUT_SHOPS);
        matcher.addURI(authority, "cards/tomarkets", CARDS_TO_MARKETS);
        matcher.addURI(authority, "cards/layouts", CARDS_LAYOUTS);
        matcher.addURI(authority, "cards/feedback", CARDS_FEEDBACK);
        matcher.addURI(authority, "cards/widget", CARDS_WIDGETS);
        // Segments 2, 3 and 4 carry the card row _id, the ImageUtilities.DrawableType name and
        // "true" or "false" for front or back. The query method reads them by those indexes.
        matcher.addURI(authority, "cards/image/*/*/*", CARDS_IMAGE_BY_ID_TYPE_FRONT);
        // The wildcard is registered after the literal cards paths, so a segment such as "show" or
        // "expired" reaches its own code rather than CARDS_ID.
        matcher.addURI(authority, "cards" + "/*", CARDS_ID);

        matcher.addURI(authority, "clients", CLIENTS);
        matcher.addURI(authority, "clients/server", CLIENTS_FOR_SERVER);
        matcher.addURI(authority, "clients" + "/*", CLIENTS_ID);

        matcher.addURI(authority, "shops", SHOPS);
        matcher.addURI(authority, "shops/card/*", SHOPS_BY_CARD);
        matcher.addURI(authority, "shops/categories", SHOPS_CATEGORIES);
        matcher.addURI(authority, "shops/keywords", SHOPS_KEYWORDS);
        matcher.addURI(authority, "shops/searching", SHOPS_SEARCHING);
        matcher.addURI(authority, "shops" + "/#", SHOP_BY_ID);

        // The search framework can request suggestions with or without a trailing segment, so both
        // forms share one code; query takes the search text from selectionArgs, not from the path.
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SHOP_SEARCH_SUGGEST);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SHOP_SEARCH_SUGGEST);

        matcher.addURI(authority, "identifiers", IDENTIFIERS);

        matcher.addURI(authority, "qrhistory", QRHISTORY);
        matcher.addURI(authority, "qrhistory/cards", QRHISTORY_WITH_CARDS);

        matcher.addURI(authority, "points", POINTS);

        matcher.addURI(authority, "notifications", NOTIFICATIONS);

        matcher.addURI(authority, "clenup", SYSTEM_CLENUP);

        matcher.addURI(authority, "loyalties", LOYALTIES);
        matcher.addURI(authority, "loyalties" + "/*", LOYALTIES_ID);

        matcher.addURI(authority, "loyalty_program_coupons_table", LOYALTY_COUPONS);
        matcher.addURI(authority, "loyalty_program_coupons_table" + "/*", LOYALTY_COUPON_ID);

        matcher.addURI(authority, "loyalty_coupon_categories_table", LOYALTY_COUPON_CATEGORIES);
        matcher.addURI(authority, "loyalty_coupon_categories_table" + "/*", LOYALTY_COUPON_CATEGORY_ID);

        matcher.addURI(authority, "redeem_code_table", REDEMPTION_CODES);

        matcher.addURI(authority, "templates_table", CARD_TEMPLATES);
        matcher.addURI(authority, "templates_table" + "/*", CARD_TEMPLATES_ID);

        matcher.addURI(authority, "black_list_table", BLACK_LIST);

        matcher.addURI(authority, "location_regions", LOCATION_REGIONS);

        matcher.addURI(authority, "indoor_beacon_table", INDOOR_BEACON);
        matcher.addURI(authority, "indoor_layer_table", INDOOR_LAYER);
        matcher.addURI(authority, "indoor_map_table", INDOOR_MAP);
        matcher.addURI(authority, "indoor_map_category_table", INDOOR_MAP_CATEGORY);
        matcher.addURI(authority, "indoor_shop_table", INDOOR_SHOP);

        matcher.addURI(authority, "offer_table", OFFER);

        // Shortcut refresh requests carry the shortcut id as the last segment, and refreshShortcut
        // reads it as the branch row id.
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHOP_REFRESH_SHORTCUT);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHOP_REFRESH_SHORTCUT);

        return matcher;
    }

    // Instance of DatabaseHelper that saves data to the DB
    private DatabaseHelper mOpenHelper;

    /**
     * Returning true reports a successful start; every later call relies on mOpenHelper being set
     * here.
     */
    @Override
    public boolean onCreate() {
        Utils.logError("Inicialization", "onCreate: " + toString());
        final Context context = getContext();
        mOpenHelper = new DatabaseHelper(context);
        return true;
    }

    /**
     * A case either returns its own cursor at once, or configures the builder and falls through to
     * the shared tail. Cursors returned early ignore the caller's projection, selection, sort
     * order and "limit" parameter, and get no notification URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getDB();
        final SelectionBuilder builder = new SelectionBuilder();
        final int uriMatch = sUriMatcher.match(uri);
        Cursor cursor;

        switch (uriMatch) {

            case STATISTIC_CARDS: {
                // Lists cards that have at least one statistics row of the CARD type, joined by
                // the card's local _id. The card must carry a server card_id that is not null,
                // zero or an empty string. DISTINCT collapses cards that have several statistics
                // rows into one row.
                cursor = db.rawQuery("SELECT DISTINCT cards." + CardsTable._id + ", cards." + CardsTable.card_id
                        + "  FROM statistics_table as stat, cards_table as cards WHERE stat."
                        + StatisticTable.object_type + "=" + BaseStat.Types.CARD.code() + " AND (cards."
                        + CardsTable.card_id + " IS NOT NULL AND cards." + CardsTable.card_id + "<>0 AND cards."
                        + CardsTable.card_id + "<>'') AND stat." + StatisticTable.object_id + "=cards." + CardsTable._id,
                        null);
                return cursor;
            }
            case EVENT_BY_ACTION: {
                // For a path such as events/abc, segment 1 is "abc", and it is bound as the
                // SyncOperationTable.action value.
                String action = uri.getPathSegments().get(1);
                builder.table("sync_events_table")
                        .where(SyncOperationTable.action + "=?", action);
                break;
            }
            case CARDS: {
                builder.table("cards_table");
                break;
            }
            case CARDS_TO_SHOW: {
                // The visibility rule comes from CardsDbHelper; the caller's selection is added to
                // the same builder in the shared tail.
                builder.table("cards_table")
                        .where(CardsDbHelper.getCardsToShowCondition());
                break;
            }
            case CARDS_EXPIRED: {
                // Returns not-deleted cards that fail the not-expired condition. A card is skipped
                // when its card_id already appears in messages_table under a SYSTEM-type message,
                // so a card that already has such a message is not listed again.
                cursor = db.rawQuery("SELECT _id, card_id FROM cards_table WHERE "
                        + CardsDbHelper.getNotDeletedCardsCondition() + " AND NOT "
                        + CardsDbHelper.getNotExpiresCardsCondition() + " AND " + CardsTable.card_id
                        + " NOT IN (SELECT " + MessagesTable.cardId + " FROM messages_table WHERE " + MessagesTable.type
                        + " = ?)", new String[]{Integer.toString(BaseMessage.Type.SYSTEM.code())});
                return cursor;
            }
            case CARDS_WITHOUT_SHOPS: {
                // Finds USER-type cards that have a merchant_id other than null or zero but no row
                // linking them to a branch in cards_to_branches_table.
                cursor = db.rawQuery("SELECT DISTINCT _id, merchant_id FROM cards_table WHERE _id NOT IN (SELECT card_id FROM cards_to_branches_table) AND merchant_id IS NOT NULL AND merchant_id<>0 AND card_type="
                        + BaseCard.Type.USER.code(), null);
                return cursor;
            }
            case CARDS_ID: {
                builder.table("cards_table")
                        .where("_id=?", uri.getLastPathSegment());
                break;
            }

            case CLIENTS_FOR_SERVER: {
                // Keeps only clients that already have a server_id that is neither null nor zero.
                builder.table("clients_table")
                        .where(ClientsTable.server_id + " IS NOT NULL AND " + ClientsTable.server_id + " <> 0");
                break;
            }
            case SHOPS_BY_CARD: {
                // The card's type decides how its branches are found. When no card row exists,
                // templateType stays DiscountCard and serverCardId stays "-1", which leads to the
                // link-table join with the given cardId.
                String cardId = uri.getLastPathSegment();
                String serverCardId = "-1";
                BaseCard.CardTemplateType templateType = BaseCard.CardTemplateType.DiscountCard;
                Cursor acursor = db.query("cards_table", new String[]{CardsTable.card_type.name(), CardsTable.merchant_id.name()}, "_id=?", new String[]{cardId}, null, null, null);
                if (acursor != null) {
                    if (acursor.moveToNext()) {
                        // card_type is decoded as a CardTemplateType, and merchant_id is read as
                        // text and used below as the branch owner id.
                        templateType = BaseCard.CardTemplateType.byCode(acursor.getInt(0));
                        serverCardId = acursor.getString(1);
                    }
                    acursor.close();
                }

                // For coupon and loyalty types, branches are matched directly on client_id equal
                // to the card's merchant_id. A discount card is matched through its rows in
                // cards_to_branches_table. Both cases also apply BranchesDbHelper.BRANCHES_WHERE.
                switch (templateType) {
                    case RegularCoupon:
                    case LoyaltyCard: {
                        builder.table("card_properties_table")
                                .where(BranchesTable.client_id + "=? AND " + BranchesDbHelper.BRANCHES_WHERE, serverCardId);
                        break;
                    }
                    case DiscountCard: {
                        builder.table("card_properties_table, cards_to_branches_table")
                                .where("card_properties_table._id=cards_to_branches_table.branch_id AND cards_to_branches_table.card_id = ? AND " + BranchesDbHelper.BRANCHES_WHERE, cardId);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case SHOP_SEARCH_SUGGEST: {
                // The search text is selectionArgs[0]. The card filter is read from default
                // SharedPreferences, with -1 when the preference is unset, which getSuggestions
                // treats as no card restriction.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                int card_id = prefs.getInt(getContext().getString(R.string.preference_key_searchable_card_id), -1);
                cursor = getSuggestions(db, selectionArgs[0], card_id);
                return cursor;
            }
            // Works like the suggestion case, but runs search, whose columns leave out the
            // suggestion intent-data id.
            case SHOPS_SEARCHING: {
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                int card_id = prefs.getInt(getContext().getString(R.string.preference_key_searchable_card_id), -1);
                cursor = search(db, selectionArgs[0], card_id);
                return cursor;
            }
            case CARDS_IMAGE_BY_ID_TYPE_FRONT: {
                // valueOf throws IllegalArgumentException for an unknown type name. parseBoolean
                // returns true only for "true" in any case, so any other value selects the back
                // image; cards/image/12/<type>/true reads front_image of row 12.
                String cardId = uri.getPathSegments().get(2);
                ImageUtilities.DrawableType type = ImageUtilities.DrawableType.valueOf(uri.getPathSegments().get(3));
                boolean isFront = Boolean.parseBoolean(uri.getPathSegments().get(4));

                String filename = null;
                cursor = db.query("cards_table", new String[]{CardsTable.front_image.name(), CardsTable.BackImage.name(), CardsTable.MediaStorage.name()},
                        "_id=?", new String[]{cardId}, null, null, null);
                if (cursor != null) {
                    // Column 0 is front_image and column 1 is BackImage, matching the order of the
                    // projection above.
                    if (cursor.moveToFirst()) {
                        if (isFront) {
                            filename = cursor.getString(0);
                        } else {
                            filename = cursor.getString(1);
                        }

                        if (cursor.getInt(2) == 1) {
                        }
                    }
                    cursor.close();
                }
                // When a filename is found, the cached image file for the given type is produced.
                // The Bitmap is recycled at once, since only the cache path from getCacheImagePath
                // is handed back. Null is returned when the card row is missing or its chosen
                // image column is empty.
                if (!TextUtils.isEmpty(filename)) {
                    Bitmap anImage = ImageUtilities.createCacheCardImage(getContext(), filename, type);
                    if (anImage != null) {
                        anImage.recycle();
                    }
                    String path = ImageUtilities.getCacheImagePath(getContext(), type, filename);

                    // One row is returned, holding the card id from the URI, the stored filename
                    // and the cache path.
                    MatrixCursor ret = new MatrixCursor(new String[]{"_id", "filename", "path"}, 1);
                    cursor = ret;
                    ret.newRow()
                            .add(cardId)
                            .add(filename)
                            .add(path);
                    return cursor;
                } else {
                    return null;
                }
            }
            case QRHISTORY_WITH_CARDS:
                // The LEFT JOIN keeps QR codes that match no card, with card_name and card_id set
                // to null. Here card_id is the card's local _id, not its server card_id. Rows with
                // DELETED status are excluded, and the newest are listed first.
                cursor = db.rawQuery("SELECT  qrcode_history_table._id, qrcode_history_table.qrcode, qrcode_history_table.status, qrcode_history_table.created,  cards_table.name as card_name, cards_table._id as card_id FROM qrcode_history_table LEFT JOIN cards_table  ON qrcode_history_table.server_card_id = cards_table.card_id  AND cards_table.card_id NOT NULL  AND cards_table.card_id<>0  WHERE qrcode_history_table.status <> ?  ORDER BY qrcode_history_table.created DESC",
                        new String[]{Integer.toString(BaseQrCode.Status.DELETED.code())});
                return cursor;
            case SHOP_REFRESH_SHORTCUT: {
                cursor = refreshShortcut(db, uri);
                return cursor;
            }
            default:
                // Codes not handled above go to buildSimpleSelection, which throws
                // UnsupportedOperationException for codes it does not list, NO_MATCH included.
                buildSimpleSelection(builder, uri);
                break;
        }

        // An optional "limit" query parameter caps the row count, so a URI ending in ?limit=10
        // passes "10" to the builder.
        String limit = uri.getQueryParameter("limit");
        if (!TextUtils.isEmpty(limit)) builder.limit(limit);

        // The caller's selection is added on top of any filter set above, so cards/7 with
        // selection "name=?" requires both conditions.
        cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);

        // Only these codes register the notification URI, so only their cursors are told about
        // later notifyChange calls on matching URIs.
        switch (uriMatch) {

            case CARDS:
            case CARDS_ID:
            case CLIENTS:
            case CLIENTS_ID:
            case MESSAGES:
            case NOTIFICATIONS:
            case LOYALTIES_ID:
            case LOYALTIES:
            case LOYALTY_COUPONS:
            case LOYALTY_COUPON_ID:
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                break;
        }

        return cursor;
    }

    /**
     * Only the branch and search URIs have a MIME type; every other code, including valid table
     * paths, makes getType throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String ret;
        switch (sUriMatcher.match(uri)) {
            case SHOP_BY_ID:
                ret = "vnd.android.cursor.item/vnd.yocard.branches";
                break;
            case SHOP_SEARCH_SUGGEST:
                ret = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case SHOPS_SEARCHING:
                ret = "vnd.android.cursor.dir/vnd.yocard.branches";
                break;
            case SHOP_REFRESH_SHORTCUT:
                ret = "vnd.android.cursor.item/vnd.android.search.suggest";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return ret;
    }

    /**
     * The table comes from buildSimpleSelection, so codes it lacks, such as CARDS_ID, throw
     * UnsupportedOperationException. The new id is appended to the incoming URI, so inserting at
     * .../cards with id 42 returns .../cards/42.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getDB();
        final SelectionBuilder builder = new SelectionBuilder();
        final Uri ret;

        buildSimpleSelection(builder, uri);

        int id = builder.insert(db, values);

        notifyChange(uri);

        ret = ContentUris.withAppendedId(uri, id);

        return ret;
    }


    /**
     * The clenup URI wipes many tables at once and ignores the selection; other URIs delete
     * through the builder with the caller's selection and then notify.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getDB();
        int result = 0;
        if (sUriMatcher.match(uri) == SYSTEM_CLENUP) {
            result = clenupDb(db);
        } else {
            final SelectionBuilder builder = new SelectionBuilder();

            buildSimpleSelection(builder, uri);

            result = builder.where(selection, selectionArgs).delete(db);

            notifyChange(uri);
        }
        return result;
    }

    /**
     * Clears the card, branch, client, message, statistic and sync tables with one DELETE each,
     * with no selection.
     */
    private int clenupDb(SQLiteDatabase db) {
        db.execSQL("DELETE FROM cards_table");
        db.execSQL("DELETE FROM cards_to_branches_table");
        db.execSQL("DELETE FROM feedback_table");
        db.execSQL("DELETE FROM images_table");
        db.execSQL("DELETE FROM layouts_table");
        db.execSQL("DELETE FROM points_table");
        db.execSQL("DELETE FROM qrcode_history_table");

        // Card observers are notified after the card-related tables are cleared, and message
        // observers after messages_table. The tables cleared later trigger no notification.
        getContext().getContentResolver().notifyChange(ProviderContract.Cards.CONTENT_URI, null);

        db.execSQL("DELETE FROM messages_table");
        getContext().getContentResolver().notifyChange(ProviderContract.Messages.CONTENT_URI, null);

        db.execSQL("DELETE FROM card_properties_table");
        db.execSQL("DELETE FROM branch_categories_table");
        db.execSQL("DELETE FROM branch_keywods_virtual_table");
        db.execSQL("DELETE FROM clients_table");
        db.execSQL("DELETE FROM identifiers_table");
        db.execSQL("DELETE FROM notification_table");
        db.execSQL("DELETE FROM statistics_table");
        db.execSQL("DELETE FROM sync_events_table");
        return 0;
    }


    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getDB();
        final SelectionBuilder builder = new SelectionBuilder();
        final int ret;

        switch (sUriMatcher.match(uri)) {
            case CARDS_REORDER:
                int fromPosition = Integer.parseInt(uri.getPathSegments().get(2));
                int toPosition = Integer.parseInt(uri.getPathSegments().get(3));
                String query;
                // Moving a card up, say from 5 to 2, sets row 5 to 2 and shifts rows 2, 3 and 4 to
                // 3, 4 and 5. The WHERE range covers exactly the rows the CASE arms match, so no
                // row falls through the CASE, which has no ELSE, and becomes NULL.
                if (toPosition < fromPosition) {
                    query = "UPDATE cards_table SET card_order = CASE" +
                            " WHEN  card_order=" + fromPosition + " THEN " + toPosition +
                            " WHEN card_order >= " + toPosition + " AND card_order < " + fromPosition + " THEN card_order + 1" +
                            " END " +
                            " WHERE card_order >= " + toPosition + " AND card_order <= " + fromPosition + ";";

                } else {
                    // Moving down, say from 2 to 5, sets row 2 to 5 and shifts rows 3, 4 and 5 to
                    // 2, 3 and 4. When both positions are equal, only that row matches and keeps
                    // its value.
                    query = "UPDATE cards_table SET card_order = CASE" +
                            " WHEN  card_order=" + fromPosition + " THEN " + toPosition +
                            " WHEN card_order <= " + toPosition + " AND card_order > " + fromPosition + " THEN card_order - 1" +
                            " END " +
                            " WHERE card_order <= " + toPosition + " AND card_order >= " + fromPosition + ";";
                }
                // The statement runs through execSQL, so the caller's values and selection are not
                // used, and the cards collection URI is notified directly.
                db.execSQL(query);
                getContext().getContentResolver().notifyChange(ProviderContract.Cards.CONTENT_URI, null);

                // The count is worked out rather than read from the database. For 5 to 2 it is |2
                // - 5| + 1 = 4, which assumes one card per order value in the range.
                return Math.abs(toPosition - fromPosition) + 1;

            // Handled here because buildSimpleSelection has no CARDS_ID case.
            case CARDS_ID: //we should always update single value
                builder.table("cards_table")
                        .where("_id=?", uri.getLastPathSegment());
                break;


            default:
                buildSimpleSelection(builder, uri);
        }
        // The caller's selection narrows the chosen table or row further, and the count of changed
        // rows is returned after observers are notified.
        ret = builder.where(selection, selectionArgs).update(db, values);
        notifyChange(uri);

        return ret;
    }

    /**
     * Chooses which URIs to notify after a write, based on the matched code of the written URI.
     */
    public void notifyChange(final Uri uri) {
        final ContentResolver resolver = getContext().getContentResolver();

        switch (sUriMatcher.match(uri)) {
            // Writes to the card-to-branch link table notify no observers.
            case CARDS_TO_MARKETS:
                break;
            case CARDS_ID:
                // A change to one card row is reported to that row and to the card, coupon,
                // loyalty and loyalty-coupon collections, since those lists may show the same
                // card.
                resolver.notifyChange(uri, null);
                resolver.notifyChange(ProviderContract.Coupons.COUPON_CONTENT_URI, null);
                resolver.notifyChange(ProviderContract.Cards.CONTENT_URI, null);
                resolver.notifyChange(ProviderContract.Loyalties.CONTENT_URI, null);
                resolver.notifyChange(ProviderContract.LoyaltyCoupons.CONTENT_URI, null);
                break;
            case LOYALTIES_ID:
                // A single loyalty row change is reported only to the loyalty collection URI, not
                // to the row URI itself.
                resolver.notifyChange(ProviderContract.Loyalties.CONTENT_URI, null);
                break;
            default:
                resolver.notifyChange(uri, null);
                break;
        }
    }

    /**
     * Maps a code to its table, and for the *_ID codes adds an _id filter taken from the last path
     * segment. query, insert, update and delete share this mapping. Codes not listed here, such as
     * CARDS_ID or CARDS_TO_SHOW, are rejected with UnsupportedOperationException.
     */
    private void buildSimpleSelection(SelectionBuilder builder, Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case STATISTIC: {
                builder.table("statistics_table");
                break;
            }
            case MESSAGES: {
                builder.table("messages_table");
                break;
            }
            case EVENTS: {
                builder.table("sync_events_table");
                break;
            }
            case CARDS: {
                builder.table("cards_table");
                break;
            }
            case CARDS_TO_MARKETS: {
                builder.table("cards_to_branches_table");
                break;
            }
            case CARDS_LAYOUTS: {
                builder.table("layouts_table");
                break;
            }
            case CARDS_FEEDBACK: {
                builder.table("feedback_table");
                break;
            }
            case CARDS_WIDGETS: {
                builder.table("card_widgets_table");
                break;
            }
            case QRHISTORY: {
                builder.table("qrcode_history_table");
                break;
            }
            case CLIENTS: {
                builder.table("clients_table");
                break;
            }
            case CLIENTS_ID: {
                builder.table("clients_table").where("_id=?", uri.getLastPathSegment());
                break;
            }
            case SHOPS: {
                builder.table("card_properties_table");
                break;
            }
            case SHOP_BY_ID: {
                builder.table("card_properties_table").where("_id=?", uri.getLastPathSegment());
                break;
            }
            case SHOPS_CATEGORIES: {
                builder.table("branch_categories_table");
                break;
            }
            case SHOPS_KEYWORDS: {
                // Registers rowid for _ID, because the keyword table is an SQLite virtual table
                // whose key is the implicit rowid.
                builder.table("branch_keywods_virtual_table").map(BaseColumns._ID, "rowid");
                break;
            }
            case IDENTIFIERS: {
                builder.table("identifiers_table");
                break;
            }
            case POINTS: {
                builder.table("points_table");
                break;
            }
            case NOTIFICATIONS: {
                builder.table("notification_table");
                break;
            }
            case LOYALTIES: {
                builder.table("loyalty_program_table");
                break;
            }
            case LOYALTIES_ID: {
                builder.table("loyalty_program_table").where("_id=?", uri.getLastPathSegment());
                break;
            }

            case LOYALTY_COUPONS: {
                builder.table("loyalty_program_coupons_table");
                break;
            }
            case LOYALTY_COUPON_ID: {
                builder.table("loyalty_program_coupons_table").where("_id=?", uri.getLastPathSegment());
                break;
            }
            case LOYALTY_COUPON_CATEGORIES: {
                builder.table("loyalty_coupon_categories_table");
                break;
            }
            case LOYALTY_COUPON_CATEGORY_ID: {
                builder.table("loyalty_coupon_categories_table").where("_id=?", uri.getLastPathSegment());
                break;
            }
            case REDEMPTION_CODES: {
                builder.table("redeem_code_table");
                break;
            }
            case CARD_TEMPLATES: {
                builder.table("templates_table");
                break;
            }
            case CARD_TEMPLATES_ID: {
                builder.table("templates_table").where("_id=?", uri.getLastPathSegment());
                break;
            }
            case BLACK_LIST: {
                builder.table("black_list_table");
                break;
            }
            case LOCATION_REGIONS: {
                builder.table("location_regions_table");
                break;
            }
            case INDOOR_BEACON: {
                builder.table("indoor_beacon_table");
                break;
            }
            case INDOOR_LAYER: {
                builder.table("indoor_layer_table");
                break;
            }
            case INDOOR_MAP: {
                builder.table("indoor_map_table");
                break;
            }
            case INDOOR_MAP_CATEGORY: {
                builder.table("indoor_map_category_table");
                break;
            }
            case INDOOR_SHOP: {
                builder.table("indoor_shop_table");
                break;
            }
            case OFFER: {
                builder.table("offer_table");
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Perform a full text search for search suggestions.
     *
     * @param db     The database to query.
     * @param query  The search term to look for.
     * @param cardId The card the search is limited to, or -1 for none.
     * @return Cursor over all branches that match.
     * @see android.app.SearchManager
     */
    private Cursor getSuggestions(SQLiteDatabase db, String query, int cardId) {
        // The text is lower-cased with the default locale before matching. The columns are those
        // the search framework reads for a suggestion: id, two text lines and the intent data id.
        query = query.toLowerCase();
        String[] columns = new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};

        return BranchesDbHelper.getBrabchMatches(db, query, columns, cardId);
    }


    /**
     * Runs the same branch match as getSuggestions, with the text lower-cased and the same card
     * filter, but asks for only the id and two text columns.
     */
    private Cursor search(SQLiteDatabase db, String query, int cardId) {
        query = query.toLowerCase();
        String[] columns = new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2
                };

        return BranchesDbHelper.getBrabchMatches(db, query, columns, cardId);
    }

    /**
     * Return a cursor list of the branch that matches the id in the uri.
     *
     * @param db  The database to query.
     */
    private Cursor getBranch(SQLiteDatabase db, Uri uri) {
        // The branch row id comes from the URI's last segment, and only the name and location
        // columns of the keyword table are requested.
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[]{
                BranchKeywordsFTSTable.name.name(),
                BranchKeywordsFTSTable.location.name()};

        return BranchesDbHelper.getBranch(db, rowId, columns);
    }

    /**
     * Return a cursor list of the branch that matches the id in the uri.
     *
     * @param db  The database to query.
     */
    private Cursor refreshShortcut(SQLiteDatabase db, Uri uri) {
        String rowId = uri.getLastPathSegment();
        // The shortcut id and intent data id columns are included because the search framework
        // needs them to rebuild a stored shortcut.
        String[] columns = new String[]{
                BaseColumns._ID,
                BranchKeywordsFTSTable.name.name(),
                BranchKeywordsFTSTable.location.name(),
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };

        return BranchesDbHelper.getBranch(db, rowId, columns);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getDB();
        // If any operation throws, setTransactionSuccessful is never reached and endTransaction
        // rolls back the work done since the transaction last started.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation calls back into this provider's insert, update or delete. The
                // results array lets later operations use ids produced by earlier ones through
                // back-references.
                results[i] = operations.get(i).apply(this, results, i);
                // When another thread is waiting, yieldIfContendedSafely commits the work so far
                // and opens a new transaction. A later failure then rolls back only the operations
                // after that yield.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }


}
