/*
 * Downloads the application configuration list and applies the entries it recognises as side
 * effects: customer status and customer id go onto the current User, and the base message CSS goes
 * into shared preferences. Entries with any other name are skipped. The parse result is true
 * whenever the loop completes; the real output is the updated state.
 */
package com.talnevex.yocard.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.util.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConfigurationRequest extends BaseRequest<Boolean> {

	private static final String REQUEST = "GetApplicationConfig";

	private final Context context;

	public GetConfigurationRequest(Context context, User user) {
		super(REQUEST.toLowerCase(), REQUEST + "Result");

		this.context = context;
	}

	@Override
	protected Boolean parseJson(JSONObject jsonResponse) throws JSONException, RemoteException {
		User user = User.get();

		JSONArray configs = jsonResponse.getJSONArray("ConfigList");
		for (int i = 0; i < configs.length(); i++) {
			JSONObject conf = configs.getJSONObject(i);
			String name = conf.getString("Name");

			// Status defaults to 1 when Value is missing or not a number, and is written only when
			// it differs from the stored one.
			if (name.equals("UserSettings:CustomerStatus")) {
				int userStatus = conf.optInt("Value", 1);

				if (user.getStatus() != userStatus) {
					user.setStatus(userStatus);
				}
			} else if (name.equals(context.getString(R.string.user_settings_customer_id))) {
				int customerId = conf.optInt("Value", -1);

				if (user.getCustomerId() != customerId) {
					user.setCustomerId(customerId);
				}
			} else {
				// The CSS key is looked up only for names that matched neither earlier branch.
				String messageCssKey = context.getString(R.string.preference_key_base_message_css);
				if (name.equals(messageCssKey)) {
					SharedPreferences pref = Preferences.from(context);
					String newMessageCss = conf.optString("Value", "");

					// Compares against "" when no CSS is stored yet, so an empty server value on a
					// fresh install writes nothing.
					if (!pref.getString(messageCssKey, "").equals(newMessageCss)) {
						Preferences.set(pref, messageCssKey, newMessageCss);
					}
				}
			}
		}

		return true;
	}

	@Override
	protected JSONObject getRequestParameters() throws RemoteException, JSONException {
		User user = User.get();
		// Checked first so a missing user surfaces as RemoteException before any JSON is built.
		if (user == null)
			throw new RemoteException("GetApplicationConfig: User can't be null!");
		JSONObject json = new JSONObject();
		json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
		return json;
	}

}
