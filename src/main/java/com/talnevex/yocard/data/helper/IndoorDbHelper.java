/*
 * Stores indoor maps through the content provider as a tree of map, categories and layers, where
 * each layer holds beacons and shops. Saving starts at the map row, parses each inserted row's id
 * from the returned Uri and writes it into the child objects as their foreign key before inserting
 * them. Loading runs in reverse: getMapByServerId reads the map, then its categories and layers,
 * and every layer then loads its shops and beacons. Beacon UUIDs are stored lower-cased, and the
 * UUID lookup lower-cases its argument to match.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.IndoorBeaconTable;
import com.talnevex.yocard.data.table.IndoorLayerTable;
import com.talnevex.yocard.data.table.IndoorMapCategoryTable;
import com.talnevex.yocard.data.table.IndoorMapTable;
import com.talnevex.yocard.data.table.IndoorShopTable;
import com.talnevex.yocard.entries.indoor.IndoorBeacon;
import com.talnevex.yocard.entries.indoor.IndoorLayer;
import com.talnevex.yocard.entries.indoor.IndoorMap;
import com.talnevex.yocard.entries.indoor.IndoorMapCategory;
import com.talnevex.yocard.entries.indoor.IndoorShop;

import java.util.ArrayList;
import java.util.List;

public class IndoorDbHelper {


    /**
     * Returns true once the map row is inserted and yields an id other than -1, even if some child
     * inserts return null. A null map or a null Uri gives false, and nothing else is written.
     */
    public static boolean saveMap(ContentResolver contentResolver, IndoorMap i_map) throws SQLException {
        Uri mapUri = insertMap(contentResolver, i_map);
        if (mapUri != null) {
            // The new row id comes from the last path segment of the returned Uri and is narrowed
            // to int. That id becomes the mapId of every category and layer.
            int mapId = (int) ContentUris.parseId(mapUri);
            if (mapId != -1) {
                saveCategories(contentResolver, i_map.getIndoorCategories(), mapId);
                saveLayer(contentResolver, i_map.getIndoorLayers(), mapId);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every row from all five indoor tables, since each delete has a null selection.
     */
    public static void deleteAllIndoorData(ContentResolver contentResolver) {
        contentResolver.delete(ProviderContract.IndoorMap.CONTENT_URI, null, null);
        contentResolver.delete(ProviderContract.IndoorMapCategory.CONTENT_URI, null, null);
        contentResolver.delete(ProviderContract.IndoorLayer.CONTENT_URI, null, null);
        contentResolver.delete(ProviderContract.IndoorBeacon.CONTENT_URI, null, null);
        contentResolver.delete(ProviderContract.IndoorShop.CONTENT_URI, null, null);
    }

    private static Uri insertMapCategory(ContentResolver contentResolver, IndoorMapCategory i_category) throws SQLException {
        // Each insert helper returns null for a null entry without touching the provider.
        // Otherwise it returns the provider's insert Uri.
        if (i_category == null) return null;

        ContentValues cv = new ContentValues();
        cv.put(IndoorMapCategoryTable.name.name(), i_category.getName());
        cv.put(IndoorMapCategoryTable.serverId.name(), i_category.getServerId());
        cv.put(IndoorMapCategoryTable.mapId.name(), i_category.getIndoorMapId());
        Uri uri = contentResolver.insert(ProviderContract.IndoorMapCategory.CONTENT_URI, cv);
        return uri;
    }

    private static Uri insertBeacon(ContentResolver contentResolver, IndoorBeacon i_beacon) throws SQLException {
        if (i_beacon == null) return null;

        ContentValues cv = new ContentValues();
        cv.put(IndoorBeaconTable.layerId.name(), i_beacon.getLayerId());
        cv.put(IndoorBeaconTable.serverId.name(), i_beacon.getServerId());
        cv.put(IndoorBeaconTable.major.name(), i_beacon.getMajor());
        cv.put(IndoorBeaconTable.minor.name(), i_beacon.getMinor());
        cv.put(IndoorBeaconTable.positionX.name(), i_beacon.getPositionX());
        cv.put(IndoorBeaconTable.positionY.name(), i_beacon.getPositionY());
        // An empty or null UUID leaves the column unset. Otherwise it is stored lower-case, which
        // is the form getBeacon searches for.
        if (!TextUtils.isEmpty(i_beacon.getProximityUUID()))
            cv.put(IndoorBeaconTable.proximityUUID.name(), i_beacon.getProximityUUID().toLowerCase());

        Uri uri = contentResolver.insert(ProviderContract.IndoorBeacon.CONTENT_URI, cv);
        return uri;
    }

    private static Uri insertShop(ContentResolver contentResolver, IndoorShop i_shop) throws SQLException {
        if (i_shop == null) return null;

        ContentValues cv = new ContentValues();
        cv.put(IndoorShopTable.name.name(), i_shop.getName());
        cv.put(IndoorShopTable.serverCategoryIds.name(), i_shop.getServerCategoryIds());
        cv.put(IndoorShopTable.layerId.name(), i_shop.getLayerId());
        cv.put(IndoorShopTable.serverClientId.name(), i_shop.getServerClientId());
        cv.put(IndoorShopTable.serverId.name(), i_shop.getServerId());
        cv.put(IndoorShopTable.logoImageHash.name(), i_shop.getLogoImageHash());
        cv.put(IndoorShopTable.positionX.name(), i_shop.getPositionX());
        cv.put(IndoorShopTable.positionY.name(), i_shop.getPositionY());
        cv.put(IndoorShopTable.serverShopId.name(), i_shop.getServerShopId());
        Uri uri = contentResolver.insert(ProviderContract.IndoorShop.CONTENT_URI, cv);
        return uri;
    }

    private static Uri insertLayer(ContentResolver contentResolver, IndoorLayer i_layer) throws SQLException {
        if (i_layer == null) return null;
        ContentValues cv = new ContentValues();
        cv.put(IndoorLayerTable.serverId.name(), i_layer.getServerId());
        cv.put(IndoorLayerTable.mapId.name(), i_layer.getMapId());
        cv.put(IndoorLayerTable.floorNumber.name(), i_layer.getFloorNumber());
        cv.put(IndoorLayerTable.imageHash.name(), i_layer.getImageHash());
        cv.put(IndoorLayerTable.lengthX.name(), i_layer.getLengthX());
        cv.put(IndoorLayerTable.lengthY.name(), i_layer.getLengthY());
        Uri uri = contentResolver.insert(ProviderContract.IndoorLayer.CONTENT_URI, cv);
        return uri;
    }

    private static Uri insertMap(ContentResolver contentResolver, IndoorMap i_map) throws SQLException {
        if (i_map == null) return null;
        ContentValues cv = new ContentValues();
        cv.put(IndoorMapTable.serverId.name(), i_map.getServerId());
        cv.put(IndoorMapTable.name.name(), i_map.getName());
        cv.put(IndoorMapTable.statusId.name(), i_map.getStatusId());
        Uri uri = contentResolver.insert(ProviderContract.IndoorMap.CONTENT_URI, cv);
        return uri;
    }

    private static void saveCategories(ContentResolver contentResolver, List<IndoorMapCategory> mapCategories, int mapId) {
        // A null list or a parent id of 0 or -1 makes these save loops return without inserting
        // anything.
        if (mapCategories == null || mapId == 0 || mapId == -1) return;
        for (IndoorMapCategory mapCategory : mapCategories) {
            if (mapCategory == null) continue;
            // The caller's objects are changed in place: each one is given the new parent id
            // before being inserted, and null entries are skipped.
            mapCategory.setIndoorMapId(mapId);
            insertMapCategory(contentResolver, mapCategory);

        }
    }

    private static void saveLayer(ContentResolver contentResolver, List<IndoorLayer> layers, int mapId) {
        if (layers == null || mapId == 0 || mapId == -1) return;
        for (IndoorLayer layer : layers) {
            if (layer == null) continue;
            layer.setMapId(mapId);
            // Beacons and shops are written only after their layer's insert returns a Uri with an
            // id other than -1. If it doesn't, that layer's children are dropped.
            Uri layerUri = insertLayer(contentResolver, layer);
            if (layerUri != null) {
                int layerId = (int) ContentUris.parseId(layerUri);
                if (layerId != -1) {
                    saveBeacon(contentResolver, layer.getBeacons(), layerId);
                    saveShop(contentResolver, layer.getShops(), layerId);
                }
            }

        }
    }

    private static void saveBeacon(ContentResolver contentResolver, List<IndoorBeacon> beacons, int layerId) {
        if (beacons == null || layerId == 0 || layerId == -1) return;
        for (IndoorBeacon beacon : beacons) {
            if (beacon == null) continue;
            beacon.setLayerId(layerId);
            insertBeacon(contentResolver, beacon);
        }
    }

    private static void saveShop(ContentResolver contentResolver, List<IndoorShop> shops, int layerId) {
        if (shops == null || layerId == 0 || layerId == -1) return;
        for (IndoorShop shop : shops) {
            if (shop == null) continue;
            shop.setLayerId(layerId);
            insertShop(contentResolver, shop);
        }
    }

    /**
     * Returns null when no map row has this server id. When several rows have it, only the first
     * one read is used.
     */
    public static IndoorMap getMapByServerId(ContentResolver contentResolver, int serverId) {
        IndoorMap map = null;
        Cursor cursor = contentResolver.query(ProviderContract.IndoorMap.CONTENT_URI, null,
                IndoorMapTable.serverId + "=?", new String[]{String.valueOf(serverId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                map = new IndoorMap(cursor);
            }
            cursor.close();
        }

        if (map != null) {
            int mapId = map.getId();
            // A map id of 0 skips loading children, so the map is returned without its categories
            // or layers.
            if (mapId != 0) {
                List<IndoorMapCategory> mapCategories = getMapCategory(contentResolver, mapId);
                if (mapCategories != null) map.setIndoorCategories(mapCategories);

                List<IndoorLayer> layers = getLayer(contentResolver, mapId);
                if (layers != null) map.setIndoorLayers(layers);
            }
        }
        return map;
    }

    public static List<IndoorMapCategory> getMapCategory(ContentResolver contentResolver, int mapId) {
        List<IndoorMapCategory> mapCategories = new ArrayList<>();
        Cursor cursor = contentResolver.query(ProviderContract.IndoorMapCategory.CONTENT_URI, null,
                IndoorMapCategoryTable.mapId + "=?", new String[]{String.valueOf(mapId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mapCategories.add(new IndoorMapCategory(cursor));
            }
            cursor.close();
        }

        return mapCategories;
    }

    /**
     * Runs one query for the layers plus two for each layer, so three layers take seven queries. A
     * layer with no rows still gets empty shop and beacon lists, because getShops and getBeacon
     * return new lists rather than null.
     */
    public static List<IndoorLayer> getLayer(ContentResolver contentResolver, int mapId) {
        List<IndoorLayer> layers = new ArrayList<>();
        Cursor cursor = contentResolver.query(ProviderContract.IndoorLayer.CONTENT_URI, null,
                IndoorLayerTable.mapId + "=?", new String[]{String.valueOf(mapId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                IndoorLayer layer = new IndoorLayer(cursor);
                int layerId = layer.getId();
                List<IndoorShop> shops = getShops(contentResolver, layerId);
                if (shops != null) layer.setShops(shops);

                List<IndoorBeacon> beacons = getBeacon(contentResolver, layerId);
                if (beacons != null) layer.setBeacons(beacons);
                layers.add(layer);
            }
            cursor.close();
        }
        return layers;
    }

    public static List<IndoorShop> getShops(ContentResolver contentResolver, int layerId) {
        List<IndoorShop> shops = new ArrayList<>();
        Cursor cursor = contentResolver.query(ProviderContract.IndoorShop.CONTENT_URI, null,
                IndoorShopTable.layerId + "=?", new String[]{String.valueOf(layerId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                shops.add(new IndoorShop(cursor));
            }
            cursor.close();
        }
        return shops;
    }

    public static List<IndoorBeacon> getBeacon(ContentResolver contentResolver, int layerId) {
        List<IndoorBeacon> beacons = new ArrayList<>();
        Cursor cursor = contentResolver.query(ProviderContract.IndoorBeacon.CONTENT_URI, null,
                IndoorBeaconTable.layerId + "=?", new String[]{String.valueOf(layerId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                beacons.add(new IndoorBeacon(cursor));
            }
            cursor.close();
        }
        return beacons;
    }

    /**
     * Finds one beacon by UUID, major and minor. A null or empty UUID returns null without
     * querying.
     */
    public static IndoorBeacon getBeacon(ContentResolver cr, String proximityUuid, String major, String minor) {

        IndoorBeacon beacon = null;

        if (!TextUtils.isEmpty(proximityUuid)) {
            Cursor cursor = cr.query(ProviderContract.IndoorBeacon.CONTENT_URI, null,
                    IndoorBeaconTable.proximityUUID + "=?" + " AND " + IndoorBeaconTable.major + "=?" + " AND " + IndoorBeaconTable.minor + "=?", new String[]{proximityUuid.toLowerCase(), major, minor}, null);
            if (cursor != null) {
                // If several rows match, only the first one is used.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    beacon = new IndoorBeacon(cursor);
                }
                cursor.close();
            }
        }
        return beacon;
    }

}
