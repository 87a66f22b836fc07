/*
 * Adapts the JSON POST base to the service. The URL is the first configured API base plus the
 * method name. Replies are decoded with upper camel case field names and a custom Date
 * deserializer, and parse unwraps the payload from the member named after the method before
 * mapping it to the response class. RequestCallback lets one object act as both listener and error
 * listener.
 */
package com.talnevex.yocard.restapi.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.restapi.deserializer.DateDeserializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;

public class BaseYocardRequest<T> extends BaseRequest<T> {
    public static final String DATA_JSON_KEY = "Data";
    public static final String ERROR_MESSAGE_JSON_KEY = "ErrorMessage";

    protected String mMethod;


    public BaseYocardRequest(String method, Class<T> responseClass,
                             RequestCallback<T> requestCallback) {
        // The same callback object receives both results and errors.
        this(method, responseClass, requestCallback, requestCallback);
    }

    public BaseYocardRequest(String method, Class<T> responseClass,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // For method "GetOffers" the URL is Config.getUrlApis()[0] + "/GetOffers".
        super(Config.getUrlApis()[0] + "/" + method,
                responseClass, listener, errorListener);
        mMethod = method;
    }

    /**
     * Reads User.get() when called, so it must run before the request is queued for the value to
     * reach the body.
     */
    public void addClientParams() {
        addParam("clientApplicationIdentifier", User.get().getClientAppIdentifier());
    }


    @Override
    public GsonBuilder gsonBuilder() {
        GsonBuilder gson = super.gsonBuilder();
        // With this policy a Java field errorMessage maps to the JSON key "ErrorMessage".
        gson.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        gson.registerTypeAdapter(Date.class, new DateDeserializer());
        return gson;
    }


    @Override
    public T parse(Gson gson, String json) throws VolleyError {
        JsonObject jsonObj = null;
        // A reply that is not a JSON object makes Gson throw here. If the result member is absent,
        // get returns null, parse yields null and the reply becomes an error response.
        jsonObj = new JsonParser().parse(json).getAsJsonObject();

        // the payload is wrapped in "<method>Result"
        return super.parse(gson, jsonObj.get(mMethod + "Result"));
    }

    /**
     * Lets a single anonymous class implement both Volley callbacks for the two-argument
     * constructor.
     */
    public static abstract class RequestCallback<T> implements Response.ErrorListener, Response.Listener<T> {
    }
}
