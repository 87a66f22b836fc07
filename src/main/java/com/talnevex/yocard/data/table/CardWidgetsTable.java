/*
 * Declares card_widgets_table, mapping a widget_id to a card_id. The class is final and its
 * constructor private, so outside code can neither instantiate nor subclass it and uses only its
 * static members.
 */
package com.talnevex.yocard.data.table;

public final class CardWidgetsTable extends Table {

    public static final String TABLE_NAME = "card_widgets_table";

    public static final TableField widget_id = new TableField("widget_id",
            3);
    public static final TableField card_id = new TableField("card_id",
            3);


    private static final TableField[] fielsd = {_id, widget_id, card_id};

    public static String getTableCreatingText(){
        return Table.getTableCreatingText(TABLE_NAME, fielsd);
    }

    private CardWidgetsTable() {
    }
}
