/*
 * Base Volley request that sends every call as a POST with a JSON body and decodes the reply with
 * Gson into a given class. The addParam family fills one shared parameter object before the
 * request is queued. Volley then reads getBody and getBodyContentType, and on a reply it calls
 * parseNetworkResponse, which hands the text to parse and wraps the outcome as a success or an
 * error. Subclasses change decoding by overriding gsonBuilder or parse. parseNetworkError replaces
 * network failures with messages built from string resources.
 */
package com.talnevex.yocard.restapi.core;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.talnevex.yocard.App;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.tools.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.content.ContentBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Base request for all request
 * <p/>
 * Implement base logic and Json Request
 */
public abstract class BaseRequest<T> extends Request<T> {
    /**
     * Log tag for the raw reply text and parse failures.
     */
    private static final String TAG = "BaseRequest";
    /**
     * Created once in the constructor; every addParam writes into it, and its JSON text becomes
     * the body.
     */
    private final JSONObject mPar;
    private final static String PROTOCOL_CHARSET = "utf-8";
    /**
     * Resolves to "application/json; charset=utf-8".
     */
    private final static String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    /**
     * gsonBuilder is a virtual call made during field initialisation, before any subclass
     * constructor body runs, so an override must not depend on subclass fields.
     */
    private final Gson mGson = gsonBuilder().create();
    /**
     * May be null, in which case deliverResponse drops the result.
     */
    private Response.Listener<T> mListener;
    /**
     * Target type handed to Gson in parse.
     */
    private Class<T> mResponseClass;
    /**
     * Application context from App.get(), used for the string resources and the connectivity check
     * in parseNetworkError.
     */
    private Context mContext;


    public BaseRequest(String methodName, Class<T> responseClass,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Volley takes the second argument as the URL, so methodName must be a full address;
        // BaseYocardRequest builds one.
        super(Request.Method.POST, methodName, errorListener);
        mListener = listener;
        mResponseClass = responseClass;
        mPar = new JSONObject();
        mContext = App.get();
    }

    public GsonBuilder gsonBuilder() {
        // A plain builder; subclass overrides add naming policies and adapters.
        return new GsonBuilder();
    }

    public void setListener(Response.Listener<T> listener) {
        mListener = listener;
    }

    /**
     * Method for get JSON object
     */
    public JSONObject getKeyObject() {
        // Returns the live parameter object, so anything put into it ends up in the body.
        return mPar;
    }


