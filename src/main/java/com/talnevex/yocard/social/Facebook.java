/*
 * Connects the app to Facebook through an OAuth WebView login and Graph API calls, keeping the
 * access token, its absolute expiry in milliseconds and the user id in a private preferences file.
 * The constructor restores those three values, OAuthDialog hands the callback URL to
 * parseAccessToken and then calls saveAccessToken, and logout clears the token and saves again.
 * Each user-facing action (like, wall post, Graph post, login) first checks connectivity, then
 * opens an OAuthDialog when isSessionValid is false and resumes the action from that dialog's
 * onComplete. Profile lookups (name, email, user) are blocking remote calls that send the stored
 * token as the access_token parameter.
 */
package com.talnevex.yocard.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.entries.FbUser;
import com.talnevex.yocard.social.fb.FbLikeDialog;
import com.talnevex.yocard.social.fb.FbPostOnWallDialog;
import com.talnevex.yocard.social.remote.GetFbUser;
import com.talnevex.yocard.social.remote.GetFbUserEmail;
import com.talnevex.yocard.social.remote.GetFbUserName;
import com.talnevex.yocard.social.remote.PostOnFbWall;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.Utils;

/**
 * Social Plugin - Facebook
 */
public class Facebook extends Social {

    private static final String OAUTH_AUTHORIZE_URL = "https://m.facebook.com/dialog/oauth?";

    /**
     * Prefix that OAuthDialog compares each navigated URL against; reaching it ends the login
     * flow.
     */
    private static final String CALLBACK_URL = "fbconnect://success";
    public static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
    public static final String REDIRECT_URI = "fbconnect://success";
    public static final String CANCEL_URI = "fbconnect://cancel";

    /**
     * Name of the private preferences file holding access_token, expires_in and user_id; the
     * constructor and saveAccessToken must use the same keys.
     */
    private final String PREFS_NAME = "Fb:Settings";
    private Context mContext;
    private SharedPreferences mPrefs;


    public Facebook(Context context, String clientId, String callbackURL) {
        super(context, clientId, callbackURL, "Facebook");
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Missing keys yield null or 0, and only present values are applied below, so a fresh
        // install keeps the base-class defaults; an expiry of 0 makes isSessionValid treat the
        // token as never expiring.
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("expires_in", 0);
        String user_id = mPrefs.getString("user_id", null);

        if (access_token != null) {
            setAccessToken(access_token);
        }

        if (expires != 0) {
            setAccessExpires(expires);
        }

        if (user_id != null) {
            // The saved user id is kept in the client id slot, which saveAccessToken writes back
            // under user_id.
            setClientId(user_id);
        }
    }

//========================= Override data =================================
    @Override
    public String getOAuthURL() {
        return OAUTH_AUTHORIZE_URL
                + "client_id=YOUR_FACEBOOK_APP_ID&"
                + "display=touch&"
                + "redirect_uri=" + REDIRECT_URI
                + "&response_type=token"
                + "&scope=read_stream,publish_stream";
    }

    @Override
    public String getOAuthCallbackURL() {
        return CALLBACK_URL;
    }

    @Override
    public boolean captchaNeded() {
        return false;
    }

    @Override
    protected boolean parseResponse(String resp) {
        return false;
    }

    @Override
    public void setCaptchaText(String s) {
        // pass
    }

    @Override
    public String getCaptchaImage() {
        return null;
    }

    @Override
    public void saveAccessToken() {
        // Save token
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("access_token", getAccessToken());
        editor.putLong("expires_in", getAccessExpires());
        // getCliebtId holds the user id set by parseAccessToken or the constructor, so this
        // round-trips with the restore in the constructor.
        editor.putString("user_id", getCliebtId());
        editor.commit();
    }

    @Override
    public boolean parseAccessToken(String urlToken) {
        Bundle values = Util.parseUrl(urlToken);
        setAccessToken(values.getString(TOKEN));
        // expires_in arrives in seconds and becomes an absolute time: "3600" at now = T stores T +
        // 3,600,000 ms; a missing or "0" value keeps the previous expiry.
        setAccessExpiresIn(values.getString(EXPIRES));
        setClientId(values.getString(USER_ID));

        // The result depends on isSessionValid alone, since the base parseAccessToken always
        // returns false; a missing token, or an expiry already past, makes OAuthDialog report an
        // error.
        return isSessionValid() ? true : super.parseAccessToken(urlToken);
    }

    @Override
    public void logout() {
        Util.clearCookies(mContext);
        setAccessToken(null);
        // Resetting expiry to 0 and saving persists the cleared state; with a null token
        // isSessionValid stays false until the next login.
        setAccessExpires(0);
        saveAccessToken();
    }

