/*
 * Declares the images table's columns as TableField constants: a server hash, a local hash and a
 * path, after _id. It hands them with TABLE_NAME to Table's shared creation-text builder.
 */
package com.talnevex.yocard.data.table;

public class ImagesTable extends Table {
    public static final String TABLE_NAME = "images_table";

	public static final TableField server_hash = new TableField("server_hash");
	public static final TableField local_hash = new TableField("local_hash");
	public static final TableField path = new TableField("path");

	private static final TableField[] fielsd = {
		_id, server_hash, local_hash, path,
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fielsd);
	}
}
