/*
 * Retrieves the list of countries and wraps each element of the reply's "Countries" array in a
 * Country, keeping server order. No parameters are sent.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.Country;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCountriesRequest extends BaseRequest<List<Country>> {

	public GetCountriesRequest() {
		super("getcountries", "GetCountriesResult");
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		return null;
	}

	@Override
	protected List<Country> parseJson(JSONObject json) throws JSONException, RemoteException {
		// getJSONArray throws JSONException when "Countries" is missing, so parsing fails rather
		// than giving an empty list.
		JSONArray countries = json.getJSONArray("Countries");
		List<Country> countries_names = new ArrayList<Country>();
		for (int i = 0; i < countries.length(); i++) {
			countries_names.add(new Country(countries.optJSONObject(i)));
		}
		return countries_names;
	}

}
