/*
 * Checks the user in at a place with coordinates. The reply's "Data" object is turned into
 * ContentValues keyed by the RequestFields names. getEmptyCursor offers a zero-row cursor whose
 * columns use the same names.
 */
package com.talnevex.yocard.remote;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinRequest extends BaseRequest<ContentValues> {

    public static final String REQUEST = "Checkin";

    public CheckinRequest(int placeId, double latitude, double longitude) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("placeId", placeId);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }

        setRequestParameters(jsonObject);
    }

    @Override
    protected ContentValues parseJson(JSONObject result) throws JSONException, RemoteException {
        ContentValues retValue = new ContentValues();
        // getJSONObject throws when "Data" is absent, and parse turns that into RemoteException.
        JSONObject data = result.getJSONObject("Data");
        // A missing message becomes an empty string and missing points become 0, so both keys are
        // always present in the result.
        retValue.put(RequestFields.MessageForPost.name(), data.optString(RequestFields.MessageForPost.name()));
        retValue.put(RequestFields.Points.name(), data.optInt(RequestFields.Points.name(), 0));
        return retValue;
    }
    
    /**
     * The columns follow enum order (_id, MessageForPost, Points), and the cursor is created with
     * an initial capacity of 0.
     */
    public static Cursor getEmptyCursor(){
        RequestFields[] ids = RequestFields.values();
        String[] names = new String[ids.length]; 
        for (int i=0;i<names.length;i++){
            names[i] = ids[i].name(); 
        }
        return new MatrixCursor(names, 0);
    }

    /**
     * Serves as both cursor column names and ContentValues keys; parseJson never fills _id.
     */
    public enum RequestFields {
        _id,
        MessageForPost,
        Points
    }
}
