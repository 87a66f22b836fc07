/*
 * Describes a beacon region loaded from a LocationRegionTable row. It is identified by a proximity
 * UUID plus major and minor values, and it carries a message text, an action type, a target entity
 * id, a minimum interval in minutes between occurrences and a last-show timestamp stored as a
 * long. The region keeps both a server id and a local database id. getId and setId work on the
 * local id, while equality and hashing use the server id only.
 */
package com.talnevex.yocard.entries;

import android.database.Cursor;

import com.talnevex.yocard.data.table.LocationRegionTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationRegion {

    public static final long DEFAULT_DATE_OF_LAST_SHOW = 0;

    /**
     * Gson maps the JSON key Id onto this field.
     */
    @SerializedName("Id")
    private int serverId;
    private int actionType;
    private String messageText;
    /**
     * local id on device
     */
    @Expose(serialize = false, deserialize = false)
    private int dbId;
    private int entityId;
    private int minIntervalOccurrenceMinutes;
    private long dateOfLastShow;
    private String proximityUUID;
    private String major;
    private String minor;

    /**
     * Every column is required: getColumnIndexOrThrow throws IllegalArgumentException if one is
     * absent.
     */
    public LocationRegion(Cursor cur) {
        dbId = cur.getInt(cur.getColumnIndexOrThrow(LocationRegionTable._id.name()));
        actionType = cur.getInt(cur.getColumnIndexOrThrow(LocationRegionTable.actionType.name()));
        entityId = cur.getInt(cur.getColumnIndexOrThrow(LocationRegionTable.entityId.name()));
        serverId = cur.getInt(cur.getColumnIndexOrThrow(LocationRegionTable.serverId.name()));
        major = cur.getString(cur.getColumnIndexOrThrow(LocationRegionTable.major.name()));
        messageText = cur.getString(cur.getColumnIndexOrThrow(LocationRegionTable.messageText.name()));
        minIntervalOccurrenceMinutes = cur.getInt(cur.getColumnIndexOrThrow(LocationRegionTable.minIntervalOccurrenceMinutes.name()));
        minor = cur.getString(cur.getColumnIndexOrThrow(LocationRegionTable.minor.name()));
        proximityUUID = cur.getString(cur.getColumnIndexOrThrow(LocationRegionTable.proximityUUID.name()));
        dateOfLastShow = cur.getLong(cur.getColumnIndexOrThrow(LocationRegionTable.dateOfLastShow.name()));
    }

    /**
     * Returns the local database id, not serverId.
     */
    public int getId() {
        return dbId;
    }

    public void setId(int id) {
        this.dbId = id;
    }


    public int getActionType() {
        return actionType;
    }


    public void setActionType(int actionType) {
        this.actionType = actionType;
    }


    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }


    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getMinIntervalOccurrenceMinutes() {
        return minIntervalOccurrenceMinutes;
    }

    public void setMinIntervalOccurrenceMinutes(int minIntervalOccurrenceMinutes) {
        this.minIntervalOccurrenceMinutes = minIntervalOccurrenceMinutes;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    public long getDateOfLastShow() {
        return dateOfLastShow;
    }

    public void setDateOfLastShow(long dateOfLastShow) {
        this.dateOfLastShow = dateOfLastShow;
    }

    /**
     * Two regions are equal when their server ids match, even if their local ids or beacon values
     * differ, so collections treat a reloaded row with the same server id as the same region.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && object instanceof LocationRegion) {
            LocationRegion locationRegion = (LocationRegion) object;
            result = serverId == locationRegion.serverId;
        }
        return result;
    }

    /**
     * Returns serverId directly so hashing stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return serverId;
    }

}
