/*
 * Builds an SQLite fts3 virtual-table statement from a table name and fields supplied by the
 * caller. It reads only each field's name. rowid and docid are offered as field constants.
 */
package com.talnevex.yocard.data.table;

/**
 * Builds the creation statement for an fts3 full-text virtual table.
 */
public class FTSTable {
	public static final TableField rowid = new TableField("rowid");
	public static final TableField docid = new TableField("docid");
	
	public static String getTableCreatingText (String table, TableField[] fields) {
		String result = "CREATE VIRTUAL TABLE " + table + " USING fts3 (";
			for (int i = 0; i < fields.length; i++) {
				// The separator is skipped after the last index, so table t with fields x and y
				// gives "CREATE VIRTUAL TABLE t USING fts3 (x, y );". An empty array gives "( );".
				result += fields[i].name() + (i==fields.length-1? "": ", ");
			}
		result += " );";
		return result;
	}
}
