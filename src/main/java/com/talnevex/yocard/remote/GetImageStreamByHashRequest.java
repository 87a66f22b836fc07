/*
 * Fetches an image by its hash and returns the raw HTTP response body as a stream, trying each
 * configured API base URL in turn until one answers. execute validates the hash and width and
 * builds the JSON body through getRequestParameters, then posts it. If every URL fails, a
 * connectivity check decides which localized RemoteException to throw. The stream comes straight
 * from the response entity and is left open for the caller to read.
 */
package com.talnevex.yocard.remote;

import android.content.Context;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class GetImageStreamByHashRequest extends BaseRequest<InputStream>{
    private static final String REQUEST = "GetImageByHash";

    private String hash;
    private int maxWidth;

    public GetImageStreamByHashRequest(String hash, int maxWidth) {
        super(REQUEST.toLowerCase(), "GetImageByHashResult");
        this.hash = hash;
        this.maxWidth = maxWidth;
    }

    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        // Both checks run before any network work, so a null hash or a width of 0 or less fails
        // the request with RemoteException instead of being sent.
        if (hash == null) throw new RemoteException("GetImageStreamByHashRequest: hash can't be null");
        if (maxWidth <= 0) throw new RemoteException("GetImageStreamByHashRequest: width should be > 0");

        JSONObject mRequestPar = new JSONObject();
        mRequestPar.put("clientApplicationIdentifier", User.get().getClientAppIdentifier());
        mRequestPar.put("maxWidth", maxWidth);
        mRequestPar.put("hash", hash);
        return mRequestPar;
    }

    @Override
    public InputStream execute() throws RemoteException {
        // A null or empty hash returns null before any parameters are built, so callers of execute
        // get null rather than the exception above for a missing hash; maxWidth is still checked.
        if (TextUtils.isEmpty(hash)) return null;

        // Counts base URLs whose call threw; it reaches apis.length only when every attempt
        // failed.
        int numProbes = 0;
        HttpResponse response = null;
        Context mContext = App.get();

        HttpRequestBase request;
        JSONObject params;
        try {
            params = getRequestParameters();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RemoteException("Can't create params object");
        }
        // One request object is reused for every attempt; only its URI changes per base URL.
        request = createPostWithParameters(params);

        String[] apis = Config.getUrlApis();
        // The order of Config.getUrlApis() is the failover order, and the first call that returns
        // a response ends the loop.
        for (String apiUrl : apis) {
            request.setURI(buildApiUri(apiUrl));
            try {
                response = mHttpClient.execute(request);
                break;
            } catch (IllegalStateException e) {
                Utils.logError("REQUEST", "Error retrive " + apiUrl + "/" + REQUEST.toLowerCase() + ", " + e.getMessage());
                numProbes++;
            } catch (IOException e) {
                Utils.logError("REQUEST", "Error retrive " + apiUrl + "/" + REQUEST.toLowerCase() + ", " + e.getMessage());
                numProbes++;
                }
        }
        // With two URLs that both throw, numProbes becomes 2, equal to the length, so this branch
        // throws. An empty URL list also lands here, since both counts are 0 and response is null.
        if(numProbes == apis.length && response == null){
            // Causes are tested in order: device offline, then an outside host unreachable, both
            // reported as a connection error; otherwise the service itself is blamed.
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

        // Only reached after a successful call, because the block above throws otherwise. A
        // failure to read the entity is logged and null is returned.
        if (response != null) {
            InputStream is = null;
            try {
                is = response.getEntity().getContent();
            } catch (IllegalStateException e) {
                Utils.logError("GetImageByHash", e);
            } catch (IOException e) {
                Utils.logError("GetImageByHash", e);
            }
            return is;
        }
        return null;
    }
}
