/*
 * Declares the loyalty program table's columns and hands them with TABLE_NAME to Table's shared
 * builder. Apart from server_id and client_id, each column passes a third string. Flag-named
 * columns use type code 4 with "0", amounts use 5 with "0", and text columns use 2 with "".
 */
package com.talnevex.yocard.data.table;

public class LoyaltyProgramTable extends Table {
    public static final String TABLE_NAME = "loyalty_program_table";

	public static final TableField server_id = new TableField("server_id", 3);
	public static final TableField client_id = new TableField("client_id", 3);
	public static final TableField current_balance = new TableField("current_balance", 5, "0");
	public static final TableField name = new TableField("name", 2, "");
	public static final TableField description = new TableField("description", 2, "");
	public static final TableField image_hash = new TableField("image_hash", 2, "");
	public static final TableField is_participant = new TableField("is_participant", 4, "0");
	/**
	 * The column text is spelled "refferal_bonus". Any hand-written SQL must match it.
	 */
	public static final TableField refferal_bonus = new TableField("refferal_bonus", 5, "0");
	public static final TableField welcome_bonus = new TableField("welcome_bonus", 5, "0");
	public static final TableField terms = new TableField("terms", 2, "");
	public static final TableField is_public = new TableField("is_public", 4, "0");
	/**
	 * status takes type code 3 with "0", unlike the flag columns around it that use 4.
	 */
	public static final TableField status = new TableField("status", 3, "0");
	public static final TableField has_balance = new TableField("has_balance", 4, "0");

	/**
	 * Array order matches declaration order, and the builder receives columns in this order.
	 */
	private static final TableField[] fielsd = {
		_id, server_id, client_id, current_balance,name, description, image_hash,
		is_participant, refferal_bonus, welcome_bonus, terms, is_public, status, has_balance
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
