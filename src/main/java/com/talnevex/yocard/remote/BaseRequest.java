/*
 * Base for server calls that POST a JSON body and read back a JSON reply. A subclass passes a
 * routine name and a wrapper key, supplies parameters either through setRequestParameters or by
 * overriding getRequestParameters, and overrides parseJson. execute builds the POST, tries each
 * base URL from Config in order until one answers, then parse checks the wrapper's ErrorMessage
 * and hands the wrapper object to parseJson. All requests share one static HttpClient, which the
 * first constructor creates and shutdownConnectionManager discards.
 */
package com.talnevex.yocard.remote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.NotificationDbHelper;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.MainReceiver;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<Result> {
    private static final String TAG = BaseRequest.class.getSimpleName();
    private static final int SECOND_IN_MILLIS = 1000;
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_GZIP = "gzip";
    /**
     * Given in seconds; getHttpClient multiplies it by SECOND_IN_MILLIS, so 30 becomes 30000 ms.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30;

    /**
     * Path segment appended to each base URL, as base + "/" + routine.
     */
    private String routine;

    private JSONObject mJsonParams;

    /**
     * Top-level key of the response whose object is checked for errors and parsed; it is also used
     * as the log tag.
     */
    private String wrapperName;

    protected Context mContext;

    /**
     * Shared by every request. Its timeouts are fixed by the request that created it, so a later
     * connectionTimeout has no effect until shutdownConnectionManager clears it.
     */
    protected static HttpClient mHttpClient;

    public BaseRequest(String routine, String wrapper_name) {
        this(routine,wrapper_name,BaseRequest.DEFAULT_CONNECTION_TIMEOUT);
    }

    public BaseRequest(String routine, String wrapper_name, int connectionTimeout) {

        this.wrapperName = wrapper_name;
        this.routine = routine;

        mContext = App.get();

        // Only the first request builds the client; later constructors reuse it.
        if (null == mHttpClient) {
            mHttpClient = getHttpClient(mContext, connectionTimeout);
        }
    }

    public Result execute() throws RemoteException {
        String responseText = "";

        Utils.appendLog(mContext, "===== "+new Date().toLocaleString()+" ==========================================================================");
        Config.get(mContext);
        JSONObject params = null;
        try {
            // A subclass may return null here, in which case the POST is sent without a body.
            params = getRequestParameters();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RemoteException("Can't create params object");
        }

        if (null!=params){
            Utils.appendLog(mContext, params.toString());
            Utils.LogMessage(wrapperName, " params: " + params.toString());
        }

        // One request object is reused for every base URL; only its URI is changed on each pass.
        HttpRequestBase request = createPostWithParameters(params);
        String[] apis = Config.getUrlApis();
        // Counts the URLs that failed; it equals apis.length only when every one of them threw.
        int i = 0;

        // With three URLs, if the first throws and the second answers, i ends at 1 and the loop
        // stops. A non-2xx status also counts as a failure, because BasicResponseHandler throws
        // HttpResponseException, which is an IOException.
        for (final String url : apis) {
            request.setURI(buildApiUri(url));
            boolean tryNextUrl = false;
            try {
                // execute it
                responseText = retreive(mHttpClient, request);
                Utils.appendLog(mContext, url+"/"+this.routine);
                Utils.LogMessage(wrapperName, url+"/"+this.routine);
            } catch (IOException | IllegalStateException e) {
                Utils.appendLog(mContext, e.toString());
                Utils.logError(wrapperName, "Error retrive "+url+"/"+this.routine+", "+e.getMessage());
                i++;
                tryNextUrl = true;
            }
            if (!tryNextUrl) {
                break;
            }

        }
        // Reached only when every URL failed. The message depends on whether the device has a
        // connection and whether a well-known host can be reached: if either check fails, a
        // connection error is reported; otherwise the service itself is blamed. All three cases
        // use code 1.
        if (i==apis.length && TextUtils.isEmpty(responseText)){
            if (!Utils.checkInternet(mContext,0)){
                throw new RemoteException(1,mContext.getString(R.string.err_connect_title) + "\n" + mContext.getString(R.string.err_connect_message));
            } else if (!Utils.checkHost("google.com.ua")) {
                throw new RemoteException(1,mContext.getString(R.string.err_connect_title) + "\n" + mContext.getString(R.string.err_connect_message));
            } else {
                throw new RemoteException(1,mContext.getString(R.string.err_connect_to_service_title) + "\n" + mContext.getString(R.string.err_connect_to_service_message));
            }

        }
        Utils.LogMessage(wrapperName, "responseText: " + responseText);
        Utils.appendLog(mContext, responseText);

        return parse(responseText);
    }

    /**
     * Throws for an empty string; otherwise the server error check runs before parseJson. A
     * missing wrapper key makes getJSONObject throw JSONException, which is rethrown as
     * RemoteException.
     */
    public Result parse(String json) throws RemoteException {

        if (TextUtils.isEmpty(json)) {
            throw new RemoteException("Returned result string is empty");
        }
        try {
            Object obj = new JSONObject(json);
            checkJsonException((JSONObject) obj);

            return parseJson(((JSONObject) obj).getJSONObject(wrapperName));
        }

        catch (JSONException e) {
            throw new RemoteException("Unable to parse response", e);
        }
    }

    public Result parseJackson(String json) throws RemoteException {

        return null;
    }

    /**
     * The default returns null; subclasses override it to turn the wrapper object into their
     * result type.
     */
    protected Result parseJson(JSONObject result) throws JSONException, RemoteException {
        return null;
    }

    /**
     * Stores the body that the default getRequestParameters returns. Subclasses that override
     * getRequestParameters do not need this.
     */
    protected void setRequestParameters(JSONObject par) {
        this.mJsonParams = par;
    }

    protected JSONObject getRequestParameters() throws RemoteException, JSONException {

        return mJsonParams;
    }

    protected String getTag() {
        return TAG;
    }

     /**
      * Sets a JSON Content-Type and a UTF-8 body holding the parameters' JSON text; with null
      * params only the header is set.
      */
     protected HttpPost createPostWithParameters(JSONObject params) throws RemoteException {
        HttpPost request = new HttpPost();
        request.setHeader("Content-Type", "application/json");
        if (null != params) {
            Utils.LogMessage(getClass().getSimpleName(), params.toString());
                try {
                    StringEntity entity = new StringEntity(params.toString(), "utf-8");
                    request.setEntity(entity);
            }

            catch (UnsupportedEncodingException e) {
                throw new RemoteException("Failed to encode parameters", e);
            }
        }

        return request;
    }


    /**
     * For base B and routine "checkin" the URI is "B/checkin"; a base that yields invalid URI
     * syntax is rethrown as RemoteException.
     */
    public URI buildApiUri(String url) throws RemoteException {
        try {
            return new URI(url+"/"+routine);
        }
        catch (URISyntaxException e) {
            throw new RemoteException("Failed to generate api path: " + url+"/"+routine, e);
        }
    }

    /**
     * BasicResponseHandler returns the body as a string for a status below 300 and throws
     * HttpResponseException otherwise.
     */
    private static String retreive(HttpClient client, HttpRequestBase request) throws ClientProtocolException, IOException {

        String strResult = client.execute(request, new BasicResponseHandler());

        return strResult;
    }


    /**
     * Reads wrapper.ErrorMessage. A Code of 0, or no Code at all since optInt defaults to 0, means
     * success and returns. Any other code throws RemoteException with that code and the message,
     * or with "Unspecified error" when the message is empty.
     */
    private void checkJsonException(JSONObject json) throws RemoteException {
        JSONObject jData = json.optJSONObject(wrapperName).optJSONObject("ErrorMessage");
        int code = jData.optInt("Code");
        int referId = jData.optInt("LogReferenceId");
        String message = jData.optString("Message");

        if (code == 0) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            message = "Unspecified error";
        }
        switch (code){
            // client is locked
            case 1032:
                // A notification is recorded before the exception is thrown. The user status is
                // set to 3 only if it is not already 3, so the refresh runs only on the first
                // locked reply.
                NotificationDbHelper.updateNotify(mContext.getContentResolver(), NotificationDbHelper.NotifyAction.ClientIsLocked, mContext.getString(R.string.user_locked_text));
                User user = User.get();
                if (user.getStatus() != 3){
                    user.setStatus(3);
                    MainReceiver.refresh(mContext, 6);
                }
                break;
        }
        throw new RemoteException(code, message);
    }

    /**
     * Closes the pooled connections and clears the field, so the next constructor builds a new
     * client with its own timeout.
     */
    public static void shutdownConnectionManager() {
        if (null != mHttpClient){
            mHttpClient.getConnectionManager().shutdown();
            mHttpClient = null;
        }

    }

    /**
     * Builds a client on a thread-safe connection manager capped at 20 connections in total, with
     * http on port 80 and https on port 443. The connect and read timeouts both equal
     * connectionTimeout seconds in milliseconds.
     */
    public static HttpClient getHttpClient(Context context, int connectionTimeout)
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout * SECOND_IN_MILLIS);
        HttpConnectionParams.setSoTimeout(params, connectionTimeout * SECOND_IN_MILLIS);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Set the user agent.
        HttpProtocolParams.setUserAgent(params, buildUserAgent(context));

        ConnManagerParams.setMaxTotalConnections(params, 20);

        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        final DefaultHttpClient client = new DefaultHttpClient(manager, params);

        // Asks for gzip unless the request already sets Accept-Encoding.
        client.addRequestInterceptor(new HttpRequestInterceptor()
        {
            public void process(final HttpRequest request, final HttpContext context)
            {
                if (!request.containsHeader(HEADER_ACCEPT_ENCODING))
                {
                    request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
                }
            }
        });

        // When the reply says gzip, its entity is swapped for one that inflates on read, so
        // response handlers see plain text.
        client.addResponseInterceptor(new HttpResponseInterceptor()
        {
            public void process(HttpResponse response, final HttpContext context)
            {
                final HttpEntity entity = response.getEntity();
                final Header encoding = entity.getContentEncoding();
                if (encoding != null)
                {
                    for (HeaderElement codec : encoding.getElements())
                    {
                        if (codec.getName().equalsIgnoreCase(ENCODING_GZIP))
                        {
                            response.setEntity(new InflatingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });

        return client;
    }

    /**
     * Produces "package/versionName (versionCode) (gzip)". If the package lookup fails, null is
     * returned and passed on as the user agent.
     */
    private static String buildUserAgent(Context context)
    {
        String userAgent = null;
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            userAgent = info.packageName + "/" + info.versionName + " (" + info.versionCode + ") (" + ENCODING_GZIP + ")";
        }
        catch (PackageManager.NameNotFoundException e)
        {}
        return userAgent;
    }

    /**
     * Wraps a gzip entity so that getContent returns the decompressed stream.
     */
    private static class InflatingEntity extends HttpEntityWrapper
    {
        public InflatingEntity(HttpEntity wrapped)
        {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException
        {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength()
        {
            // Reported as -1, meaning unknown, because the length of the decompressed body is not
            // known in advance.
            return -1;
        }
    }

    public Context getContext()
    {
        return this.mContext;
    }

    /**
     * Generates {@link RemoteException}.
     *
     * @param exception The HTTP source exception.
     * @throws RemoteException The resulting server exception.
     */
    private static void throwServerException(Exception exception) throws RemoteException {
        throw new RemoteException("Unable to create HTTP client", exception);
    }


}
