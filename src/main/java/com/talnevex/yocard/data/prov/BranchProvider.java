/*
 * Serves branch search results and search-dialog suggestions as a read-only content provider. A
 * UriMatcher sorts each incoming URI into one of four kinds, and query turns that kind into a call
 * on BranchesDbHelper with a column list suited to it. Text searches are scoped to the card id
 * saved in the default shared preferences. getType reports a MIME type for the same four kinds,
 * and insert, update and delete all throw.
 */
package com.talnevex.yocard.data.prov;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.table.BranchKeywordsFTSTable;

/**
 * Provides search and suggestion access to branches.
 */
public class BranchProvider extends ContentProvider {

    public static final String TAG = BranchProvider.class.getSimpleName();

    // UriMatcher stuff
    private static final int SEARCH_BRANCHES = 0;
    private static final int GET_BRANCH = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;

    /**
     * Every matcher pattern and CONTENT_URI are built on this authority, so a URI carrying any
     * other authority falls to NO_MATCH and is rejected.
     */
    public static String AUTHORITY = "com.talnevex.yocard.data.BranchProvider";

    /**
     * Directory type for the branch collection and item type for a single branch, both handed out
     * by getType.
     */
    public static final String BRANCHES_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.example.android.searchabledict";
    public static final String BRANCH_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.example.android.searchabledict";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/branch");

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // The bare path lists branches. With '#', which accepts only digits, branch/12 maps to
        // GET_BRANCH while branch/abc matches nothing.
        matcher.addURI(AUTHORITY, "branch", SEARCH_BRANCHES);
        // to get a single branch...
        matcher.addURI(AUTHORITY, "branch/#", GET_BRANCH);

        // to get suggestions...
        matcher.addURI(AUTHORITY,
                "search_suggest_query", SEARCH_SUGGEST);
        // The '*' form accepts any trailing segment, but query never reads it; suggestion text
        // always comes from selectionArgs.
        matcher.addURI(AUTHORITY,
                "search_suggest_query/*", SEARCH_SUGGEST);

        // to handle the shortcut refresh
        matcher.addURI(AUTHORITY,
                "search_suggest_shortcut", REFRESH_SHORTCUT);
        // The trailing segment here is the row id that refreshShortcut passes on.
        matcher.addURI(AUTHORITY,
                "search_suggest_shortcut/*", REFRESH_SHORTCUT);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; each query builds its own DatabaseHelper.
        return true;
    }

    /**
     * Handles branch searches and suggestion queries from the Search Manager.
     * When requesting a specific branch, the uri alone is required.
     * When searching branches for matches, the selectionArgs argument must carry
     * the search query as the first element.
     * All other arguments are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // get cardId from prefs
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to -1 when no searchable card has been saved, and is passed unchanged to the
        // match helper.
        int cardId = pref.getInt(getContext().getString(R.string.preference_key_searchable_card_id), -1);

        SQLiteDatabase db = new DatabaseHelper(getContext()).getDB();

        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:

                // Only a null array is rejected; the query text must sit in the first element.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }

                return getSuggestions(db, selectionArgs[0], cardId);

            case SEARCH_BRANCHES:

                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }

                return search(db, selectionArgs[0], cardId);

            case GET_BRANCH:

                return getBranch(db, uri);

            case REFRESH_SHORTCUT:

                return refreshShortcut(db, uri);

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

    }

    private Cursor getSuggestions(SQLiteDatabase db, String query, int cardId) {

        query = query.toLowerCase();

        // Suggestions also return SUGGEST_COLUMN_INTENT_DATA_ID, so that a picked suggestion can
        // carry its row id into the resulting intent.
        String[] columns = new String[]{BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};

        return BranchesDbHelper.getBrabchMatches(db, query, columns, cardId);
    }

    private Cursor search(SQLiteDatabase db, String query, int cardId) {

        // Besides lower-casing, double quotes are removed, so Main "St" is searched as main st.
        query = query.toLowerCase().replace("\"", "");

        String[] columns = new String[]{BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2};


        return BranchesDbHelper.getBrabchMatches(db, query, columns, cardId);
    }

    private Cursor getBranch(SQLiteDatabase db, Uri uri) {

        // For branch/12 this yields 12.
        String rowId = uri.getLastPathSegment();

        String[] columns = new String[]{
                BranchKeywordsFTSTable.name.name(),
                BranchKeywordsFTSTable.location.name()
        };

        return BranchesDbHelper.getBranch(db, rowId, columns);
    }

    private Cursor refreshShortcut(SQLiteDatabase db, Uri uri) {

        // For search_suggest_shortcut/7 this yields 7; for the bare path it yields
        // search_suggest_shortcut itself.
        String rowId = uri.getLastPathSegment();

        // Unlike getBranch, this requests the row id, shortcut id and intent data id columns, so
        // the refreshed row can stand in for the earlier suggestion.
        String[] columns = new String[]{
                BaseColumns._ID,
                BranchKeywordsFTSTable.name.name(),
                BranchKeywordsFTSTable.location.name(),
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };

        return BranchesDbHelper.getBranch(db, rowId, columns);
    }

    /**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri) {
        // Uses the same match codes as query, so any URI that query accepts has a type and any
        // other throws.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case SEARCH_BRANCHES:
                return BRANCHES_MIME_TYPE;
            case GET_BRANCH:
                return BRANCH_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so writes are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
