/*
 * Links card JSON names to card table columns; for example, BarCodeValue holds
 * CardsTable.full_number, returned by getDbField.
 */
package com.talnevex.yocard.entries.relationships;

import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.TableField;

public enum JsonCard {
    BarCodeValue(CardsTable.full_number),
    CardTemplateName(CardsTable.name);

    private TableField dbField;

    JsonCard(TableField connection) {
        this.dbField = connection;
    }

    public TableField getDbField() {
        return dbField;
    }
}
