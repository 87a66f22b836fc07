package com.talnevex.yocard.ui.activity.support;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.FeedBack;
import com.talnevex.yocard.ui.tools.Utils;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

/**
 * Support dialog offering at most one phone and one mail contact for a card, each in its own view.
 */
public class SupportDialogActivity extends TrackedActivity {

    private static final String TAG = "SupportDialogActivity";
    private static final String EXTRA_CARD_ID = "extra_card_id";

    private int cardId;
    private FeedBack mPhoneFeedBack;
    private FeedBack mMailFeedBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_support);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        cardId = getIntent().getIntExtra(EXTRA_CARD_ID, -1);
        // Same rule as FeedBackActivity: a missing extra (-1) or 0 closes the dialog at once.
        if (cardId == 0 || cardId == -1) {
            finish();
            return;
        }

        final ContentResolver contentResolver = getContentResolver();


        mPhoneFeedBack = CardsDbHelper.getFeedBackContact(contentResolver, cardId, FeedBack.FeedBackType.PHONE);
        mMailFeedBack = CardsDbHelper.getFeedBackContact(contentResolver, cardId, FeedBack.FeedBackType.MAIL);

        // In non-release builds a phone entry is always present.
        if (!Config.isRelease() && mPhoneFeedBack == null) {
            mPhoneFeedBack = new FeedBack(FeedBack.FeedBackType.PHONE, "380500000000");
        }

        // Ensures at least one contact is shown, so the dialog is never empty.
        if (mPhoneFeedBack == null && mMailFeedBack == null) {
            mMailFeedBack = new FeedBack(FeedBack.FeedBackType.MAIL, "support@company.example");
        }

        // The divider separates the two entries, so it is hidden when either one is missing.
        if (mPhoneFeedBack == null) {
            findViewById(R.id.feedback_divider).setVisibility(View.GONE);
            findViewById(R.id.feedback_phone).setVisibility(View.GONE);

        }

        if (mMailFeedBack == null) {
            findViewById(R.id.feedback_divider).setVisibility(View.GONE);
            findViewById(R.id.feedback_mail).setVisibility(View.GONE);
        }
    }

    /**
     * A contact's view is hidden when its FeedBack is null, so a click on it means that field is
     * set. Other view ids do nothing.
     */
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.feedback_phone:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhoneFeedBack.getContact()));
                break;
            case R.id.feedback_mail:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mMailFeedBack.getContact()));
                break;

            default:
                break;
        }
        if (intent != null) {
            // A missing handler is only logged; the dialog closes either way.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.logError(TAG, e.getMessage(), e);
            }
            finish();
        }
    }

    /**
     * show dialog activity
     *
     * @param context context, uses for call start activity
     * @param cardDbId db id if card
     */
    public static void show(Context context, int cardDbId) {
        Intent intent = new Intent(context, SupportDialogActivity.class);
        intent.putExtra(EXTRA_CARD_ID, cardDbId);

        context.startActivity(intent);
    }

}
