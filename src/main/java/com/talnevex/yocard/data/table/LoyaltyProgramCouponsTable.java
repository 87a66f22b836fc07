/*
 * Declares the loyalty program coupon table's columns and hands them, led by _id, to Table's
 * shared builder with TABLE_NAME. Apart from server_id and loyalty_server_id, every column passes
 * a third string. That string is "" for type-code-2 columns and "0" for the type-code-3 and
 * type-code-5 ones. The money-like columns (price, threshould, the discounts, old_price and
 * payment_amount) all use type code 5.
 */
package com.talnevex.yocard.data.table;

public class LoyaltyProgramCouponsTable extends Table{
    public static final String TABLE_NAME = "loyalty_program_coupons_table";

	public static final TableField server_id = new TableField("server_id", 3);
	public static final TableField loyalty_server_id = new TableField("loyalty_server_id", 3);
	public static final TableField name = new TableField("name", 2, "");
	public static final TableField description = new TableField("description", 2, "");
	public static final TableField image_hash = new TableField("image_hash", 2, "");
	public static final TableField price = new TableField("price", 5, "0");
	/**
	 * The column text is spelled "threshould", matching the constant. SQL naming this column by
	 * hand must use that exact spelling.
	 */
	public static final TableField threshould = new TableField("threshould", 5, "0");
	public static final TableField valid_from_date = new TableField("valid_from_date", 2, "");
	public static final TableField valid_to_date = new TableField("valid_to_date", 2, "");
	/**
	 * client_id here passes "0", whereas LoyaltyProgramTable's client_id passes no third argument.
	 */
	public static final TableField client_id = new TableField("client_id", 3, "0");
	public static final TableField discount = new TableField("discount", 5, "0");
	public static final TableField discount_price = new TableField("discount_price", 5, "0");
	public static final TableField old_price = new TableField("old_price", 5, "0");
	public static final TableField payment_amount = new TableField("payment_amount", 5, "0");
	public static final TableField payment_type = new TableField("payment_type", 3, "0");
	public static final TableField categories = new TableField("categories", 2, "");
	/**
	 * Added last to the array below, so it follows categories in the order handed to the builder.
	 */
	public static final TableField serverLoyaltyCouponId = new TableField("server_loyalty_coupon_id", 3, "0");


	/**
	 * Every constant above appears once, in declaration order, after _id.
	 */
	private static final TableField[] fielsd = {
		_id, server_id, loyalty_server_id, name, description, image_hash, price,
		threshould, valid_from_date, valid_to_date, client_id, discount,
		discount_price, old_price, payment_amount, payment_type, categories, serverLoyaltyCouponId
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
