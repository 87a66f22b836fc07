/*
 * Declares the messages table's columns and passes them, led by _id, to Table's shared builder.
 * The class is final with a private constructor, so only its statics are used. Most id and type
 * columns take code 3, is_new takes 4, and the text columns take no code.
 */
package com.talnevex.yocard.data.table;

public final class MessagesTable extends Table {
	public static final String TABLE_NAME = "messages_table";

	public static final TableField sender = new TableField("sender");
	public static final TableField received = new TableField("received");
	/**
	 * The column text here is "cardId", in camelCase. FeedBackTable and PointsTable use "card_id",
	 * so SQL joining them must name each side differently.
	 */
	public static final TableField cardId = new TableField("cardId", 3);
	public static final TableField type = new TableField("type", 3);
	public static final TableField status = new TableField("status", 3);
	public static final TableField folder = new TableField("folder", 3);
	public static final TableField subject = new TableField("subject");
	public static final TableField body = new TableField("body");
	/**
	 * is_new passes "1" as its third argument, where the flag columns in other tables here mostly
	 * pass "0".
	 */
	public static final TableField is_new = new TableField("is_new", 4, "1");
	public static final TableField sender_id = new TableField("sender_id", 3);
	public static final TableField sender_type = new TableField("sender_type", 3);
	/**
	 * server_id is also a message column, distinct from the inherited _id.
	 */
	public static final TableField server_id = new TableField("server_id", 3);
	public static final TableField image_hash = new TableField("image_hash");
	public static final TableField valid_from = new TableField("valid_from");
	public static final TableField valid_to = new TableField("valid_to");

	/**
	 * The sixteen constants appear here in declaration order.
	 */
	private static final TableField[] fielsd = {
		_id, sender, received, cardId, type, status, folder, subject, body, is_new,
		sender_id, sender_type, server_id, image_hash, valid_from, valid_to
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}

	private MessagesTable() {}
}