    /**
     * add Strings param
     * @param key
     * @param value
     */
    public boolean addParam(String key, String value) {
        // A repeated key overwrites the earlier value; false means JSONObject threw, as it does
        // for a null key.
        try {
            mPar.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * add boolean param
     * @param key
     * @param value
     */
    public boolean addParam(String key, boolean value) {
        try {
            mPar.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }


    /**
     * add JSONObject param
     * @param key
     * @param value
     * @return
     */
    public boolean addParam(String key, JSONObject value) {
        try {
            mPar.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * add int param
     * @param key
     * @param value
     */
    public boolean addParam(String key, int value) {
        try {
            mPar.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }


    /**
     * add List int param
     * @param key
     * @param values
     */
    public boolean addParam(String key, List<Integer> values) {
        try {
            // The list becomes a flat array, e.g. key "ids" with [1, 2] gives "ids":[1,2].
            mPar.put(key, new JSONArray(values));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * add ContentBody param
     * @param key
     * @param contentBody
     * @return true if ok
     */
    public boolean addParam(String key, ContentBody contentBody) {
        try {
            // The ContentBody is stored as an object value in the same JSON parameters.
            mPar.put(key, contentBody);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * add List Integer param
     * @param key
     * @param item_key
     * @param values
     * @return return true if ok
     */
    public boolean addIntListParam(String key, String item_key, List<Integer> values) {
        try {
            // Each value is wrapped in its own object, e.g. key "ids", item_key "Id", values [4,
            // 7] gives "ids":[{"Id":4},{"Id":7}]. The array is finished before mPar is touched, so
            // a failure leaves the parameters unchanged.
            JSONArray jsonArray = new JSONArray();

            for (Integer val : values) {
                JSONObject obj = new JSONObject();
                obj.put(item_key, val);
                jsonArray.put(obj);
            }

            mPar.put(key, jsonArray);

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * add string list param
     * @param key
     * @param item_key
     * @param values
     * @return  return true if ok
     */
    public boolean addStringListParam(String key, String item_key, List<String> values) {
        try {
            // Same shape as addIntListParam, with string values.
            JSONArray jsonArray = new JSONArray();

            for (String val : values) {
                JSONObject obj = new JSONObject();
                obj.put(item_key, val);
                jsonArray.put(obj);
            }

            mPar.put(key, jsonArray);

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * add double param
     * @param key
     * @param value
     * @return true if ok
     */
    public boolean addParam(String key, double value) {
        try {
            // JSONObject rejects NaN and infinite doubles with a JSONException, so for them this
            // returns false.
            mPar.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }


    @Deprecated
    @Override
    public String getPostBodyContentType() {
        // The deprecated Volley entry points delegate here, so both paths send the same content
        // type and body.
        return getBodyContentType();
    }

    @Deprecated
    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }


    @Override
    public byte[] getBody() {
        // The body is serialised on each call, so parameters added before Volley reads it are
        // included.
        String mRequestBody = mPar == null ? null : mPar.toString();
        try {
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return getBody();
        }
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's default headers are passed through unchanged.
        Map<String, String> headers = super.getHeaders();
        return headers;
    }

    @Override
    protected void deliverResponse(T response) {
        // Without a listener the parsed result is discarded.
        if (mListener != null) mListener.onResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError nerror) {
        String errorData = null;
        try {
            // For a timeout or a missing connection, Volley leaves networkResponse null; the catch
            // then keeps errorData null, and the branches below continue.
            errorData = new String(nerror.networkResponse.data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        VolleyError err;
        // The checks run in a fixed order: the connection and host checks win over any server
        // text. For example, with both checks passing and a failed reply whose body is "Bad id",
        // the error message is "Bad id".
        if (!Utils.checkInternet(mContext, 0)) {
            err = new VolleyError(mContext.getString(R.string.err_connect_title)
                    + "\n" + mContext.getString(R.string.err_connect_message));
        } else if (!Utils.checkHost("google.com.ua")) {
            err = new VolleyError(mContext.getString(R.string.err_connect_title)
                    + "\n" + mContext.getString(R.string.err_connect_message));
        } else if (!TextUtils.isEmpty(errorData)) {

            err = new VolleyError(errorData);
        } else if (nerror.getMessage() == null) {
            err = new VolleyError(nerror.toString());
        } else {
            err = new VolleyError(mContext.getString(R.string.err_connect_to_service_title)
                    + "\n" + mContext.getString(R.string.err_connect_to_service_message));
        }

        return err;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Decoded with the platform default charset, not one read from the response headers.
        String jsonString = new String(response.data);
        VolleyError err = null;
        T result = null;

        // The whole raw reply is logged.
        Utils.logError(TAG, jsonString);

        try {
            result = parse(mGson, jsonString);
        } catch (VolleyError volleyError) {
            Utils.logError(TAG, volleyError);
            err = volleyError;
        }

        // Success needs a non-null result, so a reply that parses to null, such as an empty body,
        // becomes an error response. The entry passed along is the request's current cache entry,
        // not one built from the response headers.
        return result != null && err == null ? Response.<T>success(result,
                getCacheEntry())
                : Response.<T>error(err);
    }


    public T parse(Gson gson, String json) throws VolleyError {
        // Uses the mGson field, not the gson argument, so the builder from gsonBuilder always
        // applies.
        return mGson.fromJson(json, mResponseClass);
    }


    public T parse(Gson gson, JsonElement json) throws VolleyError {
        // Gson returns null for a null element, which parseNetworkResponse then treats as an
        // error.
        return mGson.fromJson(json, mResponseClass);
    }

}
