/*
 * Declares the offer table's columns and hands them, led by _id, to Table's shared builder. Id,
 * date and price columns pass type code 3. can_get, isNew and has_details pass 4. Text columns
 * pass nothing.
 */
package com.talnevex.yocard.data.table;

public class OfferTable extends Table {
	public static final String TABLE_NAME = "offer_table";

	public static final TableField serverId = new TableField("server_id", 3);
	public static final TableField name = new TableField("name");
	public static final TableField categoryIds = new TableField("category_ids");
	public static final TableField clientName = new TableField("client_name");
	public static final TableField creationDate = new TableField("creation_date", 3);
	public static final TableField imageHash = new TableField("image_hash");
	public static final TableField keywords = new TableField("keywords");
	public static final TableField loyaltyProgramId = new TableField("loyalty_program_id", 3);
	/**
	 * price takes type code 3 here, while the loyalty coupon table's price takes 5.
	 */
	public static final TableField price = new TableField("price", 3);
	public static final TableField type = new TableField("type", 3);
	public static final TableField validToDate = new TableField("valid_to_date", 3);
	/**
	 * available_balance, distance and loyalty_card_offer_id all pass "-1" as their third argument,
	 * unlike the "0" used by priority and the flags.
	 */
	public static final TableField availableBalance = new TableField("available_balance", 3, "-1");
	public static final TableField canGet = new TableField("can_get", 4, "0");
	public static final TableField description = new TableField("description");
	public static final TableField distance = new TableField("distance", 3, "-1");
	public static final TableField loyaltyCardOfferId = new TableField("loyalty_card_offer_id", 3, "-1");
	/**
	 * The column text is "isNew" in camelCase, unlike the snake_case has_details and can_get. It
	 * passes "1", not "0".
	 */
	public static final TableField isNew = new TableField("isNew", 4, "1");
	public static final TableField hasDetails = new TableField("has_details", 4, "0");
	public static final TableField priority = new TableField("priority", 3, "0");

	/**
	 * Each declared constant appears once, in declaration order, so priority is the last column
	 * handed over.
	 */
	private static final TableField[] fields = {
		_id, serverId, name, categoryIds, clientName, creationDate, imageHash,
		keywords, loyaltyProgramId, price, type, validToDate, availableBalance,
		canGet, description, distance, loyaltyCardOfferId, isNew,
		hasDetails, priority
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fields);
	}
}
