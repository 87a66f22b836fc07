/*
 * Declares the indoor beacon table's columns and hands them, led by _id, to Table's builder.
 * Several Java constant names are camelCase while the column text passed to TableField is
 * snake_case.
 */
package com.talnevex.yocard.data.table;

public class IndoorBeaconTable extends Table {
    public static final String TABLE_NAME = "indoor_beacon_table";

	/**
	 * The constant is serverId but the column text is "server_id". Code that builds SQL from field
	 * names sees the latter.
	 */
	public static final TableField serverId     = new TableField("server_id", 3);
	public static final TableField layerId      = new TableField("layer_id",  3);
	public static final TableField major        = new TableField("major");
	public static final TableField minor        = new TableField("minor");
	public static final TableField positionX    = new TableField("position_x", 3);
	public static final TableField positionY    = new TableField("position_y", 3);
	public static final TableField proximityUUID = new TableField("proximity_uuid");

	/**
	 * major, minor and proximityUUID are built without a type code. The positions and ids pass 3.
	 */
	private static final TableField[] fields = {
		_id, serverId, layerId, major,
		minor, positionX, positionY, proximityUUID
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fields);
	}

}
