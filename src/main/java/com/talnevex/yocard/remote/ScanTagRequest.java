/*
 * Sends a scanned tag string with the current user's client identifier and returns the reply
 * object as is, leaving its interpretation to the caller; parameters are fixed in the constructor.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanTagRequest extends BaseRequest<JSONObject> {
    private static final String REQUEST = "ScanTag";

    public ScanTagRequest(String scannedTag) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        JSONObject json = new JSONObject();
        try {
            json.put("tag", scannedTag);
            json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(json);
    }

    /**
     * No parsing happens here: callers get the raw result object and must read its fields
     * themselves.
     */
    @Override
    protected JSONObject parseJson(JSONObject json) throws JSONException, RemoteException {
        return json;
    }
}
