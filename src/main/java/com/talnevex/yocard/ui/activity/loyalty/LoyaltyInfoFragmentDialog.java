package com.talnevex.yocard.ui.activity.loyalty;

import com.talnevex.yocard.ui.dialog.TermsOfUseFragmentDialog;

/**
 * Shows the terms of a loyalty program; same dialog as TermsOfUseFragmentDialog.
 */
public class LoyaltyInfoFragmentDialog extends TermsOfUseFragmentDialog {

    public static LoyaltyInfoFragmentDialog newInstance(String terms) {
        return withTerms(new LoyaltyInfoFragmentDialog(), terms);
    }
}
