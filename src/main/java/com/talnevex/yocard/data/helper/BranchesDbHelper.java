/*
 * Reads and writes branch (shop) rows through the content provider, and runs full-text search over
 * branch keywords directly on a database. A branch lives in card_properties_table under a local
 * _id and a server shop_id. Its categories sit in a link table, its card links in
 * cards_to_branches_table, and its searchable text in an FTS table whose rowid equals the branch
 * _id. updateShop is the main write path: it upserts the branch by shop_id, stores the resulting
 * _id on the Shop, then rewrites the categories and then the keyword row. getBrabchMatches and
 * getBranch feed a private query that joins the FTS table back to the branch table and applies
 * BRANCHES_WHERE.
 */
package com.talnevex.yocard.data.helper;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchCategoriesTable;
import com.talnevex.yocard.data.table.BranchKeywordsFTSTable;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardToMarketLinks;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.FTSTable;
import com.talnevex.yocard.entries.BaseShop;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.Shop;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BranchesDbHelper {
    private static final String TAG = "BranchesDbHelper";
    /**
     * Built once at class load and handed to every search query as its projection map, so callers
     * ask for suggestion column names and get the aliased FTS columns.
     */
    private static final HashMap<String, String> mColumnMap = buildColumnMap();

    /**
     * Status, name and is_active are qualified because the search join also reads the keyword
     * table, which carries columns of the same names. Hides locked, deleted, unnamed and inactive
     * branches.
     */
    public static final String BRANCHES_WHERE = " card_properties_table." + "status"
            + " NOT IN "
            + " (" + BaseShop.Status.Locked.code()
            + ", " + BaseShop.Status.Deleted.code()
            + ")" +
            " AND " + "card_properties_table." + "name" + " IS NOT NULL" +
            " AND " + "card_properties_table." + BranchesTable.is_active + "=1 ";


    /**
     * Same filter as BRANCHES_WHERE but with unqualified names. It fits a query over one table
     * only; in the keyword join these names would be ambiguous.
     */
    public static final String BRANCHES_SEARCH_WHERE = " " + "status"
            + " NOT IN "
            + " (" + BaseShop.Status.Locked.code()
            + ", " + BaseShop.Status.Deleted.code()
            + ")" +
            " AND " + "name" + " IS NOT NULL" +
            " AND " + BranchesTable.is_active + "=1 ";

    /**
     * Builds the projection map for search suggestions over the branch keywords FTS table.
     *
     * @return projection map from suggestion columns to table columns
     */
    private static HashMap<String, String> buildColumnMap() {
        final HashMap<String, String> map = new HashMap<String, String>();
        //searchable columns
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "branch_keywods_virtual_table" + "." + BranchKeywordsFTSTable.name + " AS " +
                        SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
                "branch_keywods_virtual_table" + "." + BranchKeywordsFTSTable.location + " AS " +
                        SearchManager.SUGGEST_COLUMN_TEXT_2);
        // the plain columns that a single branch and a shortcut refresh ask for
        map.put(BranchKeywordsFTSTable.name.name(), "branch_keywods_virtual_table" + "." + BranchKeywordsFTSTable.name + " AS " + BranchKeywordsFTSTable.name);
        map.put(BranchKeywordsFTSTable.location.name(), "branch_keywods_virtual_table" + "." + BranchKeywordsFTSTable.location + " AS " + BranchKeywordsFTSTable.location);

        //special search columns
        map.put(BaseColumns._ID, "branch_keywods_virtual_table" + "." +
                "rowid" + " AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "branch_keywods_virtual_table" + "." +
                "rowid" + " AS "
                + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "branch_keywods_virtual_table" + "." + "rowid" +
                " AS "
                + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);

        return map;
    }

    /**
     * True when the provider returns at least one branch for the card; a null cursor gives false.
     */
    public static boolean cardHaveShops(ContentResolver resolver, int cardId) {

        boolean result = false;
        Cursor cur = resolver.query(ProviderContract.Shops.buildWithCardUri(cardId), null, null, null, null);
        if (null != cur) {
            result = cur.moveToFirst();
            cur.close();
        }

        return result;
    }


    /**
     * Builds one Shop per returned row, in provider order; a null cursor or no rows gives an empty
     * list.
     */
    public static List<Shop> getBranchesByCard(ContentResolver resolver, int cardId) {

        List<Shop> shops = new ArrayList<>();
        Cursor cur = resolver.query(ProviderContract.Shops.buildWithCardUri(cardId), null, null, null, null);
        if (null != cur) {
            while (cur.moveToNext()) {
                shops.add(new Shop(cur));
            }
            cur.close();
        }

        return shops;
    }

    /**
     * Returns shop_id for branches that still need server data: status Pending, status 0, or no
     * name. For example, a row made by insertBaseShop, with only shop_id and Pending, matches both
     * the Pending and the null-name tests. The caller owns the cursor and must close it; it may be
     * null.
     */
    public static Cursor getShopsForUpdate(ContentResolver resolver) {

        return resolver.query(ProviderContract.Shops.CONTENT_URI,
                new String[]{BranchesTable.shop_id.name()},
                BranchesTable.status + "=? OR " + BranchesTable.status + "=0 "
                        + " OR " + BranchesTable.name + " IS NULL"
                , new String[]{Integer.toString(BaseShop.Status.Pending.code())}, null);
    }


    /**
     * Replaces the whole category set: every link for shop.getId() is deleted, then one row per
     * list entry is inserted. The id must already be the local _id; updateShop sets it before
     * calling. A duplicated category in the list gives a duplicated row.
     */
    public static void updateShopCategories(ContentResolver resolver, Shop shop) {
        //1. remove

        resolver.delete(ProviderContract.Shops.CATEGORIES_URI, BranchCategoriesTable.branch_id + "=?",
                new String[]{Integer.toString(shop.getId())});
        ContentValues initialValues = new ContentValues();
        List<Integer> categories = shop.getCategories();
        for (int i = 0; i < categories.size(); i++) {
            // The values object is reused, so clearing keeps each insert to exactly the two link
            // columns.
            initialValues.clear();
            initialValues.put(BranchCategoriesTable.branch_id.name(), shop.getId());
            initialValues.put(BranchCategoriesTable.category_id.name(), categories.get(i));
            resolver.insert(ProviderContract.Shops.CATEGORIES_URI, initialValues);
        }
    }

    /**
     * Looks up by local _id like getShop, but also applies BRANCHES_WHERE, so locked, deleted,
     * unnamed or inactive branches give null. The filter names card_properties_table, so the
     * provider query behind Shops.CONTENT_URI must use that table name.
     */
    public static Shop getBranchEntry(ContentResolver resolver, int id) {

        Shop result = null;

        Cursor cursor = resolver.query(ProviderContract.Shops.CONTENT_URI, null,
                BRANCHES_WHERE + " AND " + BaseColumns._ID + "=?", new String[]{Integer.toString(id)}, null);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = new Shop(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Upserts keyed by the server branch id (shop_id), not the local _id. setId must run before
     * the category and keyword steps, because both write the local _id as their key. A null shop
     * is logged and nothing is written.
     */
    public static void updateShop(ContentResolver resolver, Shop shop) {

        if (null == shop) {
            Utils.logError(TAG, "updateShop: shop==null");
            return;
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(BranchesTable.country.name(), shop.country);
        initialValues.put(BranchesTable.email.name(), shop.email);
        initialValues.put(BranchesTable.facebook.name(), shop.facebookUrl);
        initialValues.put(BranchesTable.latitude.name(), shop.latitude);
        initialValues.put(BranchesTable.longtitude.name(), shop.longitude);
        initialValues.put(BranchesTable.name.name(), shop.name);
        initialValues.put(BranchesTable.location.name(), shop.location);
        initialValues.put(BranchesTable.notes.name(), shop.notes);
        initialValues.put(BranchesTable.top_discount.name(), shop.topDiscount);
        initialValues.put(BranchesTable.regular_discount.name(), shop.regularDiscount);
        initialValues.put(BranchesTable.status.name(), shop.getStatus());
        initialValues.put(BranchesTable.web_site_url.name(), shop.webSiteURL);
        initialValues.put(BranchesTable.phone.name(), shop.phone);
        initialValues.put(BranchesTable.twitter.name(), shop.twitterUrl);
        initialValues.put(BranchesTable.vkontakte.name(), shop.vkontakteUrl);
        initialValues.put(BranchesTable.image.name(), shop.getImageHash());
        initialValues.put(BranchesTable.shop_id.name(), shop.getBranchId());
        initialValues.put(BranchesTable.client_id.name(), shop.getClientId());
        initialValues.put(BranchesTable.is_active.name(), shop.isActive());
        initialValues.put(BranchesTable.comment.name(), shop.comments);
        // Any result not above zero is taken to mean no row exists for this shop_id.
        int _id = ProviderHelper.getFirstInt(resolver, ProviderContract.Shops.CONTENT_URI,
                BranchesTable._id, BranchesTable.shop_id + "=?", Integer.toString(shop.getBranchId()));

        if (_id > 0) {
            resolver.update(ProviderContract.Shops.CONTENT_URI, initialValues, "_id=?",
                    new String[]{Integer.toString(_id)});
        } else {
            Uri insertedUri = resolver.insert(ProviderContract.Shops.CONTENT_URI, initialValues);
            // The new local _id is the trailing number of the inserted row's uri, narrowed to int.
            _id = (int) ContentUris.parseId(insertedUri);
        }
        shop.setId(_id);
        updateShopCategories(resolver, shop);
        updateOrInsertBranchKeywords(resolver, shop);
    }

    /**
     * Mirrors a branch's searchable fields into the FTS table, finding its row by local_id. Name
     * and location are lowercased, and null name, location or notes are stored as empty strings.
     * Status and is_active are copied so the join filter can test them on this table as well.
     */
    private static void updateOrInsertBranchKeywords(ContentResolver resolver, Shop shop) {

        int rowid = ProviderHelper.getFirstInt(resolver,
                ProviderContract.Shops.KEYWORDS_URI,
                BranchesTable._id, BranchKeywordsFTSTable.local_id + "=" + shop.getId());

        ContentValues initialValues = new ContentValues();
        initialValues.put(BranchKeywordsFTSTable.local_id.name(), shop.getId());
        initialValues.put(BranchKeywordsFTSTable.email.name(), shop.email);
        initialValues.put(BranchKeywordsFTSTable.facebook.name(), shop.facebookUrl);
        // For example, "Cafe Roma" is stored as "cafe roma".
        initialValues.put(BranchKeywordsFTSTable.name.name(), shop.name == null ? "" : shop.name.toLowerCase());
        initialValues.put(BranchKeywordsFTSTable.location.name(), shop.location == null ? "" : shop.location.toLowerCase());
        initialValues.put(BranchKeywordsFTSTable.notes.name(), shop.notes == null ? "" : shop.notes);
        initialValues.put(BranchKeywordsFTSTable.web_site_url.name(), shop.webSiteURL);
        initialValues.put(BranchKeywordsFTSTable.phone.name(), shop.phone);
        initialValues.put(BranchKeywordsFTSTable.twitter.name(), shop.twitterUrl);
        initialValues.put(BranchKeywordsFTSTable.vkontakte.name(), shop.vkontakteUrl);
        initialValues.put(BranchKeywordsFTSTable.status.name(), shop.getStatus());
        // The boolean is written as 1 or 0 because BRANCHES_WHERE tests is_active=1.
        initialValues.put(BranchKeywordsFTSTable.is_active.name(), shop.isActive() ? 1 : 0);

        if (rowid > 0) {
            resolver.update(ProviderContract.Shops.KEYWORDS_URI, initialValues,
                    FTSTable.rowid + "=" + rowid,
                    null);
        } else {
            // The keyword rowid is the branch _id, so the search join and card filter match it.
            initialValues.put(FTSTable.rowid.name(), shop.getId());
            resolver.insert(ProviderContract.Shops.KEYWORDS_URI, initialValues);
        }
    }


    /**
     * An id of -1 means no branch and returns false without a query.
     */
    private static boolean exist(ContentResolver resolver, int id) {

        if (id == -1) {
            return false;
        }

        boolean result = false;
        Cursor cur = resolver.query(ProviderContract.Shops.CONTENT_URI,
                new String[]{"_id"},
                "_id" + "=?",
                new String[]{Integer.toString(id)},
                null);
        if (null != cur) {
            result = cur.moveToFirst();
            cur.close();
        }

        return result;
    }

    /**
     * Builds an FTS selection from two optional parts. Non-empty query text becomes a prefix
     * MATCH, and cardId above zero limits rowids to branches linked to that card. For example,
     * "caf" with card 7 gives "MATCH ? AND rowid IN (SELECT ...)" with args {"caf*", "7"}. When
     * neither part applies, the selection stays empty and only BRANCHES_WHERE filters.
     */
    public static Cursor getBrabchMatches(SQLiteDatabase db, String query, String[] columns, int cardId) {
        String selection = "";
        String[] selectionArgs = null;

        if (!TextUtils.isEmpty(query)) {
            selection = "branch_keywods_virtual_table" + " MATCH ?";
            selectionArgs = new String[]{query + "*"};
        }

        if (cardId > 0) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " AND " + "branch_keywods_virtual_table" + "." + "rowid" + " IN (SELECT " + CardToMarketLinks.branch_id +
                        " FROM " + "cards_to_branches_table" + " WHERE " + CardToMarketLinks.card_id + " = ?)";
                // The args are rebuilt in placeholder order, match term first and card id second.
                selectionArgs = new String[]{query + "*", Integer.toString(cardId)};
            } else {
                selection += "branch_keywods_virtual_table" + "." + "rowid" + " IN (SELECT " + CardToMarketLinks.branch_id +
                        " FROM " + "cards_to_branches_table" + " WHERE " + CardToMarketLinks.card_id + " = ?)";
                selectionArgs = new String[]{Integer.toString(cardId)};
            }
        }

        return query(db, selection, selectionArgs, columns);
    }


    /**
     * Fetches one keyword row by rowid, which equals the branch _id. BRANCHES_WHERE still applies,
     * so a hidden branch gives null.
     */
    public static Cursor getBranch(SQLiteDatabase db, String rowId, String[] columns) {
        String selection = "branch_keywods_virtual_table" + "." + "rowid" + " = ?";
        String[] selectionArgs = new String[]{rowId};

        return query(db, selection, selectionArgs, columns);
    }


    /**
     * Joins each FTS row to its branch on rowid = _id and runs the caller's selection plus
     * BRANCHES_WHERE. With the projection map set, SQLiteQueryBuilder rejects requested columns
     * the map lacks, and null columns select every mapped column.
     */
    private static Cursor query(SQLiteDatabase db, String selection, String[] selectionArgs, String[] columns) {
        Cursor cursorResult = null;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        // In SQLite, CROSS JOIN fixes the loop order as written, so the FTS table, where MATCH
        // applies, is scanned first.
        builder.setTables("branch_keywods_virtual_table" + " CROSS JOIN " +
                "card_properties_table" + " ON (" + "branch_keywods_virtual_table" + "." + "rowid" + " = " + "card_properties_table" + "." + BaseColumns._ID + ")");
        builder.setProjectionMap(mColumnMap);

        // " AND " is added only when the caller gave a selection; otherwise BRANCHES_WHERE is the
        // whole WHERE clause.
        Cursor cursor = builder.query(db, columns,
                selection + (TextUtils.isEmpty(selection) ? "" : (" AND ")) + BRANCHES_WHERE,
                selectionArgs, null, null, null);

        // an empty result is returned as null
        if (cursor != null) {
            // A returned cursor is already positioned on its first row.
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                cursorResult = cursor;
            }
        }
        return cursorResult;
    }


    /**
     * Maps a server branch id to its local _id, or -1 when no row matches or the cursor is null.
     */
    public static int getBranchDbId(ContentResolver resolver, int branchId) {
        int _id = -1;
        Cursor cur = resolver.query(ProviderContract.Shops.CONTENT_URI, new String[]{BaseColumns._ID},
                BranchesTable.shop_id + "=?", new String[]{Integer.toString(branchId)}, null);
        if (null != cur) {
            if (cur.moveToFirst()) {
                _id = cur.getInt(0);
            }
            cur.close();
        }

        return _id;
    }

    /**
     * Ensures a branch row exists for a server id and returns its local _id. A new row gets only
     * shop_id and Pending status, whatever status is passed, so getShopsForUpdate picks it up. An
     * existing row keeps its _id, and its status is rewritten only when it differs from the
     * argument.
     */
    public static long insertBaseShop(ContentResolver resolver, int branchId, int status) {
        ContentValues initialValues = new ContentValues();
        BaseShop bs = BranchesDbHelper.getBaseShopFromServer(resolver, branchId);
        long _id;
        if (null == bs) {
            initialValues.put(BranchesTable.shop_id.name(), branchId);
            initialValues.put(BranchesTable.status.name(), BaseShop.Status.Pending.code());
            Uri insertUri = resolver.insert(ProviderContract.Shops.CONTENT_URI, initialValues);
            _id = ContentUris.parseId(insertUri);
        } else {
            _id = bs.getId();
            if (bs.getStatus() != status) {
                initialValues.put(BranchesTable.shop_id.name(), branchId);
                initialValues.put(BranchesTable.status.name(), status);
                resolver.update(ProviderContract.Shops.CONTENT_URI, initialValues, BranchesTable._id + "=?",
                        new String[]{Integer.toString(bs.getId())});
            }
        }

        return _id;
    }

    /**
     * Same as the overload, then links the card to the returned local _id, narrowed to int.
     */
    public static long insertBaseShop(ContentResolver resolver, int cardId, int branchId, int status) {
        long _id = insertBaseShop(resolver, branchId, status);
        addCardToBranchLinks(resolver, cardId, (int) _id);
        return _id;
    }

    /**
     * Either id at -1 skips the link. The existing pair is checked first so one card and branch
     * get a single link through this method.
     */
    private static void addCardToBranchLinks(ContentResolver resolver, int cardId, int branchId) {
        if (cardId == -1 || branchId == -1) return;

        boolean exist = false;
        Cursor cur = resolver.query(ProviderContract.Cards.CARDS_TO_MARKETS_URI,
                new String[]{BaseColumns._ID},
                CardToMarketLinks.card_id + "= ? AND " + CardToMarketLinks.branch_id + "=?",
                new String[]{Integer.toString(cardId), Integer.toString(branchId)}, null);
        if (null != cur) {
            exist = cur.moveToFirst();
            cur.close();
        }

        if (!exist) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(CardToMarketLinks.branch_id.name(), branchId);
            initialValues.put(CardToMarketLinks.card_id.name(), cardId);
            resolver.insert(ProviderContract.Cards.CARDS_TO_MARKETS_URI, initialValues);
        }
    }


    /**
     * Looks the branch up by server shop_id and returns the first match as a BaseShop, or null.
     */
    public static BaseShop getBaseShopFromServer(ContentResolver resolver, int branchId) {
        BaseShop result = null;

        Cursor cursor = resolver.query(ProviderContract.Shops.CONTENT_URI, null,
                BranchesTable.shop_id + "=?", new String[]{Integer.toString(branchId)}, null);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = new BaseShop(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Takes the local branch _id, the same key updateShopCategories writes as branch_id, and uses
     * the application's own resolver.
     */
    public static List<Integer> getBranchCategoriesArray(int id) {
        ContentResolver resolver = App.get().getContentResolver();
        List<Integer> result = new ArrayList<>();

        Cursor cursor = resolver.query(ProviderContract.Shops.CATEGORIES_URI,
                new String[]{BranchCategoriesTable.category_id.name()},
                BranchCategoriesTable.branch_id + "=?", new String[]{Integer.toString(id)}, null);

        if (null != cursor) {
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Reads discount_type of the card with local _id cardDbId. A missing card or null cursor
     * passes code 0 to byCode.
     */
    public static Card.DiscountType getCardDiscountType(ContentResolver resolver, int shopId, int cardDbId) {

        int discountCode = 0;
        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI,
                new String[]{CardsTable.discount_type.name()},
                BaseColumns._ID + "=?",
                new String[]{Integer.toString(cardDbId)},
                null);
        if (null != cur) {
            if (cur.moveToFirst()) {
                discountCode = cur.getInt(0);
            }
            cur.close();
        }

        return Card.DiscountType.byCode(discountCode);
    }


    /**
     * Looks up by local _id without BRANCHES_WHERE, so locked, deleted or inactive branches are
     * returned too.
     */
    public static Shop getShop(ContentResolver resolver, int shopId) {
        Shop result = null;

        Cursor cursor = resolver.query(ProviderContract.Shops.CONTENT_URI, null,
                BaseColumns._ID + "=?", new String[]{Integer.toString(shopId)}, null);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = new Shop(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Deletes every branch link of the card; the branch rows themselves stay.
     */
    public static
    void removeCardToBranchesLinks(ContentResolver resolver, int cardId) {
        resolver.delete(ProviderContract.Cards.CARDS_TO_MARKETS_URI, CardToMarketLinks.card_id + "=?",
                new String[]{Integer.toString(cardId)});
    }
}
