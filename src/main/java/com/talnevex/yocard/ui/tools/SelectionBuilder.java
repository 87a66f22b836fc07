package com.talnevex.yocard.ui.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one SQL statement for a table: where() calls are ANDed, their arguments are kept in order
 * and passed as ? parameters.
 */
public class SelectionBuilder {
    private String mTable;
    private String mLimit;
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    /**
     * The FROM clause: one table or a comma-separated join list.
     */
    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Adds a clause; an empty selection adds nothing and must come without arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /**
     * Projects toClause under the column name fromColumn, e.g. _id from an FTS table's rowid.
     */
    public SelectionBuilder map(String fromColumn, String toClause) {
        mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    public SelectionBuilder limit(String limit) {
        mLimit = limit;
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        assertTable();
        if (projection != null) {
            projection = projection.clone();
            for (int i = 0; i < projection.length; i++) {
                String mapped = mProjectionMap.get(projection[i]);
                if (mapped != null) {
                    projection[i] = mapped;
                }
            }
        }
        return db.query(mTable, projection, getSelection(), getSelectionArgs(), null, null, orderBy, mLimit);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public int insert(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return (int) db.insert(mTable, null, values);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }
}
