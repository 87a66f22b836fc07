/*
 * Declares the location region table's columns and passes them, led by _id, to Table's shared
 * builder. major, minor and proximityUUID are built with only a column name. The ids, action type
 * and interval pass type code 3.
 */
package com.talnevex.yocard.data.table;

public class LocationRegionTable extends Table {
	/**
	 * The stored name is plural, "location_regions_table", unlike the class name. SQL must use
	 * this constant's text.
	 */
	public static final String TABLE_NAME = "location_regions_table";

	public static final TableField actionType = new TableField("action_type", 3);
	public static final TableField entityId = new TableField("entity_id", 3);
	public static final TableField serverId = new TableField("server_id", 3);
	public static final TableField major = new TableField("major");
	public static final TableField messageText = new TableField("message_text");
	/**
	 * The column text keeps the full "min_interval_occurrence_minutes" spelling with type code 3.
	 */
	public static final TableField minIntervalOccurrenceMinutes = new TableField("min_interval_occurrence_minutes", 3);
	public static final TableField minor = new TableField("minor");
	public static final TableField proximityUUID = new TableField("proximity_uuid");
	/**
	 * Built with only a column name, unlike the type-coded columns above it.
	 */
	public static final TableField dateOfLastShow = new TableField("date_of_last_show");

	/**
	 * Array order matches declaration order. A column declared but not listed would not be passed
	 * on.
	 */
	private static final TableField[] fields = {
		_id, actionType, entityId, serverId, major,
		messageText, minIntervalOccurrenceMinutes, minor, proximityUUID,
		dateOfLastShow
	};

	public static String getTableCreatingText () {
		return Table.getTableCreatingText(TABLE_NAME, fields);
	}
}
