/*
 * Declares the template table's columns and generates its CREATE TABLE statement from them through
 * Table.getTableCreatingText.
 */
package com.talnevex.yocard.data.table;

public class TemplatesTable extends Table {

    public static final String TABLE_NAME = "templates_table";

    public static final TableField template_id = new TableField("template_id", TableField.FIELD_TYPE_INTEGER);
    public static final TableField server_client_id = new TableField("server_client_id", TableField.FIELD_TYPE_INTEGER);
    public static final TableField name = new TableField("name");
    public static final TableField tag_hash = new TableField("tag_hash");
    public static final TableField description = new TableField("description");
    public static final TableField front_image_hash = new TableField("front_image_hash");
    public static final TableField back_image_hash = new TableField("back_image_hash");
    /**
     * Stored as INTEGER DEFAULT 0, so a row that never sets it reads back as false through
     * TableField.get.
     */
    public static final TableField custom_number = new TableField("custom_number", TableField.FIELD_TYPE_BOOLEAN, "0");


    /**
     * The statement follows this array's order, not the declaration order above; description is
     * placed before tag_hash.
     */
    private static final TableField[] fielsd =  new TableField[] { _id, template_id, server_client_id,
            name, description, tag_hash, front_image_hash, back_image_hash, custom_number};

    public static String getTableCreatingText() {
        return Table.getTableCreatingText(TABLE_NAME, fielsd);
    }
}
