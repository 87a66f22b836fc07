/*
 * Carries one beacon, filled either by Gson from a layer's "Beacons" array using the
 * @SerializedName keys or from an IndoorBeaconTable row through the Cursor constructor. The beacon
 * is identified by proximity UUID, major and minor, and placed at positionX and positionY on its
 * layer. Only layerId can be changed afterwards, through setLayerId.
 */
package com.talnevex.yocard.entries.indoor;

import android.database.Cursor;

import com.talnevex.yocard.data.table.IndoorBeaconTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An iBeacon placed on a floor plan; finding it nearby puts the user at its position.
 */
public class IndoorBeacon {

    /**
     * The JSON keys of one beacon object as it appears in the reply.
     */
    private static final String SERVER_ID_JSON_KEY = "Id";
    private static final String PROXIMITY_UUID_JSON_KEY = "ProximityUUID";
    private static final String MAJOR_JSON_KEY = "Major";
    private static final String MINOR_JSON_KEY = "Minor";
    private static final String POSITION_X_JSON_KEY = "PositionX";
    private static final String POSITION_Y_JSON_KEY = "PositionY";

    @SerializedName(SERVER_ID_JSON_KEY)
    private int serverId;

    @SerializedName(PROXIMITY_UUID_JSON_KEY)
    private String proximityUUID;

    @SerializedName(MAJOR_JSON_KEY)
    private int major;

    @SerializedName(MINOR_JSON_KEY)
    private int minor;

    @SerializedName(POSITION_X_JSON_KEY)
    private int positionX;

    @SerializedName(POSITION_Y_JSON_KEY)
    private int positionY;

    /**
     * Local id of the layer it belongs to.
     */
    @Expose(deserialize = false, serialize = false)
    private int layerId;

    /**
     * Every column read here must be in the cursor's projection, since getColumnIndexOrThrow
     * throws IllegalArgumentException for a missing one. A Gson-made instance never runs this
     * constructor, so its layerId stays 0 until setLayerId is called.
     */
    public IndoorBeacon(Cursor cur) {
        serverId = cur.getInt(cur.getColumnIndexOrThrow(IndoorBeaconTable.serverId.name()));
        layerId = cur.getInt(cur.getColumnIndexOrThrow(IndoorBeaconTable.layerId.name()));
        major = cur.getInt(cur.getColumnIndexOrThrow(IndoorBeaconTable.major.name()));
        minor = cur.getInt(cur.getColumnIndexOrThrow(IndoorBeaconTable.minor.name()));
        positionX = cur.getInt(cur.getColumnIndexOrThrow(IndoorBeaconTable.positionX.name()));
        positionY = cur.getInt(cur.getColumnIndexOrThrow(IndoorBeaconTable.positionY.name()));
        proximityUUID = cur.getString(cur.getColumnIndexOrThrow(IndoorBeaconTable.proximityUUID.name()));
    }

    /**
     * The server's id, not a local row id like layerId.
     */
    public int getServerId() {
        return serverId;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }
}
