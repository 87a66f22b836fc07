/*
 * Declares the layouts table, holding an object id, an object type and a layout column after _id.
 * It hands them to Table's shared builder.
 */
package com.talnevex.yocard.data.table;

public class LayoutsTable extends Table {
    public static final String TABLE_NAME = "layouts_table";

	public static final TableField object_id = new TableField("object_id", 3);
	public static final TableField object_type = new TableField("object_type", 3);
	public static final TableField layout = new TableField("layout");

	/**
	 * The trailing comma adds no element, and the array has four fields.
	 */
	private static final TableField[] fielsd = {
		_id, object_id, object_type, layout,
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
