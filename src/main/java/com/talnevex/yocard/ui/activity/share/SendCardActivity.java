/*
 * Shows the send-card screen for one card and forwards the Send button to its fragment. show
 * stores the card URI as the intent data, which SendCardFragment reads in onActivityCreated. The
 * click handler finds that fragment by the tag "SendCardFragment" and calls sendCard, which checks
 * the recipient and starts the transfer.
 */
package com.talnevex.yocard.ui.activity.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;

/**
 * Activity for sending user's card to other person with custom mail or phone.
 */
public class SendCardActivity extends BaseFragmentActivity {

    public static void show(Context launcher, Uri cardUri) {
        Intent intent = new Intent(launcher, SendCardActivity.class);
        intent.setData(cardUri);
        launcher.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_card);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCardFragment sendFragment = (SendCardFragment) getSupportFragmentManager().
                        findFragmentByTag("SendCardFragment");
                sendFragment.sendCard();
            }
        });
    }

}
