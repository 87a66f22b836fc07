/*
 * Keeps one layout string per object in the provider's card layouts table, keyed by object_id plus
 * the ordinal of a LayoutType. addLayout and updateLayout both call exist on that key first, so an
 * insert only runs for a new key and an update only for a stored one. getLayoutText reads the text
 * back, and getCardFieldValue reads one column of one card row.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LayoutsTable;
import com.talnevex.yocard.data.table.TableField;

public class LayoutsDbHelper {
	
	private static final String TAG = "LayoutsDbHelper";
	
	/**
	 * Inserts a layout for the given object, unless one already exists.
	 * 
	 * @return inserted uri, or null when the layout already exists
	 */
	public static Uri addLayout(ContentResolver contentResolver, 
			LayoutType type, 
			int objectId, 
			String layout) {		
		
		// Stays null when a row for this key is already stored, so a caller gets null for a
		// skipped insert.
		Uri inserted = null;
		boolean exist=exist(contentResolver, objectId, type);
		if (!exist) {
			ContentValues values = new ContentValues();
			values.put(LayoutsTable.object_id.name(), objectId);
			// The enum ordinal is what is stored and matched, so reordering the LayoutType
			// constants would change which rows a key finds; Card is 0.
			values.put(LayoutsTable.object_type.name(), type.ordinal());
			values.put(LayoutsTable.layout.name(), layout);
			inserted = contentResolver.insert(ProviderContract.Cards.CARDS_LAYOUTS_URI, values);
		}
		return inserted;		
	}
	
	public static int updateLayout(ContentResolver contentResolver, 
			LayoutType type, 
			int objectId, 
			String layout) {
		
		// -1 means no row matched the key, as distinct from the row count the resolver reports
		// once the update runs.
		int result=-1;
		boolean exist=exist(contentResolver, objectId, type);
		if (exist) {
			ContentValues values = new ContentValues();
			values.put(LayoutsTable.layout.name(), layout);
			result = contentResolver.update(ProviderContract.Cards.CARDS_LAYOUTS_URI, values, 
					LayoutsTable.object_id+"=? AND "+LayoutsTable.object_type+"=?", 
					new String[]{Integer.toString(objectId), Integer.toString(type.ordinal())});			
		}		
		return result;	
	}
	
	public static String getLayoutText(ContentResolver contentResolver, LayoutType type, int objectId) {
		String result = null;
		// Rows whose layout is NULL are left out, so such a row yields null just as a missing row
		// does.
		Cursor cursor = contentResolver.query(ProviderContract.Cards.CARDS_LAYOUTS_URI, null, 
				LayoutsTable.object_id+"=? AND "+LayoutsTable.object_type+"=? AND "+LayoutsTable.layout+" NOT NULL", 
				new String[]{Integer.toString(objectId), Integer.toString(type.ordinal())}, null);
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndexOrThrow(LayoutsTable.layout.name()));
			}
			cursor.close();
		}
		return result;
	}

	
	/**
	 * Checks whether a layout exists for the given object and type.
	 */
	public static boolean exist(ContentResolver resolver, int objectId, LayoutType type) {
				
		boolean result = false;		
		Cursor cur = resolver.query(ProviderContract.Cards.CARDS_LAYOUTS_URI, new String[]{BaseColumns._ID}, 
				LayoutsTable.object_id+"=? AND "+LayoutsTable.object_type+"=?", 
				new String[]{
					Integer.toString(objectId), 
					Integer.toString(type.ordinal())}, null);		
		if (cur!=null) {
			// Only the _ID column is fetched; the result is true as soon as one matching row is
			// found, and false on no rows or a null cursor.
			result=cur.moveToFirst();		
			cur.close();
		}
		return result;		
	}

	public static enum LayoutType {
		Card,
	}
	
	public static enum LayoutPropertyType {
		Text,
	}
	
	public static String getCardFieldValue(ContentResolver resolver, TableField dbField, int cardId, LayoutPropertyType valueType) {
		String result = null;
		
		Cursor cursor = resolver.query(ProviderContract.Cards.CONTENT_URI, null, CardsTable._id+"=?", new String[]{Integer.toString(cardId)}, null);
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				// Each LayoutPropertyType currently reads the column as a string via
				// getColumnIndexOrThrow, which throws when dbField names no column in the card
				// row.
				switch (valueType) {
				case Text:
					result = cursor.getString(cursor.getColumnIndexOrThrow(dbField.name()));
					break;
				default:
					result = cursor.getString(cursor.getColumnIndexOrThrow(dbField.name()));
				}

			}
			cursor.close();
		}
		return result;
	}
}
