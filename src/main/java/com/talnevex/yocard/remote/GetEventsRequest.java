/*
 * Asks the server for events, sending the client application identifier and, when one is saved,
 * the last known location. Each object in the reply's "Data" array becomes a ServerEvent holding
 * only its TypeId and ObjectId. The location is read at construction time, so a request built
 * before any location is saved goes out without coordinates even if one is saved later.
 */
package com.talnevex.yocard.remote;

import android.location.Location;

import com.talnevex.yocard.entries.ServerEvent;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEventsRequest extends BaseRequest<List<ServerEvent>> {

	private static final String REQUEST = "GetEvents";
	
	public GetEventsRequest() {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		
		// getContext() is called inside the constructor, after the superclass constructor has run.
		Location lastLocation = LocationHelper.getLastSavedLocation(getContext());
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
			// Latitude and longitude are sent together or not at all.
			if(lastLocation != null) {
				json.put("latitude", lastLocation.getLatitude());
				json.put("longitude", lastLocation.getLongitude());
			} 
		} catch (JSONException e) {
			Utils.logError(REQUEST, e);
		}
		setRequestParameters(json);
	}	

	@Override
	protected List<ServerEvent> parseJson(JSONObject json) throws JSONException, RemoteException {
		List<ServerEvent> resultat = new ArrayList<ServerEvent>();
		JSONArray jsonEvents = json.optJSONArray("Data");

		for(int i=0; i<jsonEvents.length(); i++) {
			JSONObject jsonEvent = jsonEvents.getJSONObject(i);

			ServerEvent event = new ServerEvent();
			// getInt throws JSONException when TypeId or ObjectId is missing or not numeric,
			// failing the whole list.
			event.typeId = jsonEvent.getInt("TypeId");
			event.objectId = jsonEvent.getInt("ObjectId");

			resultat.add(event);
		}
		
		return resultat;
	}

}
