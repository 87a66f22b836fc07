/*
 * Requests an image by numeric id, image type and target size, and returns the response body as a
 * stream. The constructor builds the JSON parameters once. execute posts them to each configured
 * API base URL in order until one responds, then maps a total failure to a localized
 * RemoteException chosen by a connectivity check.
 */
package com.talnevex.yocard.remote;

import android.content.Context;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class GetImageStreamRequest extends BaseRequest<InputStream> {
    private static final String REQUEST = "GetImageStream";

    /**
     * Built in the constructor so execute does no JSON work. If a put fails, the error is only
     * logged, and the object is sent with the keys added before the failure.
     */
    private JSONObject params;

    public GetImageStreamRequest(int id, GetImageRequest.ImageType imageType, int width, int height) {
        super(REQUEST.toLowerCase(), "GetImageStreamResult");

        params = new JSONObject();
        try {
            params.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
            params.put("id", id);
            // The enum's ordinal is sent, so reordering the ImageType constants changes the value
            // the server receives.
            params.put("imageType", imageType.ordinal());
            params.put("width", width);
            params.put("height", height);
        } catch (JSONException e) {
            Utils.logError(REQUEST, e.getMessage(), e);
        }
    }

    @Override
    public InputStream execute() throws RemoteException {
        int numProbes = 0;
        HttpResponse response = null;
        Context mContext = App.get();

        // The same request object is reused; only its URI changes for each base URL.
        HttpRequestBase request = createPostWithParameters(params);
        String[] apis = Config.getUrlApis();
            for (String apiUrl: apis){
                request.setURI(buildApiUri(apiUrl));
                try {
                    response = mHttpClient.execute(request);
                    break;
                } catch (ClientProtocolException e) {
                    Utils.logError("REQUEST", "Error retrive " + apiUrl + "/" + REQUEST.toLowerCase() + ", " + e.getMessage());
                } catch (IOException e) {
                    Utils.logError("REQUEST", "Error retrive " + apiUrl + "/" + REQUEST.toLowerCase() + ", " + e.getMessage());
                    }
                // Runs after every failed attempt, because a successful call breaks out first. An
                // exception not caught here, such as IllegalStateException, leaves execute
                // immediately.
                numProbes++;
            }
            // An empty URL list also throws here, since both counts are 0 and response is null.
            if(numProbes == apis.length && response == null){
                if(!Utils.checkInternet(mContext, 0)){
                    throw new RemoteException(mContext.getString(R.string.err_connect_title) +
                            "\n" + mContext.getString(R.string.err_connect_message));
                }else if(!Utils.checkHost("google.com.ua")){
                    throw new RemoteException(mContext.getString(R.string.err_connect_title) +
                            "\n" + mContext.getString(R.string.err_connect_message));
                }else{
                    throw new RemoteException(mContext.getString(R.string.err_connect_to_service_title) +
                            "\n" + mContext.getString(R.string.err_connect_to_service_message));
                }
            }

        InputStream is = null;

        // A failure reading the entity is logged, and null is returned instead of a stream.
        if (response != null) {
            try {
                is = response.getEntity().getContent();
            } catch (IllegalStateException e) {
                Utils.logError(REQUEST, e);
            } catch (IOException e) {
                Utils.logError(REQUEST, e);
            }
        }
        return is;
    }
}
