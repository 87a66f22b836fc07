/*
 * Shows the social network's OAuth page in a WebView inside a SocialDialog and watches each
 * navigation for the network's callback URL. When a callback URL without "error" arrives, the
 * token is parsed on a background thread and saved through the Social object, and the listener
 * gets onComplete, after which the user's social name may be stored as the customer name in
 * default preferences. Error pages, "error" callbacks, access-denied responses and the Back key
 * end in onError or onCancel, and each of these outcomes dismisses the dialog, which destroys the
 * WebView. addScope and setForceUseUserName must be called before show(), because the URL is built
 * when the dialog is created.
 */
package com.talnevex.yocard.social;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class OAuthDialog extends SocialDialog {

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);

    /**
     * Every outcome path calls this directly without a null check, so a listener must be supplied.
     */
    public Social.DialogListener mListener;
    private WebView mWebView;
    private Social mSocialApp;
    private Context mContext;
    private static final String TAG = "OAuthDialog";

    private List<String> mScopes = new ArrayList<String>();
    private boolean mForceUseUserName = false;


    public OAuthDialog(Context context, Social socialApp, Social.DialogListener listener) {
        super(context, socialApp);
        // Adjust-pan keeps the focused login field visible by panning the window when the keyboard
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mSocialApp = socialApp;
        mListener = listener;
        mContext = context;
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the title chosen by the base onCreate; with a valid session the base class's
        // background name lookup may still overwrite it when it finishes.
        setTitle("Authorization");

        setUpWebView();
    }

    @Override
    public void dismiss() {
        // The WebView is removed from its container before destroy(), then the base dismiss also
        // closes the loading spinner.
        ViewGroup mWebContainer = (ViewGroup) findViewById(R.id.container);
        mWebContainer.removeAllViews();
        mWebView.destroy();
        super.dismiss();
    }

  @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new VkWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        String oAuthURL = mSocialApp.getOAuthURL();
        // Scopes are appended as one comma-joined parameter: adding "email" alone yields
        // "&scope=email" at the end of the social's URL.
        if (mScopes.size() > 0) {
            oAuthURL += "&scope=" + TextUtils.join(",", mScopes);
        }
        mWebView.loadUrl(oAuthURL);
        mWebView.setLayoutParams(FILL);
        // Goes through SocialDialog.setContentView, which inserts the WebView into the root
        // layout's container instead of replacing the window content.
        setContentView(mWebView);
    }

    /**
     * Add scope to OAuth request
     * scope constants defined in appropriate social classes
     *
     * @param scope scope (permission) name to add
     */
    public void addScope(String scope) {
        mScopes.add(scope);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back counts as a user cancel: the listener is told before the dialog and WebView are
            // torn down, and the key is consumed.
            mListener.onCancel();
            dismiss();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

//======================= Use name ================================
    /**
     * Ask user to use his social user name by default
     */
    public void askToUseNameFromSocial() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Nothing is fetched when a customer name is already stored; the empty default means no
        // name yet.
        String userName = pref.getString(mContext.getString(R.string.user_settings_customer_name), "");
        if (TextUtils.isEmpty(userName)) {
            // Start async task
            new AsyncTask<Void, Void, String>(){
                @Override
                protected String doInBackground(Void... params) {
                    String userName = null;
                    try {
                        userName  = mSocialApp.getUserName();
                    } catch (RemoteException rexc) {
                        // A failed lookup is only logged; the null result then skips both saving
                        // and asking.
                        Utils.logError(TAG, rexc.getMessage(), rexc);
                    }
                    return userName;
                }

                @Override
                protected void onPostExecute(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        final String socialName = result;
                        if (mForceUseUserName) {
                            saveUserName(socialName);
                        } else {
                            //Show alert dialog
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                            dialog.setTitle(R.string.user_use_name_from_social_title)
                                    .setMessage(mContext.getString(R.string.user_use_name_from_social_message,
                                            socialName))
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveUserName(socialName);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            dialog.create().show();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Save user name to preferences
     */
    protected void saveUserName(final String name) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putString(mContext.getString(R.string.user_settings_customer_name), name);
        edit.commit();
    }

    /**
     * Allow or disable force use name from social
     * @param force
     */
    public void setForceUseUserName(boolean force) {
        mForceUseUserName = force;
    }

//=================================================================
    /**
     * Handles page loading and catches the OAuth callback url.
     */
    private class VkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs starting with the callback prefix are handled specially; all others load
            // in this same WebView, and true is always returned, so the system browser never takes
            // over.
            if (url.startsWith(mSocialApp.getOAuthCallbackURL())) { // Check match connect url "oauth.vk.com/blank.html#access_token=********"
                // Any occurrence of "error" anywhere in the callback URL is treated as a cancel
                // rather than a failure.
                if (url.indexOf("error") == -1) {
                    // Flushes the WebView's cookies to storage before the login result is
                    // processed.
                    CookieSyncManager.getInstance().sync();

                    // Parse and save token
                    new AsyncTask<String, Void, Boolean>(){

						@Override
			    		protected Boolean doInBackground(String... params) {
			    			// Runs off the main thread; for Facebook it returns isSessionValid
			    			// after reading the token, expiry and user id from the URL.
			    			return mSocialApp.parseAccessToken(params[0]);
			    		}
			    		
			    		@Override
			    		protected void onPostExecute(Boolean result) {
			    			if (result) {
	                            // The token is persisted before onComplete, so a listener that
	                            // builds a new Social from preferences sees it, and the name
	                            // prompt starts only after that.
	                            mSocialApp.saveAccessToken();
	                            mListener.onComplete(null);
	                            askToUseNameFromSocial();
	                        } else {
	                            mListener.onError("Failed to receive access token.");
	                        }
	                        // Dismissed on both success and failure, after the listener has been
	                        // notified.
	                        dismiss();
			    		}
			    		
                    }.execute(url);
                } else {
                    mListener.onCancel();
                    dismiss();
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load failures such as a missing network end the flow with the WebView's error
            // description.
            mListener.onError(description);
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start shows the spinner; onPageFinished hides it after the one-second
            // delay set by SocialDialog.
            showSpinner();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideSpinner();

            if (url.startsWith(mSocialApp.getOAuthCallbackURL())) {
                Bundle values = Util.parseUrl(url);
                String error = values.getString("error");
                // The error code is read from "error" first and from "error_type" only when that
                // is absent; only the two access-denied values cancel, and other errors leave the
                // page open.
                if (error == null) {
                    error = values.getString("error_type");
                }
                if (error != null && (error.equals("access_denied") || error.equals("OAuthAccessDeniedException"))) {
                    mListener.onCancel();
                    dismiss();
                }
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }
    }
}
