/*
 * Declares the indoor map category table's three columns plus _id and passes them to Table's
 * creation builder.
 */
package com.talnevex.yocard.data.table;

public class IndoorMapCategoryTable extends Table {
	public static final String TABLE_NAME = "indoor_map_category_table";

	public static final TableField serverId = new TableField("server_id", 3);
	public static final TableField name = new TableField("name");
	public static final TableField mapId = new TableField("map_id", 3);

	/**
	 * Here name comes before serverId, unlike the declaration order. The builder receives this
	 * order.
	 */
	private static final TableField[] fields = {
		_id, name, serverId, mapId
	};

	public static String getTableCreatingText() {
		return Table.getTableCreatingText(TABLE_NAME, fields);
	}
}
