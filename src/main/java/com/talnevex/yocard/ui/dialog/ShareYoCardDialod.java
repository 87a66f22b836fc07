package com.talnevex.yocard.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.talnevex.yocard.R;
import com.talnevex.yocard.social.Social;

/**
 * Offers to tell friends about yoCard on the preferred social network (as the settings screen
 * does); "later" closes the dialog.
 */
public class ShareYoCardDialod extends TwoButtonsDialog {

    public ShareYoCardDialod(final Context context) {
        super(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final int socialIndex = Integer.parseInt(pref.getString(context.getString(R.string.social_preferred_network), "0"));
        String preferredNet = context.getResources().getStringArray(R.array.social_networks)[socialIndex];

        setTitle(R.string.share);
        setMessage(context.getString(R.string.social_like_yocard_message, preferredNet));
        setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Bundle values = new Bundle();
                if (socialIndex == Social.TWITTER_APP) {
                    values.putString("message", context.getString(R.string.social_twitter_share_yocard, "#yoCard"));
                } else {
                    values.putString("message", context.getString(R.string.share_card_description, "yoCard"));
                    values.putString("name", "yoCard");
                    values.putString("link", "http://app.example/");
                    values.putString("picture", "http://app.example/Images/qr.png");
                    values.putString("caption", context.getString(R.string.facebook_installed_caption));
                    values.putString("description", context.getString(R.string.facebook_description));
                }
                Social.get(context, socialIndex).showPostOnWallDialog(values);
            }
        });
        setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
