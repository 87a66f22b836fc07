/*
 * Builds SQL schema text from arrays of TableField and adds missing columns to an existing table.
 * Subclasses supply a table name and an ordered field array, and they share the _id primary key
 * field declared here.
 */
package com.talnevex.yocard.data.table;

import android.database.sqlite.SQLiteDatabase;

import com.talnevex.yocard.data.prov.DatabaseHelper;

import java.util.List;

public class Table {
    public static final TableField _id = new TableField("_id", TableField.FIELD_TYPE_ID);

    /**
     * Each field becomes "name type", joined by ", ". For example, {_id, name} for templates_table
     * gives "CREATE TABLE IF NOT EXISTS templates_table (_id INTEGER NOT NULL PRIMARY KEY
     * AUTOINCREMENT, name TEXT );". An empty array yields an empty column list.
     */
    public static String getTableCreatingText(String table_name, TableField[] fielsd) {
        String result = "CREATE TABLE IF NOT EXISTS " + table_name + " (";

        String space = " ";
        String comma = ", ";
        String end = " );";
        for (int iii = 0; iii < fielsd.length; iii++ ) {

            result +=  fielsd[iii].name() + space + fielsd[iii].type() +
                    (iii == fielsd.length - 1 ? "" : comma);
        }

        result += end;
        return result;
    }

    /**
     * FTS3 virtual tables take column names only, so types and defaults are dropped. The statement
     * has no IF NOT EXISTS, so it must only run when the table is absent.
     */
    public static String getFTSTableCreatingText(String table_name, TableField[] fielsd) {
        String result = "CREATE VIRTUAL TABLE " + table_name + " USING fts3 (";

        String comma = ", ";
        String end = " );";
        for (int iii = 0; iii < fielsd.length; iii++ ) {
            result +=  fielsd[iii].name() + (iii == fielsd.length - 1 ? "" : comma);
        }

        result += end;
        return result;
    }


    /**
     * Runs one ALTER TABLE ADD COLUMN for each field whose name is not already among the table's
     * current columns, so calling this again adds nothing twice.
     */
    public static void createColumns(SQLiteDatabase db, String tableName, TableField... fields) {
        List<String> columns = DatabaseHelper.getColumns(db, tableName);
        for(TableField tf : fields) {
            if(!columns.contains(tf.name())) {
                db.execSQL(tf.getFieldCreatingText(tableName));
            }
        }
    }
}
