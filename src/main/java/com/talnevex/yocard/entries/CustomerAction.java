/*
 * Represents one user action record for statistics, with a type, an integer value, a text payload,
 * a timestamp and coordinates. New actions are created with the no-argument constructor, which
 * stamps the current time and the last known location, and are then filled through setters. Stored
 * actions are rebuilt from a StatisticTable row, and a private helper maps the numeric type codes
 * back to CustomerActionTypes.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;
import android.location.Location;

import com.talnevex.yocard.data.table.StatisticTable;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;

import java.util.Calendar;

public class CustomerAction {

    private int dbId;
    private Calendar date;
    private CustomerActionTypes typeId;
    private int value;
    private String dataPayload;
    private double geoLatitude;
    private double geoLongitude;

    /**
     * LocationHelper supplies the last fix; with no fix, latitude and longitude are stored as 0.0.
     */
    public CustomerAction() {
        Location location = LocationHelper.get().getLastLocation();

        if (location != null) {
            geoLatitude = location.getLatitude();
            geoLongitude = location.getLongitude();
        } else {
            geoLatitude = 0.0;
            geoLongitude = 0.0;
        }

        date = Calendar.getInstance();
    }


    /**
     * getColumnIndexOrThrow raises IllegalArgumentException if any expected column is missing from
     * the cursor.
     */
    public CustomerAction(Cursor cursor) {
        dbId = cursor.getInt(cursor.getColumnIndexOrThrow(StatisticTable._id
                .name()));
        typeId = getTypeId(cursor.getInt(cursor.getColumnIndexOrThrow(StatisticTable.typeId.name())));
        value = cursor.getInt(cursor.getColumnIndexOrThrow(StatisticTable.value
                .name()));
        dataPayload = cursor.getString(cursor.getColumnIndexOrThrow(StatisticTable.dataPayload
                .name()));
        geoLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow(StatisticTable.geoLatitude
                .name()));
        geoLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow(StatisticTable.geoLongitude
                .name()));
        // Starts from the current time so the record keeps a valid date if the stored value cannot
        // be parsed.
        date = Calendar.getInstance();
        try {
            // The date column holds epoch milliseconds as text; a null or non-numeric value makes
            // parseLong throw NumberFormatException, which leaves the current time in place.
            String dateString = cursor.getString(cursor
                    .getColumnIndexOrThrow(StatisticTable.date.name()));
            date.setTimeInMillis(Long.parseLong(dateString));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 1 to 3 map to their matching constants; every other code, including 4 and unknown
     * values such as 0, becomes ENTER_BLE_REGION.
     */
    private CustomerActionTypes getTypeId(int typeId) {

        CustomerActionTypes result;


        if (typeId == CustomerActionTypes.RATE_US.getType()) {
            result = CustomerActionTypes.RATE_US;
        } else if (typeId == CustomerActionTypes.INDOOR_MAP_OPENED.getType()) {
            result = CustomerActionTypes.INDOOR_MAP_OPENED;
        } else if (typeId == CustomerActionTypes.INDOOR_MAP_LOCATION_DETECTION.getType()) {
            result = CustomerActionTypes.INDOOR_MAP_LOCATION_DETECTION;
        } else {
            result = CustomerActionTypes.ENTER_BLE_REGION;
        }

        return result;
    }

    public int getDbId() {
        return dbId;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public CustomerActionTypes getTypeId() {
        return typeId;
    }

    public void setTypeId(CustomerActionTypes typeId) {
        this.typeId = typeId;
    }

    public String getDataPayload() {
        return dataPayload;
    }

    public void setDataPayload(String dataPayload) {
        this.dataPayload = dataPayload;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public double getGeoLatitude() {
        return geoLatitude;
    }

    public void setGeoLatitude(double geoLatitude) {
        this.geoLatitude = geoLatitude;
    }

    public double getGeoLongitude() {
        return geoLongitude;
    }

    public void setGeoLongitude(double geoLongitude) {
        this.geoLongitude = geoLongitude;
    }

    /**
     * Each constant carries the integer code stored in the typeId column and compared in
     * getTypeId.
     */
    public enum CustomerActionTypes {
        RATE_US(1),
        INDOOR_MAP_OPENED(2),
        INDOOR_MAP_LOCATION_DETECTION(3),
        ENTER_BLE_REGION(4);

        private int type;

        CustomerActionTypes(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

}
