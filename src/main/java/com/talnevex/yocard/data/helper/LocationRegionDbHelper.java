package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.LocationRegionTable;
import com.talnevex.yocard.entries.LocationRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the location region table. Rows are matched by server id, not by local _id.
 */
public class LocationRegionDbHelper {
	
	private static final String TAG = LocationRegionDbHelper.class.getSimpleName();
	
	/**
	 * Add location region to the local data base.
	 * 
	 * @param contentResolver
	 * @param locationRegion
	 * @return - content uri of added location region, or null
	 * @throws SQLException
	 */
	public static Uri insert(ContentResolver contentResolver, LocationRegion locationRegion) throws SQLException {
		// No existence check is made here; update() is the path that matches an existing row by
		// server id.
		ContentValues initialValues = new ContentValues();
		initialValues.put(LocationRegionTable.actionType.name(), locationRegion.getActionType());
		initialValues.put(LocationRegionTable.entityId.name(), locationRegion.getEntityId());
		initialValues.put(LocationRegionTable.serverId.name(), locationRegion.getServerId());
		initialValues.put(LocationRegionTable.major.name(), locationRegion.getMajor());
		initialValues.put(LocationRegionTable.messageText.name(), locationRegion.getMessageText());
		initialValues.put(LocationRegionTable.minIntervalOccurrenceMinutes.name(), locationRegion.getMinIntervalOccurrenceMinutes());
		initialValues.put(LocationRegionTable.minor.name(), locationRegion.getMinor());
		initialValues.put(LocationRegionTable.proximityUUID.name(), locationRegion.getProximityUUID());
		initialValues.put(LocationRegionTable.dateOfLastShow.name(), locationRegion.getDateOfLastShow());
		return contentResolver.insert(ProviderContract.LocationRegion.CONTENT_URI, initialValues);
	}
	
	/**
	 * Get location region data base count.
	 * 
	 * @param resolver
	 * @return
	 */
	public static int getCount(ContentResolver resolver) {
		int result = 0;
		// The COUNT(*) projection returns one row whose column 0 holds the count. Returns 0 when
		// the cursor is null or empty.
		Cursor cur = resolver.query(ProviderContract.LocationRegion.CONTENT_URI,new String[]{"COUNT(*) as count"},null,null,null);
		if (cur!=null) {
			if (cur.moveToNext()) result=cur.getInt(0);
			cur.close();
		}
		return result;
	}

	/**
	 * Verifies whether a {@link LocationRegion} belonging to a given server id is present in the local database.
	 * 
	 * @param serverId - server id
	 * @return Boolean - true when exist
	 */
	public static boolean existWithServerId(ContentResolver contentResolver, int serverId) {
		// -1 stands for "no server id" and is answered false without querying.
		if (serverId==-1) return false;
		boolean result = false;
		Cursor cur = contentResolver.query(ProviderContract.LocationRegion.CONTENT_URI, new String[]{BaseColumns._ID}, LocationRegionTable.serverId+"=?", new String[]{Integer.toString(serverId)}, null);
		if (cur!=null) {
			result=cur.moveToFirst();
			cur.close();
		}
		return result;
	}
	
	/**
	 * Update the {@link LocationRegion} with the same server id in the local database.
	 * 
	 * @see LocationRegionDbHelper#existWithServerId(ContentResolver, int)
	 * @see LocationRegionDbHelper#insert(ContentResolver, LocationRegion)
	 * 
	 * @param contentResolver - android content resolver
	 * @param locationRegion - location region with server id
	 */
	public static void update(ContentResolver contentResolver, LocationRegion locationRegion) {
		// A null region is ignored. The row is rewritten only when one with the same server id
		// exists, and nothing is inserted otherwise. A server id of -1 therefore never updates
		// anything.
		if (locationRegion == null) return;
		if (existWithServerId(contentResolver, locationRegion.getServerId())) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(LocationRegionTable.actionType.name(), locationRegion.getActionType());
			initialValues.put(LocationRegionTable.entityId.name(), locationRegion.getEntityId());
			// The server id is written back with the same value it was matched on.
			initialValues.put(LocationRegionTable.serverId.name(), locationRegion.getServerId());
			initialValues.put(LocationRegionTable.major.name(), locationRegion.getMajor());
			initialValues.put(LocationRegionTable.messageText.name(), locationRegion.getMessageText());
			initialValues.put(LocationRegionTable.minIntervalOccurrenceMinutes.name(), locationRegion.getMinIntervalOccurrenceMinutes());
			initialValues.put(LocationRegionTable.minor.name(), locationRegion.getMinor());
			initialValues.put(LocationRegionTable.proximityUUID.name(), locationRegion.getProximityUUID());
			initialValues.put(LocationRegionTable.dateOfLastShow.name(), locationRegion.getDateOfLastShow());
			contentResolver.update(ProviderContract.LocationRegion.CONTENT_URI, initialValues,
					LocationRegionTable.serverId+"=?", 
					new String[]{Integer.toString(locationRegion.getServerId())});
		}
	}

	/**
	 * Remove location region by server id from table.
	 * 
	 * @param serverId
	 * @return - number of deleted rows, or -1 when serverId is null
	 */
	public static int removeByServerId(ContentResolver resolver, Integer serverId) {
		// A null serverId returns -1 without touching the provider. Otherwise the result is the
		// deleted row count, which is 0 when nothing matched.
		return serverId==null ? -1 : resolver.delete(
				ProviderContract.LocationRegion.CONTENT_URI, 
				LocationRegionTable.serverId+"=?", 
				new String[]{serverId.toString()});
	}
	
	/**
	 * Get from the local database location regions
	 * 
	 * @param resolver - android content resolver
	 * @return - list of location regions
	 */
	public static List<LocationRegion> getLocationRegions(ContentResolver resolver){
		// Always returns a list, which is empty when the cursor is null or has no rows.
		final List<LocationRegion> ids = new ArrayList<>();
		final Cursor cur = resolver.query(ProviderContract.LocationRegion.CONTENT_URI,
				null,	null,	null,	null);
		if(null != cur) {
			while (cur.moveToNext()) {
				LocationRegion locationRegion = new LocationRegion(cur);
				ids.add(locationRegion);
			}
			cur.close();
		}
		return ids;
	}	
	
	/**
	 * Get location region from database by server id
	 * 
	 * @param serverId - server id of the location region
	 * @return - the location region or null
	 */
	public static LocationRegion getLocationRegionByServerId(ContentResolver resolver, String serverId) {
		LocationRegion result = null;
		// When several rows share the server id, only the first one returned is used.
		Cursor cursor= resolver.query(ProviderContract.LocationRegion.CONTENT_URI, null, 
				LocationRegionTable.serverId+"=?", new String[]{serverId}, null);
		if (cursor!=null) {
			if (cursor.moveToFirst())
				result = new LocationRegion(cursor);
			cursor.close();
		}
		return result;
	}
}
