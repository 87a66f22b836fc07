/*
 * Runs Twitter login and posting on one twitter4j client. The request token is the state shared by
 * the login steps: authorize() stores it, getOAuthURL() builds the page address from it, and
 * parseAccessToken() spends it, so authorize must finish first. The access token and its secret
 * travel together: the constructor restores them from preferences, parseAccessToken sets them,
 * saveAccessToken writes them, and logout clears them. Each posting path logs in first when the
 * session is not valid and then posts.
 */
package com.talnevex.yocard.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.tw.TwitDialog;
import com.talnevex.yocard.ui.tools.Utils;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Social Plugin - Twitter (OAuth 1.0a through twitter4j). Login fetches a request token, lets
 * OAuthDialog show Twitter's authorize page, and trades the verifier for an access token, which is
 * kept with its secret in preferences. Twitter tokens do not expire.
 */
public class TwitterApp extends Social {

    /**
     * The app's consumer pair signs every request this client makes, together with the user's
     * access token pair.
     */
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Sent with the request-token call; Twitter redirects here with oauth_verifier once the user
     * approves.
     */
    private static final String CALLBACK_URL = "yocard-twitter://callback";

    private static final String PREFS_NAME = "Tw:Settings";
    private static final String TAG = "TwitterApp";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Twitter mTwitter;
    /**
     * Null until authorize() succeeds. It is written on a background thread and read later on the
     * main thread, once OAuthDialog is open.
     */
    private RequestToken mRequestToken;
    /**
     * The base class keeps only the token string, so the secret needed to sign requests is kept
     * here and saved alongside it.
     */
    private String mTokenSecret;

    public TwitterApp(Context context, String clientId, String callbackURL) {
        super(context, clientId, callbackURL, "Twitter");
        mContext = context;
        // Mode 0 is Context.MODE_PRIVATE.
        mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        mTwitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(CONSUMER_KEY)
                .setOAuthConsumerSecret(CONSUMER_SECRET)
                .build()).getInstance();

        String token = mPrefs.getString("access_token", null);
        mTokenSecret = mPrefs.getString("access_token_secret", null);
        // A token cannot sign requests without its secret, so the session is restored only when
        // both are stored.
        if (token != null && mTokenSecret != null) {
            setAccessToken(token);
            // Gives the client the stored pair so that twit() and verifyCredentials() work without
            // a new login.
            mTwitter.setOAuthAccessToken(new twitter4j.auth.AccessToken(token, mTokenSecret));
        }
    }