    @Override
    public boolean showLikeDialog(final Bundle likeData) {
        // Returns true when connectivity was present and a flow was started; without connectivity
        // the base class shows a retry alert and this returns false. An OAuth error or cancel just
        // drops the like request.
        boolean result = false;

        // Check internet connection
        if (super.showLikeDialog(likeData)) {
            // Check auth
            if (!isSessionValid()) {
                // OAuth
                OAuthDialog oAuthDialog = new OAuthDialog(mContext, this, new Social.DialogListener() {
                    public void onComplete(Bundle values) {
                        FbLikeDialog likeDialog = new FbLikeDialog(mContext, Facebook.this, likeData);
                        likeDialog.show();
                    }

                    public void onError(String error) {
                    }

                    public void onCancel() {
                    }
                });

                oAuthDialog.show();
            } else {
                FbLikeDialog likeDialog = new FbLikeDialog(mContext, this, likeData);
                likeDialog.show();
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean showPostOnWallDialog(final Bundle postData) {
        // Same flow as showLikeDialog: the wall-post dialog opens directly with a valid session or
        // after OAuth completes, and OAuth errors or cancels drop the post.
        boolean result = false;

        // Check internet connection
        if (super.showPostOnWallDialog(postData)) {
            // Check auth
            if (!isSessionValid()) {
                // OAuth
                OAuthDialog oAuthDialog = new OAuthDialog(mContext, this, new Social.DialogListener() {
                    public void onComplete(Bundle values) {
                        FbPostOnWallDialog postDialog = new FbPostOnWallDialog(mContext, Facebook.this, postData);
                        postDialog.show();
                    }

                    public void onError(String error) {
                    }

                    public void onCancel() {
                    }
                });

                oAuthDialog.show();
            } else {
                FbPostOnWallDialog postDialog = new FbPostOnWallDialog(mContext, this, postData);
                postDialog.show();
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean likeSomesing() {
        return false;
    }

    @Override
    public boolean postOnTheWall(String text) {
        return false;
    }

    /**
     * Do post on wall with graph api
     * @param parameters
     * @param listener Where pass error and wait data
     */
    public void postWithGraph(final Bundle parameters, final DialogListener listener) {
        // Unlike the show methods, no connectivity alert appears here; the caller receives the
        // connection-error title string through onError.
        if (!Utils.checkInternet(mContext, Constants.ConnectionType.all.ordinal())) {
            if (listener != null) {
                listener.onError(mContext.getString(R.string.err_connect_title));
            }
        } else if (!isSessionValid()){
            OAuthDialog oAuthDialog = new OAuthDialog(mContext, this,
                  new DialogListener() {
                public void onError(String e) {
                    listener.onError(e);
                }

                public void onComplete(Bundle values) {
                    // Re-entering after login repeats the connectivity and session checks, and
                    // with a valid session falls through to the POST branch.
                    postWithGraph(parameters, listener);
                }

                public void onCancel() {
                    listener.onCancel();
                }

            });

            oAuthDialog.show();
        } else {
            // These entries are written into the caller's Bundle, so it carries method and
            // access_token after the call.
            parameters.putString("method", "POST");
            parameters.putString("access_token", getAccessToken());

            // Do post request
            new UiBlockingAsyncTask<String>(mContext) {
                @Override
                protected String loadRemotely() throws RemoteException {
                    String result = null;
                    try {
                        result = new PostOnFbWall(parameters).execute();
                    } catch (RemoteException rexc) {
                        Utils.logError("facebook - postWithGraph", rexc);
                        // A failure is reported as its message string, which onResult treats the
                        // same as any non-null return.
                        result = rexc.getMessage();
                    }

                    return result;
                }

                @Override
                protected void onResult(String result) {
                    if (listener != null) {
                        // Any non-null result counts as an error message; only a null result from
                        // PostOnFbWall reaches onComplete.
                        if (result != null) {
                            listener.onError(result);
                        } else {
                            listener.onComplete(null);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Return facebook user name
     * @return facebook user name
     * @throws RemoteException
     */
    @Override
    protected String getUserName() throws RemoteException {
        Bundle parameters = new Bundle();
        parameters.putString("access_token", getAccessToken());

        // Throws RemoteException from the network call; OAuthDialog and SocialDialog call this
        // from background AsyncTasks.
        return new GetFbUserName("me", parameters).execute();
    }

    /**
     * Return facebook user email
     * @return facebook user email
     * @throws RemoteException
     */
    public String getUserMail() throws RemoteException {
        Bundle parameters = new Bundle();
        parameters.putString("access_token", getAccessToken());

        return new GetFbUserEmail("me", parameters).execute();
    }

    /**
     * Return facebook user
     * @return facebook user
     * @throws RemoteException
     */
    public FbUser getUser() throws RemoteException {
        Bundle parameters = new Bundle();
        parameters.putString("access_token", getAccessToken());

        FbUser fbUser = new GetFbUser("me", parameters).execute();
        fbUser.setAccessToken(getAccessToken());

        return fbUser;
    }

    /**
     * Check session validation. If session is not valid -> open LoginDialog and get access token
     * @param authListener listener will call on a users dialog actions
     */
    public void showLoginDialog(final DialogListener authListener) {
        // When offline the base class shows an alert and this branch is skipped; its Retry button
        // calls showLoginDialog again with the same listener.
        if (super.checkInternetConnected(new OnInternetCheckedListener() {
            @Override
            public void onRetry() {
                showLoginDialog(authListener);
            }
        })) {
            // Check auth
            if (!isSessionValid()) {
                OAuthDialog oAuthDialog = new OAuthDialog(mContext, this, authListener);
                // Login differs from the other flows: the social name is saved without asking, and
                // the email scope is appended. Both settings must be made before show(), because
                // the URL with scopes is built when the dialog is created.
                oAuthDialog.setForceUseUserName(true);
                oAuthDialog.addScope("email");

                oAuthDialog.show();
            } else if (authListener != null) {
                // With a valid session no dialog is shown and the listener completes at once with
                // null values.
                authListener.onComplete(null);
            }
        }
    }
}
