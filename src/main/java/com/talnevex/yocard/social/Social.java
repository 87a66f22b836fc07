package com.talnevex.yocard.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base class for social networks
 */
public abstract class Social {

    /**
     * Social network type
     */
    public enum SocialType { facebook, vkontakte, twitter }

    /**
     * Initialise social net with type
     * @param socialType
     * @return
     */
    public static Social get(Context context, int socialType) {
        // Returns null for an unknown type. The empty ids and callback passed to each constructor
        // are left for the subclass to replace.
        Social socialApp;

        switch (socialType) {
            case FACEBOOK_APP:
                socialApp = new Facebook(context, "", "");
                break;

            case VKONTAKTE_APP:
                socialApp = new Vkontakte(context, "", "");
                break;

            case TWITTER_APP:
                socialApp = new TwitterApp(context, "", "");
                break;

            default:
                socialApp = null;
        }

        return socialApp;
    }


//=====================================================
    public static final String EXPIRES = "expires_in";
    public static final String TOKEN = "access_token";
    public static final String USER_ID = "user_id";

    /**
     * These values equal the ordinals of SocialType, and the two must stay in step.
     */
    public static final int FACEBOOK_APP = 0;
    public static final int VKONTAKTE_APP = 1;
    public static final int TWITTER_APP = 2;

    private String mNet;
    private Context mContext;
    private String mClientId;
    private String mCallbackURL;
	private String mAccessToken;
	private long mAccessExpires;


    public Social(Context context, String mClientId, String mCallbackURL, String mNet) {
        super();

        this.mContext = context;
        this.mClientId = mClientId;
        this.mCallbackURL = mCallbackURL;
        this.mNet = mNet;
    }


//======================== Usual methods ====================================
    /**
     * Calls every time social needs to know
     * authorization state. Must check access token and account availability.
     *
     * @return Return true if user authorized
     */
    public boolean isAuthorized() {
        // Override in needed places
        return false;
    }

    /**
     * May call in needed places to show authorization dialog.
     *
     * @param authListener
     */
    public void showAuthorization(final DialogListener authListener) {
        // Override abstract where needed
    }

    /**
     * Calls every time social needs to check is access token valid
     *
     * @return true if access token is valid
     */
    public boolean isSessionValid() {
        // Valid means the token is non-null and either has no expiry (0) or an expiry later than
        // now, in epoch milliseconds.
        return (getAccessToken() != null)
                && ((getAccessExpires() == 0) || (System.currentTimeMillis() < getAccessExpires()));
    }

    /**
     * Calls every time social needs to save data to prefs
     */
    public abstract void saveAccessToken();

    /**
     * Return access token
     * @return
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Return access expires date in millis
     * @return millis
     */
    public long getAccessExpires() {
        return mAccessExpires;
    }

    /**
     * Set acess token
     * @param token
     */
    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /**
     * Set access expires in ms
     * @param time in milliseconds
     */
    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /**
     * Sets the access token remaining time in seconds. "0" leaves the expiration unchanged.
     * @param expiresAt Token expiration remaining time
     */
    public void setAccessExpiresIn(String expiresAt) {
        if ((expiresAt != null) && !expiresAt.equals("0")) {
            // Converts seconds to an absolute time in milliseconds. For example, "3600" gives now
            // + 3,600,000. The 1000L avoids int overflow, and non-numeric text throws
            // NumberFormatException.
            setAccessExpires(System.currentTimeMillis() + Integer.parseInt(expiresAt) * 1000L);
        }
    }

    public String getCliebtId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    /**
     * Send a GET request to the server and parse the response
     * in parseResponse() method
     * @param url The URL to request.
     * @return result of parseResponse()
     * @throws RemoteException
     */
    protected boolean request(String url) throws RemoteException {
        // This is a blocking request on a new client each call, so it must run off the main
        // thread.
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpGet request = new HttpGet(url);

        try {
            final HttpResponse response = httpClient.execute(request);
            final HttpEntity entity = response.getEntity();

            String result = EntityUtils.toString(entity);

            return parseResponse(result);
        } catch (ClientProtocolException e) {
            // Both protocol and I/O failures surface as the same RemoteException.
            throw new RemoteException("Request error", e);
        } catch (IOException e) {
            throw new RemoteException("Request error", e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Parse response and save results in athoer fields
     * @param resp
     * @return true if response parsed
     */
    protected abstract boolean parseResponse(String resp) throws RemoteException;

    /**
     * Set user captcha text
     * @param text
     */
    public abstract void setCaptchaText(String text);

    /**
     * Checj captcha is needed
     * @return
     */
    public abstract boolean captchaNeded();

    /**
     * Return image url wirh captcha symbols
     * @return
     */
    public abstract String getCaptchaImage();




//============================= Auth ======================================
    /**
     * Return url to make oAuth authorization
     * @return url
     */
    public abstract String getOAuthURL();

    /**
     * Based on callback url
     * @return callback url
     */
    public abstract String getOAuthCallbackURL();

    /**
     * Parse access token from the callback url
     * @param url callback url
     * @return true if access token parsed
     */
    public boolean parseAccessToken(String url) {
        // By default no token is parsed. Providers override this.
        return false;
    }

    /**
     * Clear session data
     */
    public abstract void logout();

    /**
     * Check connection
     */
    protected boolean checkInternetConnected(final OnInternetCheckedListener listener) {
        boolean result;

        // Check auth
        if (Utils.checkInternet(mContext, Constants.ConnectionType.all.ordinal())) {
            result = true;
        } else {
            AlertDialog dialog = new AlertDialog.Builder(mContext)
            .setTitle(R.string.err_connect_title)
            .setMessage(R.string.err_connect_message)
            .setPositiveButton(R.string.pref_open_preferences, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
	                mContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				}
				
			})
            .setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    listener.onRetry();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();

            dialog.show();

            result = false;
        }

        return result;
    }



//=========================== Post on wall ================================
    /**
     * Offer to the user to like body
     */
    public boolean showLikeDialog(final Bundle values) {
        // The retry call is virtual, so a subclass override such as Facebook's runs again in full.
        return checkInternetConnected(new OnInternetCheckedListener() {
            
            @Override
            public void onRetry() {
                showLikeDialog(values);
            }
        });
    }

    /**
     * Public user a link, provide comment, message and image
     * yo can add it as wall post
     * @param values
     */
    public boolean showPostOnWallDialog(final Bundle values) {
        // Returns false when offline. Retry re-enters the subclass override as in
        // showLikeDialog().
        return checkInternetConnected(new OnInternetCheckedListener() {
            
            @Override
            public void onRetry() {
                showPostOnWallDialog(values);
            }
        });
    }

    /**
     * Social net allow to like somesing
     * @return
     */
    public abstract boolean likeSomesing() throws RemoteException;

    /**
     * Post on the wall
     * @param text
     * @return
     */
    public abstract boolean postOnTheWall(String text) throws RemoteException;

//=========================== Login ======================================

    /**
     * Return user name (and last name or id)
     * @return user name
     * @throws RemoteException
     */
    protected abstract String getUserName() throws RemoteException ;

	/**
     * Abstract social network action success/error listener
     */
    public interface DialogListener {

        /**
         * Called when social session completed successfully
         *
         * @param values Returned values from login form
         */
        void onComplete(Bundle values);

        /**
         * Called in case of social session could not be completed
         *
         * @param error error message
         */
        void onError(String error);

        /**
         * Called when social session was canceled by user
         */
        void onCancel();
    }

    /**
     * Internet checked
     */
    protected interface OnInternetCheckedListener {

        /**
         * User choice to retry connection
         */
        void onRetry();

    }
}