//========================= Override data =================================
    /**
     * The authorize page of the request token that authorize() fetched.
     */
    @Override
    public String getOAuthURL() {
        return mRequestToken != null ? mRequestToken.getAuthenticationURL() : null;
    }

    @Override
    public String getOAuthCallbackURL() {
        return CALLBACK_URL;
    }

    /**
     * Trades the callback's oauth_verifier for the access token. This is a network call;
     * OAuthDialog runs it off the main thread.
     */
    @Override
    public boolean parseAccessToken(String url) {
        // parseUrl reads both the query and the fragment. A redirect without a verifier, as after
        // the user denies access, gives null here and the login fails.
        String verifier = Util.parseUrl(url).getString("oauth_verifier");
        if (mRequestToken == null || verifier == null) {
            return false;
        }
        try {
            // Blocks on the network. On a TwitterException the previously stored token and secret
            // are left as they were.
            twitter4j.auth.AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
            setAccessToken(accessToken.getToken());
            mTokenSecret = accessToken.getTokenSecret();
            // The client id holds the numeric Twitter user id as text.
            setClientId(String.valueOf(accessToken.getUserId()));
            return true;
        } catch (TwitterException e) {
            Utils.logError(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void saveAccessToken() {
        // commit() writes synchronously. Putting a null value removes the key, so after logout the
        // constructor finds no token.
        mPrefs.edit()
                .putString("access_token", getAccessToken())
                .putString("access_token_secret", mTokenSecret)
                .commit();
    }

    @Override
    public void logout() {
        Util.clearCookies(mContext);
        setAccessToken(null);
        mTokenSecret = null;
        saveAccessToken();
    }

    @Override
    protected boolean parseResponse(String resp) {
        // twitter4j parses the responses; request() is not used here.
        return false;
    }

    @Override
    public void setCaptchaText(String text) {
    }

    @Override
    public boolean captchaNeded() {
        return false;
    }

    @Override
    public String getCaptchaImage() {
        return null;
    }

//=========================== Login ======================================
    /**
     * Fetches a request token in the background, then shows the login page. A failure goes to
     * listener.onError.
     */
    private void authorize(final DialogListener listener) {
        // The background step returns null on success or an error message, and onPostExecute
        // branches on that on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    return null;
                } catch (TwitterException e) {
                    Utils.logError(TAG, e.getMessage(), e);
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    // The dialog opens only after the request token is set, so getOAuthURL() has a
                    // page to load.
                    new OAuthDialog(mContext, TwitterApp.this, listener).show();
                } else {
                    listener.onError(error);
                }
            }
        }.execute();
    }

    @Override
    protected String getUserName() throws RemoteException {
        try {
            // Blocks on the network; twitter4j failures reach callers as RemoteException.
            return mTwitter.verifyCredentials().getName();
        } catch (TwitterException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

//=========================== Post ========================================
    /**
     * Posts a tweet with the stored access token; blocks on the network.
     */
    public Status twit(String message) throws TwitterException {
        // Throws TwitterException on failure and must not run on the main thread.
        return mTwitter.updateStatus(message);
    }

    /**
     * Posts without a compose dialog, logging in first if needed; the outcome goes to the listener.
     */
    public void silentTwit(final String message, final DialogListener listener) {
        // With no connection the listener gets the connect error at once and no login is
        // attempted.
        if (!Utils.checkInternet(mContext, Constants.ConnectionType.all.ordinal())) {
            listener.onError(mContext.getString(R.string.err_connect_title));
        } else if (!isSessionValid()) {
            authorize(new DialogListener() {
                public void onComplete(Bundle values) {
                    // After a successful login this calls itself again; the session is now valid,
                    // so the call takes the posting branch.
                    silentTwit(message, listener);
                }

                public void onError(String error) {
                    listener.onError(error);
                }

                public void onCancel() {
                    listener.onCancel();
                }
            });
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // A null Status counts as a failure and gets the generic wall-post error
                        // text.
                        return twit(message) != null ? null : mContext.getString(R.string.err_post_on_wall);
                    } catch (TwitterException e) {
                        Utils.logError(TAG, e.getMessage(), e);
                        return e.getMessage();
                    }
                }

                @Override
                protected void onPostExecute(String error) {
                    if (error == null) {
                        listener.onComplete(null);
                    } else {
                        listener.onError(error);
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean showPostOnWallDialog(final Bundle values) {
        boolean result = false;
        // When the base class declines, false is returned and nothing is shown.
        if (super.showPostOnWallDialog(values)) {
            if (!isSessionValid()) {
                authorize(new DialogListener() {
                    public void onComplete(Bundle data) {
                        new TwitDialog(mContext, TwitterApp.this, values).show();
                    }

                    // As with Facebook, a failed or cancelled login ends the flow silently.
                    public void onError(String error) {
                    }

                    public void onCancel() {
                    }
                });
            } else {
                new TwitDialog(mContext, this, values).show();
            }
            // True means the flow has started, even if the login started above later fails or is
            // cancelled.
            result = true;
        }
        return result;
    }

    @Override
    public boolean likeSomesing() {
        return false;
    }

    @Override
    public boolean postOnTheWall(String text) throws RemoteException {
        try {
            // A post that returns no Status counts as false; twitter4j errors are rethrown as
            // RemoteException.
            return twit(text) != null;
        } catch (TwitterException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }
}
