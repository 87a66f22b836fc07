/*
 * Base for blocking JSON calls to social HTTP APIs: subclasses supply a base URL, an action and
 * parameters, and implement parseJson. execute takes a request from createRequest, points it at
 * fullPath plus the encoded parameters, runs it with a new DefaultHttpClient, and rejects an empty
 * body. A top-level "error" key becomes a RemoteException before parsing, so parseJson only sees
 * successful responses. Transport, URI and JSON failures all surface as RemoteException.
 */
package com.talnevex.yocard.social.remote;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SocialBaseRequest<Result> {
    private String fullPath;
    private Bundle parameters;

    public SocialBaseRequest(String path, Bundle parameters) {
        this(path, "", parameters);
    }

    public SocialBaseRequest(String path, String action, Bundle parameters) {
        fullPath = path + action + "?";
        this.parameters = parameters;
    }

    public Result execute() throws RemoteException {
    	// All parameters go in the query string; the method comes from createRequest.
    	HttpRequestBase getReq = createRequest();
    	getReq.setURI(buildApiUri());
        // Blocks the calling thread for the whole round trip.
        String resultString = retreive(getReq);
        if (TextUtils.isEmpty(resultString)) {
            throw new RemoteException("Returned result string is empty");
        }

        JSONObject json;
        try {
            json = new JSONObject(resultString);
            // Runs before parseJson so error payloads never reach subclass parsing.
            checkJsonException(json);
            return parseJson(json);
        } catch (JSONException e) {
            throw new RemoteException("Unable to parse response", e);
        }
    }

    /**
     * GET by default; requests that create something override this.
     */
    protected HttpRequestBase createRequest() {
        return new HttpGet();
    }

    /**
     * execute does not call this; it sets a JSON content type and puts the JSON in both a "json"
     * header and a UTF-8 body, and a null argument leaves only the content-type header.
     */
    protected HttpPost createPostWithParameters(JSONObject paresJson) throws RemoteException {
        HttpPost request = new HttpPost();
        request.setHeader("Content-Type", "application/json");
        if (paresJson != null) {
            request.setHeader("json", paresJson.toString());
            StringEntity entity;
            try {
                entity = new StringEntity(paresJson.toString(), "utf-8");
                request.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                throw new RemoteException("Failed to encode parameters", e);
            }
        }
        return request;
    }

    private URI buildApiUri() throws RemoteException {
        try {
        	// A URISyntaxException from the encoded query is wrapped with fullPath in its message.
        	return new URI(fullPath + Util.encodeUrl(parameters));
        } catch (URISyntaxException e) {
            throw new RemoteException("Failed to generate api path: " + fullPath, e);
        }
    }

    private static String retreive(HttpRequestBase request) throws RemoteException {
        HttpClient httpClient = new DefaultHttpClient();
        String result = null;

        try {
            // BasicResponseHandler returns the body for 2xx statuses and throws a
            // ClientProtocolException subtype for status 300 or above, so non-success statuses
            // also end in RemoteException.
            result = httpClient.execute(request, new BasicResponseHandler());
        } catch (ClientProtocolException e) {
            throwServerException(e);
        } catch (IOException e) {
            throwServerException(e);
        } finally {
            // Each call owns its client, and shutting it down in finally releases its connections
            // whether or not the request failed.
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    private void checkJsonException(JSONObject json) throws RemoteException {
        // Any response with an "error" key counts as a failure;
        // {"error":{"error_code":5,"error_msg":"x"}} becomes RemoteException(5, "x").
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            int code = error.optInt("error_code");
            String message = error.optString("error_msg");
            throw new RemoteException(code, message);
        }
    }

    /**
     * Always throws, so every transport failure reported by retreive carries this same message
     * with the cause attached.
     */
    private static void throwServerException(Exception e) throws RemoteException {
        throw new RemoteException("Unable to create HTTP client", e);
    }

    protected abstract Result parseJson(JSONObject jsonObject) throws JSONException,
            RemoteException;
}
