/*
 * Declares the identifiers table as static TableField constants. These are collected with the
 * inherited _id into one array, and getTableCreatingText passes that array to Table's builder with
 * TABLE_NAME.
 */
package com.talnevex.yocard.data.table;

public class IdentifiersTable extends Table {
	public static final String TABLE_NAME = "identifiers_table";

	public static final TableField identifier = new TableField("identifier");
	public static final TableField status = new TableField("status", 3);
	public static final TableField type = new TableField("type", 3);
	public static final TableField is_primary = new TableField("is_primary", 4);
	public static final TableField date = new TableField("date", 3);
	public static final TableField is_changed = new TableField("is_changed", 4);

	/**
	 * is_primary and is_changed share type code 4 and get no third argument. Only columns listed
	 * here are passed on, in this order.
	 */
	private static final TableField[] fielsd = {
		_id, identifier, status, type, is_primary, date, is_changed
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
