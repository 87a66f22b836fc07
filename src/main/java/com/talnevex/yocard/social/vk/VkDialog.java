/*
 * Hosts the VK authorize page in a full-window WebView and checks each navigation. A navigation to
 * VkApp.CALLBACK_URL is not loaded but parsed for an error; any other URL loads in the same view.
 * finish() makes sure the listener hears at most one outcome, whichever comes first: the redirect,
 * a load error or a cancel.
 */
package com.talnevex.yocard.social.vk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talnevex.yocard.social.Util;

/**
 * VK login page in a WebView. The redirect to VkApp.CALLBACK_URL ends it: the full redirect URL
 * goes to onComplete, or VK's error to onError. Closing the dialog is an error too.
 */
public class VkDialog extends Dialog {

    private final String mUrl;
    private final VkApp.VkDialogListener mListener;
    private WebView mWebView;
    /**
     * Set by the first finish() call. Later redirects, errors or the cancel that dismiss() can
     * trigger are ignored.
     */
    private boolean mDone;

    public VkDialog(Context context, String url, VkApp.VkDialogListener listener) {
        super(context);
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new VkWebViewClient());
        mWebView.loadUrl(mUrl);
        setContentView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A back press cancels the dialog, and the listener sees it as the error
                // "Canceled".
                finish(null, "Canceled");
            }
        });
    }

    /**
     * Reports once, then closes.
     */
    private void finish(String url, String error) {
        // Without this guard, a load error after the callback, or a cancel during dismiss, would
        // report a second outcome.
        if (mDone) {
            return;
        }
        mDone = true;
        if (mListener != null) {
            if (error == null) {
                mListener.onComplete(url);
            } else {
                mListener.onError(error);
            }
        }
        dismiss();
    }

    private class VkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(VkApp.CALLBACK_URL)) {
                // An error parameter in either the query or the fragment turns the redirect into a
                // failure.
                String error = Util.parseUrl(url).getString("error");
                if (error != null) {
                    finish(null, error);
                } else {
                    finish(url, null);
                }
            } else {
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to a browser.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error that WebView reports ends the login with its description text.
            finish(null, description);
        }
    }
}
