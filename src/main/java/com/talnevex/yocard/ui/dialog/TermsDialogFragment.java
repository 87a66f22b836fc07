/*
 * Shows the terms text from a bundled HTML asset in a dialog and reports acceptance through a
 * callback. onCreateView hides the WebView behind a progress view, then setTerms reads the asset
 * synchronously and swaps the two views before the root view is returned. onResume sizes the
 * window to 90% of the display height. The OK button notifies the OnAcceptedTerms listener, if one
 * was registered beforehand, and then dismisses the dialog.
 */
package com.talnevex.yocard.ui.dialog;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.base.BaseDialogFragment;
import com.talnevex.yocard.util.SizeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class TermsDialogFragment extends BaseDialogFragment implements View
        .OnClickListener {
    private WebView mTermsWv;
    private View    mProgressContainer;

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_terms;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.ok_btn).setOnClickListener(this);

        mTermsWv = (WebView) rootView.findViewById(R.id.terms_wv);
        // The WebView starts hidden with the progress view shown; setTerms reverses both at its
        // end, whether or not the asset loaded.
        mTermsWv.setVisibility(View.GONE);
        mProgressContainer = rootView.findViewById(R.id.progress_container);
        mProgressContainer.setVisibility(View.VISIBLE);

        View okButton = rootView.findViewById(R.id.ok_btn);
        if (okButton != null) {
            okButton.setOnClickListener(this);
        }

        setTerms();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Index 1 of the returned array is used as the height.
        Integer[] size = SizeUtility.getDisplaySize(getActivity());

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The cast truncates: for a height of 1921 px, 1921 * 0.9 = 1728.9 gives 1728.
        params.height = (int) (size[1] * 0.9);
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                // The listener is optional; with none set, OK only dismisses.
                if (mOnAcceptedTerms != null) {
                    mOnAcceptedTerms.onAcceptedTerms();
                }

                dismiss();
                break;
            default:
                // Any other id goes to the base class handler.
                super.onClick(v);
        }
    }

    private OnAcceptedTerms mOnAcceptedTerms;

    public void setOnAcceptedTerms(OnAcceptedTerms onAcceptedTerms) {
        mOnAcceptedTerms = onAcceptedTerms;
    }

    /**
     * Fired at most once per OK tap, before the dialog dismisses.
     */
    public interface OnAcceptedTerms {
        void onAcceptedTerms();
    }

    private void setTerms() {
        AssetManager assetManager = rootView.getContext().getAssets();
        try {
            // Device language code: "ru" and "uk" select the Russian page, and any other language
            // gets the English one.
            String language = Locale.getDefault().getLanguage();

            InputStream is = null;
            if (!TextUtils.isEmpty(language) && language.equals("ru") | language
                    .equals("uk")) {
                is = assetManager.open("terms/ru.html");
            } else {
                is = assetManager.open("terms/en.html");
            }

            // The whole asset is read in one pass into a buffer sized by available().
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            String mimeType = "text/html";
            String encoding = "utf-8";
            // The HTML is loaded as a string, with null base and history URLs.
            mTermsWv.loadDataWithBaseURL(null, text, mimeType, encoding, null);
        } catch (IOException e) {
            // On a read failure the trace is printed and the WebView is still shown, with no
            // content.
            e.printStackTrace();
        }

        mTermsWv.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.GONE);
    }
}
