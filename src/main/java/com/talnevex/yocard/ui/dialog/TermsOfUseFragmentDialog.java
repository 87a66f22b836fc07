package com.talnevex.yocard.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.base.BaseDialogFragment;

/**
 * Shows terms given as text (e.g. a coupon's terms of use) in the terms dialog layout; OK
 * dismisses (BaseDialogFragment).
 */
public class TermsOfUseFragmentDialog extends BaseDialogFragment {

    protected static final String EXTRA_TERMS = "extra_terms";

    public static TermsOfUseFragmentDialog newInstance(String terms) {
        return withTerms(new TermsOfUseFragmentDialog(), terms);
    }

    protected static <T extends TermsOfUseFragmentDialog> T withTerms(T dialog, String terms) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TERMS, terms);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_terms;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        String terms = getArguments().getString(EXTRA_TERMS);
        WebView termsView = (WebView) rootView.findViewById(R.id.terms_wv);
        termsView.loadDataWithBaseURL(null, terms == null ? "" : terms, "text/html", "utf-8", null);
        termsView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);

        return rootView;
    }
}
