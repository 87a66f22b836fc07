/*
 * Declares the redeem code table's columns and passes them, after _id, to Table's shared builder
 * with TABLE_NAME.
 */
package com.talnevex.yocard.data.table;

public class RedeemCodeTable extends Table {
    public static final String TABLE_NAME = "redeem_code_table";

	/**
	 * Both coupon id columns pass "-1" as their third argument with type code 3. code is a plain
	 * name-only column.
	 */
	public static final TableField coupon_id = new TableField("coupon_id", 3, "-1");
	public static final TableField server_coupon_id = new TableField("server_coupon_id", 3, "-1");
	public static final TableField code = new TableField("code");

	private static final TableField[] fielsd = {
		_id, coupon_id, server_coupon_id, code
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
