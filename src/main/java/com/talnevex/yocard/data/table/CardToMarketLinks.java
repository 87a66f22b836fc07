/*
 * Declares cards_to_branches_table, which pairs a card_id with a branch_id alongside the inherited
 * _id, for Table.getTableCreatingText.
 */
package com.talnevex.yocard.data.table;

public class CardToMarketLinks extends Table {

    public static final String TABLE_NAME = "cards_to_branches_table";

    public static final TableField card_id = new TableField("card_id",
            3);
    public static final TableField branch_id = new TableField("branch_id",
            3);

    private static final TableField[] fielsd = {_id, card_id, branch_id};

    public static String getTableCreatingText(){
        return Table.getTableCreatingText(TABLE_NAME, fielsd);
    }
}
