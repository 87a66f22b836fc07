/*
 * Fetches release notes for the given user and replaces the notes held in Config with them.
 * parseJson returns true after storing them and throws JSONException if "Notes" is absent.
 */
package com.talnevex.yocard.remote;

import android.content.Context;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.entries.ReleaseNote;
import com.talnevex.yocard.entries.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReleaseNotesRequest extends BaseRequest<Boolean> {

    private Context mContext;
    private User mUser;

    public GetReleaseNotesRequest(Context context, User user) {
        super("getreleasenotes", "GetReleaseNotesResult");
        this.mContext = context;
        this.mUser = user;
    }

    @Override
    protected Boolean parseJson(JSONObject jsonResponse) throws JSONException, RemoteException {
        Config config = Config.get(mContext);
        final JSONArray jsonNotes = jsonResponse.getJSONArray("Notes");
        List<ReleaseNote> notes = new ArrayList<ReleaseNote>();
        // getJSONObject throws on an entry that is not an object. One bad note therefore fails the
        // whole parse, and because setReleaseNotes runs only after the loop, Config keeps its
        // previous notes.
        for(int i = 0; i < jsonNotes.length(); i++){
            notes.add(new ReleaseNote(jsonNotes.getJSONObject(i)));
        }
        config.setReleaseNotes(notes);
        return true;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        JSONObject json = new JSONObject();
        json.put("clientApplicationIdentifier", mUser.getClientAppIdentifier());
        return json;
    }
}
