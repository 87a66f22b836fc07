package com.talnevex.yocard.social.fb;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.social.Facebook;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.SocialDialog;
import com.talnevex.yocard.ui.sync.SyncManager;

/**
 * Dialog that posts the edited message, with the link and picture of the given values, to the
 * user's Facebook wall through the Graph API. A successful post of a card is reported to the
 * server. The Social app must be Facebook.
 */
public class FbPostOnWallDialog extends SocialDialog {

    private final Social mSocialApp;
    private final Bundle mValues;
    private EditText message;

    public FbPostOnWallDialog(Context context, Social socialApp, Bundle values) {
        super(context, socialApp);
        mSocialApp = socialApp;
        mValues = values;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wall post layout without its captcha part, which stays hidden.
        setContentView(R.layout.dialog_social_vk_post_on_wall);

        message = (EditText) findViewById(R.id.message);
        if (mValues != null && mValues.containsKey("message")) {
            message.setText(mValues.getString("message"));
        }

        Button send = (Button) findViewById(R.id.send);
        send.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.send:
                if (message.getText().length() == 0) {
                    Toast.makeText(getContext(), R.string.err_empty_message, Toast.LENGTH_LONG).show();
                } else {
                    post(message.getText().toString());
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    /**
     * All values except "cardHash" go to the Graph API; the card hash only labels the report.
     */
    private void post(final String text) {
        Bundle parameters = mValues != null ? new Bundle(mValues) : new Bundle();
        final String cardHash = parameters.getString("cardHash");
        parameters.remove("cardHash");
        parameters.putString("message", text);

        ((Facebook) mSocialApp).postWithGraph(parameters, new Social.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                SocialMessage socialMessage = SocialMessage.createFacebookPostMessage(text);
                socialMessage.setCardHash(cardHash);
                SyncManager.get(getContext().getApplicationContext()).SendSocialMessage(socialMessage);
                Toast.makeText(getContext(), R.string.message_posted_on_wall, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(getContext(), R.string.err_post_on_wall, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
