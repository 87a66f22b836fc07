/*
 * Requests check-in places near a latitude and longitude and exposes them as a MatrixCursor whose
 * columns are the RequestFields names in declaration order. Parameters are built once in the
 * constructor and stored through setRequestParameters. Each object in "Data" becomes one cursor
 * row, and getEmptyCursor offers the same columns with no rows.
 */
package com.talnevex.yocard.remote;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCheckinListRequest extends BaseRequest<Cursor> {

	public static final String REQUEST = "GetCheckinList";
	
	public GetCheckinListRequest(double latitude, double longitude) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		
		JSONObject json = new JSONObject();
		try {
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
			
		} catch (JSONException e) {
			// A JSONException is only logged; the object is still stored with whatever fields were
			// put before the failure.
			Utils.logError(REQUEST, e);
		}
		setRequestParameters(json);
	}
	
	@Override
	protected Cursor parseJson(JSONObject jsonResponse) throws JSONException, RemoteException {
		// Stays null when "Data" is empty, so callers get null rather than an empty cursor;
		// getEmptyCursor supplies one with matching columns.
		MatrixCursor cursor=null;
		
		RequestFields[] fields = RequestFields.values();
		
		String[] columnNames = new String[fields.length];
		
		for(int i=0;i<columnNames.length;i++) {
			columnNames[i] = fields[i].name();
		}
		
		JSONArray jsonDataArray = jsonResponse.getJSONArray("Data");
		if(jsonDataArray != null && jsonDataArray.length()>0) {
					
			// Capacity is set to the number of places, e.g. 3 objects in "Data" give a cursor
			// sized for 3 rows.
			cursor = new MatrixCursor(columnNames, jsonDataArray.length());
			
			for(int i=0; i<jsonDataArray.length(); i++) {
				JSONObject jsonShop = jsonDataArray.getJSONObject(i);
				
				MatrixCursor.RowBuilder newRow = cursor.newRow();
				
				for(String colunm : columnNames) {
					// the "_id" column is filled from the place id
					if(colunm.equals("_id")) {
						newRow.add(jsonShop.get(RequestFields.PlaceId.name()));
					} else {
						// get throws JSONException if any column other than "_id" is absent from a
						// place object, which fails the whole parse.
						newRow.add(jsonShop.get(colunm));
					}
				}
			}
		}
		
		return cursor;
	}

	public static Cursor getEmptyCursor() {
		RequestFields[] fields = RequestFields.values();
		
		String[] columnNames = new String[fields.length];
		
		for(int i=0;i<columnNames.length;i++) {
			columnNames[i] = fields[i].name();
		}
		
		return new MatrixCursor(columnNames, 0);
	}

	/**
	 * Constant order fixes the cursor's column order, and each constant other than "_id" must be
	 * present as a key in every "Data" object.
	 */
	public static enum RequestFields {
		_id,
		CanReceivePoints,
		CheckinCount,
		Distance,
		ImageHash,
		IsParticipant,
		LastCheckinDate,
		Latitude,
		Location,
		Longitude,
		Name,
		PlaceId,
		PointBonus,
		Description
	}

}
