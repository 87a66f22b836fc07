/*
 * One floor, as received in the map reply or read back from IndoorLayerTable. Gson fills the
 * scalar fields and the nested Beacons and Shops lists through the @SerializedName keys. The
 * Cursor constructor reads only scalar columns plus the local dbId and mapId, so a layer loaded
 * from the database has null beacons and shops until setBeacons and setShops attach them. mapId
 * links the layer to its IndoorMap's local id.
 */
package com.talnevex.yocard.entries.indoor;

import android.database.Cursor;

import com.talnevex.yocard.data.table.IndoorLayerTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One floor of an indoor map: its plan size and image, the beacons placed on it and its shops.
 */
public class IndoorLayer {

    /**
     * The keys of a layer object inside the map reply's "Layers" array.
     */
    private static final String SERVER_ID_JSON_KEY = "Id";
    private static final String FLOOR_NUMBER_JSON_KEY = "FloorNumber";
    private static final String IMAGE_HASH_JSON_KEY = "ImageHash";
    private static final String LENGTH_X_JSON_KEY = "LengthX";
    private static final String LENGTH_Y_JSON_KEY = "LengthY";
    private static final String BEACONS_JSON_KEY = "Beacons";
    private static final String SHOPS_JSON_KEY = "Shops";

    @SerializedName(SERVER_ID_JSON_KEY)
    private int serverId;

    @SerializedName(FLOOR_NUMBER_JSON_KEY)
    private int floorNumber;

    @SerializedName(IMAGE_HASH_JSON_KEY)
    private String imageHash;

    @SerializedName(LENGTH_X_JSON_KEY)
    private int lengthX;

    @SerializedName(LENGTH_Y_JSON_KEY)
    private int lengthY;

    @SerializedName(BEACONS_JSON_KEY)
    private List<IndoorBeacon> beacons;

    @SerializedName(SHOPS_JSON_KEY)
    private List<IndoorShop> shops;

    /**
     * Local row id and the local id of the map it belongs to.
     */
    @Expose(deserialize = false, serialize = false)
    private int dbId;

    /**
     * Stays 0 on a Gson-built layer until setMapId is called; dbId has no setter at all.
     */
    @Expose(deserialize = false, serialize = false)
    private int mapId;

    /**
     * Needs _id, serverId, mapId, floorNumber, imageHash, lengthX and lengthY in the projection,
     * because getColumnIndexOrThrow throws for any missing one. Beacons and shops are not read
     * here.
     */
    public IndoorLayer(Cursor cur) {
        dbId = cur.getInt(cur.getColumnIndexOrThrow(IndoorLayerTable._id.name()));
        serverId = cur.getInt(cur.getColumnIndexOrThrow(IndoorLayerTable.serverId.name()));
        mapId = cur.getInt(cur.getColumnIndexOrThrow(IndoorLayerTable.mapId.name()));
        floorNumber = cur.getInt(cur.getColumnIndexOrThrow(IndoorLayerTable.floorNumber.name()));
        imageHash = cur.getString(cur.getColumnIndexOrThrow(IndoorLayerTable.imageHash.name()));
        lengthX = cur.getInt(cur.getColumnIndexOrThrow(IndoorLayerTable.lengthX.name()));
        lengthY = cur.getInt(cur.getColumnIndexOrThrow(IndoorLayerTable.lengthY.name()));
    }

    /**
     * Returns the local row id, not serverId; a layer built only by Gson reports 0.
     */
    public int getId() {
        return dbId;
    }

    public int getServerId() {
        return serverId;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public String getImageHash() {
        return imageHash;
    }

    public int getLengthX() {
        return lengthX;
    }

    public int getLengthY() {
        return lengthY;
    }

    public List<IndoorBeacon> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<IndoorBeacon> beacons) {
        this.beacons = beacons;
    }

    public List<IndoorShop> getShops() {
        return shops;
    }

    public void setShops(List<IndoorShop> shops) {
        this.shops = shops;
    }
}
