/*
 * Declares the QR code history table's columns: the code text, status, creation value and server
 * card id after _id. It passes them to Table's shared builder.
 */
package com.talnevex.yocard.data.table;

public class QrHistoryTable  extends Table {
    public static final String TABLE_NAME = "qrcode_history_table";

	/**
	 * qrcode alone gets a third argument, "" with type code 2. The integer-coded columns get none.
	 */
	public static final TableField qrcode = new TableField("qrcode", 2, "");
	public static final TableField status = new TableField("status", 3);
	public static final TableField created = new TableField("created", 3);
	public static final TableField server_card_id = new TableField("server_card_id", 3);

	private static final TableField[] fielsd = {
		_id, qrcode, status, created, server_card_id
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
