/*
 * Sends a log of social posts. The constructor builds the whole JSON body at once and hands it to
 * setRequestParameters, with one "posts" entry per SocialMessage carrying its social type, message
 * type, posted data and card hash. The reply is reported as success without inspection.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSocialMessageLog extends BaseRequest<Boolean> {

    private static final String REQUEST = "SocialPostLog";

    /**
     * With no messages the body still goes out, with "posts" as an empty array.
     */
    public SendSocialMessageLog(SocialMessage... msgs) {
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        JSONObject json = new JSONObject();
        try {
            JSONArray posts = new JSONArray();
            for (SocialMessage mes : msgs) {
                JSONObject post = new JSONObject();
                post.put("SocialType", mes.getSocialType());
                post.put("SocialMessageType", mes.getSocialMessageType());
                post.put("PostedData", mes.getPostedData());
                post.put("CardHash", mes.getCardHash());
                posts.put(post);
            }
            json.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            json.put("posts", posts);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e);
        }
        setRequestParameters(json);
    }

    @Override
    protected Boolean parseJson(JSONObject response) throws JSONException, RemoteException {
        return true;
    }

}
