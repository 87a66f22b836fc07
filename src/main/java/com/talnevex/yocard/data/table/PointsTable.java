/*
 * Declares the points table's columns and passes them, led by _id, with TABLE_NAME to Table's
 * shared builder.
 */
package com.talnevex.yocard.data.table;

public class PointsTable extends Table {
    public static final String TABLE_NAME = "points_table";

	public static final TableField card_id = new TableField("card_id", 3);
	public static final TableField amount = new TableField("amount", 3);
	public static final TableField transaction_code = new TableField("transaction_code");
	public static final TableField description = new TableField("description");
	public static final TableField tag_code = new TableField("tag_code");
	/**
	 * need_sync passes type code 4 but no third argument, unlike the flag columns in most other
	 * tables here.
	 */
	public static final TableField need_sync = new TableField("need_sync", 4);
	public static final TableField loyalty_program_id = new TableField("loyalty_program_id", 3);

	/**
	 * The columns are listed in declaration order. card_id and loyalty_program_id both take type
	 * code 3.
	 */
	private static final TableField[] fielsd = {
		_id, card_id, amount, transaction_code, description, tag_code, need_sync, loyalty_program_id
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
