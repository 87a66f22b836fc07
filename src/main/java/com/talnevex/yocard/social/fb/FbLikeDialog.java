package com.talnevex.yocard.social.fb;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.SocialDialog;
import com.talnevex.yocard.social.Util;
import com.talnevex.yocard.ui.sync.SyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FbLikeDialog extends SocialDialog {

	private static final String LIKE_URL = "file:///android_asset/facebook_like.html#";
	private static final String LIKE_BOX_URL = "file:///android_asset/facebook_like_box.html#";
	/**
	 * Created in setUpWebView during onCreate, and used by dismiss and by the load at the end of
	 * onCreate, so both rely on onCreate having run.
	 */
	private WebView mWebView;
	/**
	 * May be null; only its "href" key is read.
	 */
	private Bundle mValues;
	private Social mSocialApp;
	/**
	 * Stays null until onCreate builds it, and sendMessageToServer skips sending while it is null.
	 */
	private SocialMessage mSocialMessage;

	public FbLikeDialog(Context context, Social socialApp, Bundle values) {
		super(context, socialApp);
		mSocialApp = socialApp;
		mValues = values;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs first so that mWebView exists and is the content view before the HTML is loaded
		// below.
		setUpWebView();
		String likePage = "";

		if (mValues != null && mValues.containsKey("href")){
			likePage = mValues.getString ("href");
		} else {
			likePage = "http://facebook.com/pages/examplepage/000000000000000";
		}
		String likeHtml = "";
		// Facebook pages get the like box, anything else a plain like button
		if ((likePage.contains("facebook.com") && (likePage.contains("pages") ||  likePage.contains("yoCard")))){			
			likeHtml = getLikeHtml("facebook_like_box_text.html");
		} else {
			likeHtml = getLikeHtml("facebook_like_text.html");
		}
		
		// String.replace swaps every occurrence of each placeholder, and the href is inserted
		// exactly as given.
		likeHtml = likeHtml.replace("%facebook_app_id%", "YOUR_FACEBOOK_APP_ID");
		likeHtml = likeHtml.replace("%facebook_like_page%", likePage);
		
		// Captured before loading so the message is ready when the success callback later calls
		// sendMessageToServer.
		mSocialMessage = SocialMessage.createFacebookLikeMessage(likeHtml);

		  
		mWebView.loadDataWithBaseURL ("fake://not/needed", likeHtml, "text/html", "utf-8", "");
	}

	/**
	 * Reads the asset with readLine, which drops line terminators, so the lines come back joined
	 * with no newlines; on IOException it returns whatever was read so far, possibly "", and
	 * onCreate carries on with that.
	 */
	private String getLikeHtml(String fileName) {
		StringBuilder strBuilder = new StringBuilder();
		try {
			InputStream in = getContext().getAssets().open(fileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			String readLine = null;

		    while((readLine = br.readLine()) != null) {
		    	strBuilder.append(readLine);
		    }
			
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return strBuilder.toString();
	};

	@Override
	public void dismiss() {
		// The WebView is removed from its parent before destroy() and before the dialog itself is
		// dismissed.
		ViewParent parent = mWebView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(mWebView);
		}
		mWebView.destroy();
		super.dismiss();
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new FbWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mWebView);
	}
	
	private void sendMessageToServer(){
		if (mSocialMessage != null){
			// Uses the application context so the sync call does not hold on to the dialog's
			// context.
			SyncManager.get(getContext().getApplicationContext()).SendSocialMessage(mSocialMessage);
		}
	}

	private class FbWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("fbconnect://success")) {
				Bundle values = Util.parseUrl(url);
				String error = values.getString("error");
				if (error == null) {
					error = values.getString("error_type");
				}
				if (error != null) {
					if (error.equals("access_denied")
							|| error.equals("OAuthAccessDeniedException")) {
						Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
					}
				}
				// The error check and the post_id check run independently, so an error toast does
				// not stop a post_id from sending the message and closing the dialog.
				String post_id = values.getString("post_id");
				if (post_id != null) {
					sendMessageToServer();
					dismiss();
				}
				
				if (values.size() == 0){
					dismiss();
				}
			} else if (url.startsWith("fbconnect://cancel")) {
				dismiss();
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The spinner is shown on every page start, including redirects loaded through
			// loadUrl, and hidden again in onPageFinished.
			showSpinner();
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideSpinner();
		}

	}

}
