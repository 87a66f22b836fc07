/*
 * Declares the feedback table's columns and passes them, led by _id, to Table's shared builder. It
 * cannot be instantiated.
 */
package com.talnevex.yocard.data.table;

public final class FeedBackTable extends Table {
    public static final String TABLE_NAME = "feedback_table";

	public static final TableField card_id = new TableField("card_id", 3);
	public static final TableField type = new TableField("type", 3);
	public static final TableField contact = new TableField("contact");

	/**
	 * The trailing comma is legal Java and adds no element, so the array holds exactly four
	 * fields.
	 */
	private static final TableField[] fielsd = {
		_id, card_id, type, contact,
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
	
	/**
	 * With the class final and this constructor private, only the static members are usable.
	 */
	private FeedBackTable() {}
}
