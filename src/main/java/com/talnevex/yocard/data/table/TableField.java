/*
 * Describes one SQLite column: its name, a type code mapped to SQL type text, and an optional
 * default. It also reads that column back from a Cursor. Tables use type() and
 * getFieldCreatingText to build CREATE TABLE and ALTER TABLE text, and get or opt to turn the
 * current cursor row into a boxed Java value.
 */
package com.talnevex.yocard.data.table;

import android.database.Cursor;
import android.text.TextUtils;

import com.talnevex.yocard.ui.tools.Utils;

public class TableField {
    private static final String TAG = TableField.class.getSimpleName();

    /**
     * These codes select the SQL text in type() and the cursor getter in get(). With CUSTOM, the
     * customTypeSql string is used exactly as given.
     */
    public static final int FIELD_TYPE_CUSTOM   = 0;
    public static final int FIELD_TYPE_ID       = 1;
    public static final int FIELD_TYPE_TEXT     = 2;
    public static final int FIELD_TYPE_INTEGER  = 3;

    public static final int FIELD_TYPE_BOOLEAN  = 4;
    public static final int FIELD_TYPE_DECIMAL  = 5;


    private static final String FIELD_TYPE_TEXT_SQL     = "TEXT";
    private static final String FIELD_TYPE_INTEGER_SQL  = "INTEGER";
    private static final String FIELD_TYPE_ID_SQL       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
    /**
     * Booleans are stored as INTEGER and read back as true for any nonzero value.
     */
    private static final String FIELD_TYPE_BOOLEAN_SQL  = "INTEGER";
    private static final String FIELD_TYPE_DECIMAL_SQL  = "DECIMAL";

    private final String name;
    private final int    type;
    private final String customTypeSql;
    private final String defaultValue;

    /**
     * A name alone makes a TEXT column with no default.
     */
    public TableField(String name) {
        this(name, FIELD_TYPE_TEXT, "", "");
    }

    public TableField(String name, int type) {
        this(name, type, "", "");
    }

    public TableField(String name, int type, String defaultValue) {
        this(name, type, "", defaultValue);
    }

    public TableField(String name, String customSqlType, String defaultValue) {
        this(name, FIELD_TYPE_CUSTOM, customSqlType, defaultValue);
    }

    /**
     * An empty customSqlType or defaultValue means none. defaultValue is pasted into the SQL as
     * written, so a text default needs its own quotes.
     */
    public TableField(String name, int type, String customSqlType, String defaultValue) {
        this.name = name;
        this.type = type;
        this.customTypeSql = customSqlType;
        this.defaultValue = defaultValue;
    }


    public String name() {
        return name;
    }

    /**
     * For example, FIELD_TYPE_INTEGER with default "0" gives "INTEGER DEFAULT 0". A code not in
     * the switch contributes an empty type, leaving only any default clause.
     */
    public String type() {
        String text = "";

        switch (type) {
            case FIELD_TYPE_TEXT:
                text += FIELD_TYPE_TEXT_SQL;
                break;

            case FIELD_TYPE_INTEGER:
                text += FIELD_TYPE_INTEGER_SQL;
                break;

            case FIELD_TYPE_ID:
                text += FIELD_TYPE_ID_SQL;
                break;

            case FIELD_TYPE_BOOLEAN:
                text += FIELD_TYPE_BOOLEAN_SQL;
                break;

            case FIELD_TYPE_DECIMAL:
                text += FIELD_TYPE_DECIMAL_SQL;
                break;


            case FIELD_TYPE_CUSTOM:
                text += customTypeSql;
                break;

        }

        return text + (TextUtils.isEmpty(defaultValue) ? "" : " DEFAULT " + defaultValue);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns defaultValue when the column is missing from the cursor, because
     * getColumnIndexOrThrow throws IllegalArgumentException in that case. Other exceptions pass
     * through.
     */
    public Object opt(Cursor cursor, Object defaultValue) {
        Object value = defaultValue;
        try {
            value = get(cursor);
        } catch (IllegalArgumentException e) {
            Utils.logError(TAG, "opt", e);
        }
        return value;
    }

    /**
     * ID and INTEGER read as Integer, BOOLEAN as Boolean and DECIMAL as Float. CUSTOM and unknown
     * codes return null. The cursor must already be positioned on a row.
     */
    public Object get(Cursor cursor) {
        Object value = null;
        switch (type) {
            case FIELD_TYPE_INTEGER:
            case FIELD_TYPE_ID:
                value = cursor.getInt(cursor.getColumnIndexOrThrow(name));
                break;

            case FIELD_TYPE_TEXT:
                value = cursor.getString(cursor.getColumnIndexOrThrow(name));
                break;

            case FIELD_TYPE_BOOLEAN:
                value = cursor.getInt(cursor.getColumnIndexOrThrow(name)) != 0;
                break;

            case FIELD_TYPE_DECIMAL:
                value = cursor.getFloat(cursor.getColumnIndexOrThrow(name));
                break;
        }
        return value;
    }

    /**
     * Uses the same type and default text as CREATE TABLE. Table.createColumns calls this to add a
     * column to a table that already exists.
     */
    public String getFieldCreatingText(String tableName) {
        return "ALTER TABLE " + tableName + " ADD COLUMN " + name() + " " + type() + ";";
    }
}
