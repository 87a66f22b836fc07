/*
 * Talks to the VK API with HTTP GET requests: it opens the OAuth login dialog, keeps the access
 * token in a VkSession, and builds wall-post and like requests from that token. Each request's
 * JSON reply goes through parseResponse, which records a captcha challenge in the public captcha
 * fields. While captchaNeeded is set, every later request appends the captcha sid and the text
 * last set through setCaptchaText, so callers set the answer between a captcha failure and the
 * retry.
 */
package com.talnevex.yocard.social.vk;

import android.content.Context;
import android.net.Uri;

import com.talnevex.yocard.social.Util;
import com.talnevex.yocard.social.oauth.AccessToken;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VkApp {

	private static final String VK_APP_ID = "YOUR_VK_APP_ID";

	public static final String CALLBACK_URL = "https://api.vkontakte.ru/blank.html"; 
	private static final String VK_API_URL = "https://api.vkontakte.ru/method/";
	
	/**
	 * response_type=token asks VK to return the token in the fragment of the redirect to
	 * CALLBACK_URL, which is why getAccessToken splits on '#'.
	 */
	private static final String OAUTH_AUTHORIZE_URL = 
		"https://api.vkontakte.ru/oauth/authorize?client_id="+VK_APP_ID+"&scope=8192&redirect_uri=" + 
				CALLBACK_URL + "&display=touch&response_type=token";
	private static final String VK_POST_TO_WALL_URL = 
		VK_API_URL + "wall.post?";
    /**
     * Set by parseResponse on error code 14 and read by callers to decide whether to show the
     * captcha input and pass an answer.
     */
    public boolean captchaNeeded;
    private String captchaText;
    
    private VkSession mVkSess;
    private Context mContext;
    
    public String captchaImg;
	public String captchaSid;

    public VkApp(){}

    public VkApp(Context context) {
        mContext = context;
        mVkSess = new VkSession(mContext);
        captchaNeeded = false;
    }

    public interface VkDialogListener {
        void onComplete(String response);
        void onError(String error);
    }

    private VkDialogListener _listener;

    public void setListener(VkDialogListener listener) {
    	_listener = listener;
    }
    
    public void showLoginDialog(){
    	VkDialog dialog = new VkDialog(mContext, OAUTH_AUTHORIZE_URL,  _listener);
        dialog.show();        
    }

    // Returns false when VK reports an error; error code 14 means a captcha is needed.
    private boolean parseResponse(String response){
		// A body that is not valid JSON, or an error object missing an expected field, lands in
		// the catch and falls through to true, the success value.
		try {
			JSONObject rootObject = new JSONObject(response);
			if (rootObject.has("error")) {
				JSONObject error = rootObject.getJSONObject("error");
				int err_code = error.getInt("error_code");
				if (err_code == 14) {
					captchaNeeded = true;
					captchaImg = error.getString("captcha_img");
					captchaSid = error.getString("captcha_sid");
					return false;
				}
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
    }

    public boolean postToWall(String message){
        AccessToken accessToken = mVkSess.getAccessToken();
        
        // Non-empty only after a captcha failure; e.g. sid "s1" and text "ab c" give
        // "&captcha_sid=s1&captcha_key=ab%20c".
        String error = captchaNeeded ? 
        		"&captcha_sid=" + captchaSid + "&captcha_key=" + Uri.encode(captchaText) : "";
        
        String url = VK_POST_TO_WALL_URL + "owner_id=" + accessToken.getUserId()
        	+ "&message="  + Uri.encode(message) + "&access_token=" + accessToken.getToken()
        	+ error;
        
        // A new client per call; the finally block shuts its connection manager down after success
        // and after each caught exception alike.
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        
        // Network and protocol failures are logged and fall through to return false, the same value
        // as a failed post.
        try {
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			String response = EntityUtils.toString(resEntityGet);
			return parseResponse(response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return false;
    }

    public boolean like(String url){
        AccessToken accessToken = mVkSess.getAccessToken();
        
        String error = captchaNeeded ? 
        		"&captcha_sid=" + captchaSid + "&captcha_key=" + Uri.encode(captchaText) : "";
        
        // The like targets the app itself, type sitepage with item_id VK_APP_ID, under the
        // logged-in user's id.
        String likeUrl = VK_API_URL + "likes.add?owner_id=" + accessToken.getUserId()
        	+ "&type=sitepage" + "&item_id=" + VK_APP_ID 
        	+ "&access_token=" + accessToken.getToken() + error;
        
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(likeUrl);
        
        try {
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			String response = EntityUtils.toString(resEntityGet);
			return parseResponse(response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
    }

    public void setCaptchaText(String captchaText) {
		this.captchaText = captchaText;
	}

	/**
	 * Splits a redirect URL into its fragment's key=value pairs, e.g. "base#k1=v1&k2=v2" gives
	 * ["k1=v1", "k2=v2"]; text after a second '#' is dropped.
	 */
	public String[] getAccessToken(String url){
        String token[] = url.split("#");
        return token[1].split("&");
    }

    /**
     * A token counts as valid only when present, non-empty and not expired: its expiry is compared
     * with the time elapsed since getAccessTime, so expiry 100 with 150 elapsed gives false, and
     * expiry 150 with 100 elapsed gives true.
     */
    public boolean hasAccessToken(){
        AccessToken token = mVkSess.getAccessToken();
        if(token == null 
            || token.getToken() == null 
            || token.getToken().length() == 0
            || token.getExpires() < (System.currentTimeMillis() - token.getAccessTime())){
            return false;
        }
        return true;
    }

    public void saveAccessToken(AccessToken accessToken){
        mVkSess.saveAccessToken(accessToken);
    }

    public void resetAccessToken(){
        mVkSess.resetAccessToken();
    }
    
    public void logout(final Context context) {
        Util.clearCookies(context);
    }
}
