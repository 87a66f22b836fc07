/*
 * Defines the columns of the sync events table and produces its CREATE TABLE statement through
 * Table.getTableCreatingText.
 */
package com.talnevex.yocard.data.table;

public final class SyncOperationTable extends Table {

    public static final String TABLE_NAME = "sync_events_table";

    /**
     * Fields built from a name alone are TEXT columns, so the start and end times and object_id
     * are stored as text.
     */
    public static final TableField action = new TableField("action");
    public static final TableField status = new TableField("status");
    public static final TableField start_time = new TableField("start_time");
    public static final TableField end_time = new TableField("end_time");
    public static final TableField object_id = new TableField("object_id");
    /**
     * The SQL column is named action_order because ORDER is a reserved SQL keyword.
     */
    public static final TableField order = new TableField("action_order", TableField.FIELD_TYPE_INTEGER);
    public static final TableField is_async = new TableField("is_async", TableField.FIELD_TYPE_INTEGER);

    private static final TableField[] fielsd =  new TableField[] {_id, action, status, start_time, end_time, object_id, order, is_async};

    public static String getTableCreatingText() {
        return Table.getTableCreatingText(TABLE_NAME, fielsd);
    }

    /**
     * The class is only used through its static members, so it cannot be instantiated.
     */
    private SyncOperationTable() {}

}
