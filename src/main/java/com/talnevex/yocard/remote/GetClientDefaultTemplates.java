/*
 * Fetches the templates attached to a server client and maps each into a ContentValues keyed by
 * the TemplatesTable column names. The parameter object is built once in the constructor and
 * returned as-is by getRequestParameters, so every call shares that one JSONObject. A
 * JSONException while building it is rethrown as RemoteException rather than logged.
 */
package com.talnevex.yocard.remote;

import android.content.ContentValues;

import com.talnevex.yocard.data.table.TemplatesTable;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Запрос на получение всех темплейтов, прикрепленных к клиенту на сервере
 * 
 * GetClientDefaultTemplates(string clientApplicationIdentifier, int clientId)
 * 
 */
public class GetClientDefaultTemplates extends BaseRequest<List<ContentValues>> {

	private static final String REQUEST = "GetClientDefaultTemplates";
	/**
	 * Filled in the constructor with clientId and the current user's client application
	 * identifier.
	 */
	private JSONObject mRequest;

	public GetClientDefaultTemplates(int serverClientId) throws RemoteException {
		super(REQUEST.toLowerCase(), REQUEST + "Result");
		mRequest = new JSONObject();
		try {
			mRequest.put("clientId", serverClientId);
			mRequest.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
		} catch (JSONException e) {
			// Construction fails outright, so a caller never holds a request with incomplete
			// parameters.
			throw new RemoteException(e.toString(), e);
		}
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		return mRequest;
	}

	@Override
	protected List<ContentValues> parseJson(JSONObject json) throws JSONException, RemoteException {
		List<ContentValues> resultValues = Lists.newArrayList();
		// getJSONArray throws when "Data" is absent; an empty array gives an empty list.
		JSONArray dataArray = json.getJSONArray("Data");

		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject template = dataArray.getJSONObject(i);
			ContentValues values = new ContentValues();
			// Missing numeric or string fields become 0 or "" through optInt and optString.
			values.put(TemplatesTable.template_id.name(), template.optInt("Id"));
			values.put(TemplatesTable.name.name(), template.optString("Name"));
			values.put(TemplatesTable.description.name(), template.optString("Description"));
			values.put(TemplatesTable.tag_hash.name(), template.optString("TagHash"));
			values.put(TemplatesTable.front_image_hash.name(),
					template.optString("FrontImageHash", ""));
			values.put(TemplatesTable.back_image_hash.name(), template.optString("BackImageHash", ""));
			// CustomNumber is stored as true when the template does not include it.
			values.put(TemplatesTable.custom_number.name(),
					template.optBoolean("CustomNumber", true));

			resultValues.add(values);
		}

		return resultValues;
	}

}
