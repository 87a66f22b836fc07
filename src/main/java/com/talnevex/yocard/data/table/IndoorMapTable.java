/*
 * Declares the indoor map table's columns, server id, name and status id after _id, and passes
 * them with TABLE_NAME to Table's shared builder.
 */
package com.talnevex.yocard.data.table;

public class IndoorMapTable extends Table{
	public static final String TABLE_NAME = "indoor_map_table";

	public static final TableField serverId = new TableField("server_id", 3);
	public static final TableField name = new TableField("name");
	public static final TableField statusId = new TableField("status_id", 3);

	private static final TableField[] fields = {
		_id, serverId, name, statusId
	};

	public static String getTableCreatingText() {
		return Table.getTableCreatingText(TABLE_NAME, fields);
	}
}
