/*
 * Fetches the application preconfiguration and stores it in the shared Config: the country list,
 * an offer link and the release notes. The request carries the device id, the app version, a
 * platform type and the device language. parseJson writes each part into Config in turn and
 * returns true once all are set.
 */
package com.talnevex.yocard.remote;

import android.content.Context;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.entries.Country;
import com.talnevex.yocard.entries.ReleaseNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPreConfigurationRequest extends BaseRequest<Boolean> {

    private String deviceIdentifier;
    private Context mContext;

    public GetPreConfigurationRequest(Context context, String deviceIdentifier) {
        super("getapplicationpreconfig", "GetApplicationPreConfigResult");
        // The id that is sent is read from Config.getDeviceId for the given context.
        this.deviceIdentifier = Config.getDeviceId(context);
        this.mContext = context;
    }

    @Override
    protected Boolean parseJson(JSONObject jsonResponse) throws JSONException, RemoteException {
        // Config is updated step by step. If a later key is missing, getJSONArray or getString
        // throws after the countries, and possibly the offer link, have already been stored.
        Config config = Config.get(mContext);
        final JSONArray jsonCountries = jsonResponse.getJSONArray("Countries");
        List<Country> countries_names = new ArrayList<Country>();
        for(int i = 0; i < jsonCountries.length(); i++){
            countries_names.add(new Country(jsonCountries.optJSONObject(i)));
        }
        config.setCountries(countries_names);
        config.setOfferLink(jsonResponse.getString("OfferLink"));
        final JSONArray jsonNotes = jsonResponse.getJSONArray("ReleaseNotes");
        List<ReleaseNote> notes = new ArrayList<ReleaseNote>();
        for(int i = 0; i < jsonNotes.length(); i++){
            notes.add(new ReleaseNote(jsonNotes.getJSONObject(i)));
        }
        config.setReleaseNotes(notes);
        return true;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceIdentifier", deviceIdentifier);
        json.put("Version", Constants.APP_VERSION_NAME);
        // The platform type is sent as a string value, not as a number.
        json.put("platformType", "2");
        // Only the language code of the default locale is sent, such as "en", without the country
        // part.
        json.put("culture", Locale.getDefault().getLanguage());
        return json;
    }
}
