/*
 * Declares black_list_table with the inherited _id and a name column, then hands both to
 * Table.getTableCreatingText.
 */
package com.talnevex.yocard.data.table;

public class BlackListTable extends Table {

    public static final String TABLE_NAME = "black_list_table";

    public static final TableField name = new TableField("name");

    private static final TableField[] fielsd = {_id, name};

    public static String getTableCreatingText(){
        return Table.getTableCreatingText(TABLE_NAME, fielsd);
    }
}
