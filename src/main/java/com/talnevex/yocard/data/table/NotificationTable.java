/*
 * Declares the notification table's four text columns after _id and passes them to Table's
 * builder. It is final with a private constructor, so it is never instantiated.
 */
package com.talnevex.yocard.data.table;

public final class NotificationTable extends Table {
	public static final String TABLE_NAME = "notification_table";

	public static final TableField action = new TableField("action");
	public static final TableField created = new TableField("created");
	public static final TableField message = new TableField("message");
	public static final TableField data = new TableField("data");

	/**
	 * None of these columns passes a type code, so each relies on TableField's single-argument
	 * constructor.
	 */
	private static final TableField[] fielsd = {
		_id, action, created, message, data
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}

	private NotificationTable() {}
}
