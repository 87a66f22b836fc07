/*
 * Connects the Social framework to VKontakte with the token flow, where the login redirect itself
 * carries the token, its lifetime and the user id. VkSession stores that token between runs: the
 * constructor rebuilds an absolute expiry from it, and saveAccessToken turns the expiry back into
 * a relative one. Likes and wall posts go through VkApp. VkApp's captcha flag and image are passed
 * on, so the dialogs can ask for the captcha text and hand it back.
 */
package com.talnevex.yocard.social;

import android.content.Context;
import android.os.Bundle;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.oauth.AccessToken;
import com.talnevex.yocard.social.remote.GetVkUserName;
import com.talnevex.yocard.social.vk.VkApp;
import com.talnevex.yocard.social.vk.VkLikeDialog;
import com.talnevex.yocard.social.vk.VkPostOnWallDialog;
import com.talnevex.yocard.social.vk.VkSession;

/**
 * Social Plugin - VKontakte. Login goes through OAuthDialog; the token is kept in VkSession, where
 * VkApp, which makes the wall post and like calls, reads it.
 */
public class Vkontakte extends Social {

    /**
     * response_type=token makes VK put the token in the fragment of the redirect to
     * VkApp.CALLBACK_URL, where parseAccessToken reads it.
     */
    private static final String OAUTH_AUTHORIZE_URL = "https://api.vkontakte.ru/oauth/authorize?client_id=YOUR_VK_APP_ID"
            + "&scope=8192&redirect_uri=" + VkApp.CALLBACK_URL + "&display=touch&response_type=token";

    private final Context mContext;
    private final VkSession mSession;
    private final VkApp mVkApp;

    public Vkontakte(Context context, String clientId, String callbackURL) {
        super(context, clientId, callbackURL, "Vkontakte");
        mContext = context;
        mSession = new VkSession(context);
        mVkApp = new VkApp(context);
        AccessToken token = mSession.getAccessToken();
        if (token != null) {
            setAccessToken(token.getToken());
            // A stored expiry of 0 means none was given.
            if (token.getExpires() != 0) {
                // The stored expiry is relative to the access time. For example, access time
                // 1,000,000 ms plus expiry 86,400,000 ms gives an absolute expiry of 87,400,000
                // ms.
                setAccessExpires(token.getAccessTime() + token.getExpires());
            }
            // The client id holds the VK user id, as with Facebook.
            setClientId(token.getUserId());
        }
    }

//========================= Override data =================================
    @Override
    public String getOAuthURL() {
        return OAUTH_AUTHORIZE_URL;
    }

    @Override
    public String getOAuthCallbackURL() {
        return VkApp.CALLBACK_URL;
    }

    @Override
    public boolean parseAccessToken(String url) {
        // The token fields come from the fragment; parseUrl merges the fragment with the query.
        Bundle values = Util.parseUrl(url);
        setAccessToken(values.getString(TOKEN));
        setAccessExpiresIn(values.getString(EXPIRES));
        setClientId(values.getString(USER_ID));
        // Success is judged by the session check on the values just set, so a redirect without a
        // token fails.
        return isSessionValid();
    }

    @Override
    public void saveAccessToken() {
        long now = System.currentTimeMillis();
        // Converts the absolute expiry back to the time left. An expiry due at now + 3,600,000 is
        // saved as 3,600,000, and 0 stays 0 for no expiry.
        long expires = getAccessExpires() == 0 ? 0 : getAccessExpires() - now;
        // Passing now as the access time keeps VkSession from treating the expiry as seconds and
        // multiplying it by 1000.
        mSession.saveAccessToken(new AccessToken(getAccessToken(), expires, getCliebtId(), now));
    }

    @Override
    public void logout() {
        Util.clearCookies(mContext);
        setAccessToken(null);
        setAccessExpires(0);
        // Clears every key of the VK preferences file, user id and access time included.
        mSession.resetAccessToken();
    }

    @Override
    protected boolean parseResponse(String resp) {
        // VkApp parses the VK responses; request() is not used here.
        return false;
    }

    @Override
    public boolean captchaNeded() {
        // Reflects the last request VkApp made, so it is read after a like or post attempt.
        return mVkApp.captchaNeeded;
    }

    @Override
    public String getCaptchaImage() {
        return mVkApp.captchaImg;
    }

    @Override
    public void setCaptchaText(String text) {
        mVkApp.setCaptchaText(text);
    }

//=========================== Post on wall ================================
    @Override
    public boolean showLikeDialog(final Bundle likeData) {
        boolean result = false;
        if (super.showLikeDialog(likeData)) {
            if (!isSessionValid()) {
                // Logs in first; only a successful login opens the like dialog, while an error or
                // a cancel ends the flow without a message.
                new OAuthDialog(mContext, this, new DialogListener() {
                    public void onComplete(Bundle values) {
                        new VkLikeDialog(mContext, Vkontakte.this).show();
                    }

                    public void onError(String error) {
                    }

                    public void onCancel() {
                    }
                }).show();
            } else {
                new VkLikeDialog(mContext, this).show();
            }
            // True means the flow has started, not that the like was sent.
            result = true;
        }
        return result;
    }

    @Override
    public boolean showPostOnWallDialog(final Bundle postData) {
        boolean result = false;
        if (super.showPostOnWallDialog(postData)) {
            if (!isSessionValid()) {
                // Same as for the like dialog: log in first, then open the post dialog with the
                // same postData.
                new OAuthDialog(mContext, this, new DialogListener() {
                    public void onComplete(Bundle values) {
                        new VkPostOnWallDialog(mContext, Vkontakte.this, postData).show();
                    }

                    public void onError(String error) {
                    }

                    public void onCancel() {
                    }
                }).show();
            } else {
                new VkPostOnWallDialog(mContext, this, postData).show();
            }
            result = true;
        }
        return result;
    }

    /**
     * VkApp answers false when the request fails; a captcha request is thrown as such so the dialog
     * shows it.
     */
    @Override
    public boolean likeSomesing() throws RemoteException {
        if (!mVkApp.like(null)) {
            // The message tells the dialog whether to show the captcha or to report a generic
            // failure.
            throw new RemoteException(mContext.getString(mVkApp.captchaNeeded ? R.string.err_captcha_needed : R.string.remote_exception_unknown));
        }
        return true;
    }

    @Override
    public boolean postOnTheWall(String text) throws RemoteException {
        if (!mVkApp.postToWall(text)) {
            throw new RemoteException(mContext.getString(mVkApp.captchaNeeded ? R.string.err_captcha_needed : R.string.err_post_on_wall));
        }
        return true;
    }

    @Override
    protected String getUserName() throws RemoteException {
        Bundle parameters = new Bundle();
        parameters.putString("uids", getCliebtId());
        parameters.putString("access_token", getAccessToken());
        // Blocks on the network, sending this user's id and token as the request parameters.
        return new GetVkUserName(parameters).execute();
    }
}
