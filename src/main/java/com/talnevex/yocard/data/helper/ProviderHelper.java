/*
 * Static wrappers over ContentResolver.query that build a projection from TableField names and
 * read the first column of the first row, or of every row. Each method closes the cursor it opens,
 * except getCursor, which hands the cursor to the caller. When the query returns null or no rows,
 * the defaults are -1 from getFirstInt, null from getFirst and getField, 0 from getCount and
 * getMax, an empty list, or an unchanged ContentValues.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talnevex.yocard.data.table.TableField;

import java.util.ArrayList;
import java.util.List;

public class ProviderHelper {

    public static String getField(ContentResolver resolver, Uri uri, TableField field, String id) {
        // Looks the row up by BaseColumns._ID, so id must be the local row id in text form.
        return getFirst(resolver, uri, field, BaseColumns._ID + "=?", id);
    }

    public static int getFirstInt(ContentResolver resolver, Uri uri, TableField field, String selection, String... selectionArgm) {
        // The -1 default tells "no row" apart from a real result only if the column never holds
        // -1.
        int result = -1;
        Cursor cursor = resolver.query(uri, new String[]{field.name()}, selection, selectionArgm, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Index 0 is the single projected column; only the first matching row is read.
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public static String getFirst(ContentResolver resolver, Uri uri, TableField field, String selection, String... selectionArgm) {
        String result = null;
        Cursor cursor = resolver.query(uri, new String[]{field.name()}, selection, selectionArgm, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    public static List<String> getList(ContentResolver resolver, Uri uri, TableField field, String selection, String... selectionArgm) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = resolver.query(uri, new String[]{field.name()}, selection, selectionArgm, null);
        if (cursor != null) {
            // A fresh cursor starts before the first row, so moveToNext alone walks every row.
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    public static List<Integer> getIntList(ContentResolver resolver, Uri uri, TableField field, String selection, String... selectionArgm) {
        return getIntList(resolver, uri, null, field, selection, selectionArgm);
    }

    public static List<Integer> getIntList(ContentResolver resolver, Uri uri, String sortOrder, TableField field, String selection, String... selectionArgm) {
        List<Integer> result = new ArrayList<Integer>();
        // A null sortOrder leaves row order to the provider.
        Cursor cursor = resolver.query(uri, new String[]{field.name()}, selection, selectionArgm, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return result;
    }

    public static ContentValues getRow(ContentResolver resolver, Uri uri, TableField[] fields, String selection, String... selectionArgm) {
        // With no matching row the returned ContentValues is empty.
        ContentValues result = new ContentValues();
        fillRow(result, resolver, uri, fields, selection, selectionArgm);
        return result;
    }

    public static void fillRow(ContentValues result, ContentResolver resolver, Uri uri, TableField[] fields, String selection, String... selectionArgm) {
        if (result != null) {
            String[] projection = null;
            // Null fields give a null projection, which asks the provider for all columns.
            if (fields != null) {
                projection = new String[fields.length];
                for (int i = 0; i < projection.length; i++) {
                    projection[i] = fields[i].name();
                }
            }
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgm, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first row is copied; keys already in result are overwritten and
                    // other keys are kept.
                    DatabaseUtils.cursorRowToContentValues(cursor, result);
                }
                cursor.close();
            }
        }
    }

    public static int getCount(ContentResolver resolver, Uri uri, String selection, String... selectionArgm) {
        int result = 0;
        // The projection is an SQL expression, so the provider must pass it through to the query;
        // an aggregate over zero rows still yields one row with 0.
        Cursor cursor = resolver.query(uri, new String[]{"COUNT(*) as count"}, selection, selectionArgm, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The caller owns and must close the returned cursor, which can be null.
     */
    public static Cursor getCursor(ContentResolver resolver, Uri uri, TableField[] fields, String selection, String... selectionArgm) {
        String[] projection = null;
        if (fields != null) {
            projection = new String[fields.length];
            for (int i = 0; i < projection.length; i++) {
                projection[i] = fields[i].name();
            }
        }
        return resolver.query(uri, projection, selection, selectionArgm, null);
    }

    public static int getMax(ContentResolver resolver, Uri uri, TableField field, String selection, String... selectionArgm) {
        int result = 0;
        // Reads the single aggregate row; returns 0 only when the cursor is null or has no row.
        Cursor cursor = resolver.query(uri, new String[]{"MAX(" + field.name() + ") as max"}, selection, selectionArgm, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public static boolean hasData(ContentResolver resolver, Uri uri, String selection, String... selectionArgm) {
        // True when at least one row matches.
        return getCount(resolver, uri, selection, selectionArgm) > 0;
    }
}
