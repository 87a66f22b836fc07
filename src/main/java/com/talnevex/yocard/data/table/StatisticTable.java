/*
 * Declares the column set of the statistics table and builds its CREATE TABLE statement by passing
 * that ordered array to Table.getTableCreatingText. Each row holds an object type and id, an
 * action, a date, a statistics type with a type id, a numeric value, a text payload and a
 * latitude/longitude pair.
 */
package com.talnevex.yocard.data.table;

public final class StatisticTable extends Table {

    public static final String TABLE_NAME = "statistics_table";

    public static final TableField object_type = new TableField("object_type",TableField.FIELD_TYPE_INTEGER);

    public static final TableField object_id = new TableField("object_id",TableField.FIELD_TYPE_INTEGER);
    public static final TableField action = new TableField("action",TableField.FIELD_TYPE_INTEGER);
    public static final TableField date = new TableField("date");

    /**
     * The SQL default for statistics_type is 0, which matches no StatisticsType constant;
     * CUSTOMER_ACTION stores 1.
     */
    public static final TableField statisticsType = new TableField("statistics_type", TableField.FIELD_TYPE_INTEGER, "0");
    public static final TableField typeId = new TableField("type_id",TableField.FIELD_TYPE_INTEGER);
    public static final TableField value = new TableField("value",TableField.FIELD_TYPE_INTEGER);
    public static final TableField dataPayload = new TableField("data_payload");

    /**
     * Coordinates are DECIMAL columns with a default of 0, so a row inserted without a location
     * reads back as 0 rather than null.
     */
    public static final TableField geoLatitude  = new TableField("geo_latitude",   TableField.FIELD_TYPE_DECIMAL, "0");
    public static final TableField geoLongitude = new TableField("geo_longitude",  TableField.FIELD_TYPE_DECIMAL, "0");


    /**
     * The generated statement lists columns in this array's order, and _id comes from Table as the
     * autoincrement primary key. A field declared above but left out of this array gets no column.
     */
    private static final TableField[] fielsd =  new TableField[] {_id, object_type, object_id, action, date, statisticsType, typeId, value, dataPayload, geoLatitude, geoLongitude};

    public static String getTableCreatingText() {
        return Table.getTableCreatingText(TABLE_NAME, fielsd);
    }

    public enum StatisticsType {
        CUSTOMER_ACTION(1);

        private int type;
        private StatisticsType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
