/*
 * Lets the user rate the app and, if they choose, post about it to Facebook and Twitter first. A
 * click on the rate button queues the chosen steps in mTaskList, and nextTask takes one step at a
 * time from the front. Each social post reports back through mSocialListener, whose callbacks all
 * call nextTask, so the chain moves on whether the post succeeds, fails or is cancelled. The
 * market step is always queued last: it opens the store page and finishes the activity.
 */
package com.talnevex.yocard.ui.activity.rate;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.Toast;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.social.Facebook;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.TwitterApp;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.view.EmoToast;

import java.util.LinkedList;

public class RateUsActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final int POST_FACEBOOK_TASK = 1;
    private static final int POST_TWITTER_TASK = 2;
    private static final int SHOW_RATE_US_TASK = 3;

    private Checkable mFacebookCheckable;
    private Checkable mTwitterCheckable;

    /**
     * FIFO queue of pending steps, filled in onClick and drained one step per nextTask call. A
     * Facebook post, if checked, runs before a Twitter post.
     */
    LinkedList<Integer> mTaskList = new LinkedList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rate_us);

        findViewById(R.id.rate_us).setOnClickListener(this);

        mFacebookCheckable = (Checkable) findViewById(R.id.post_facebook);
        mTwitterCheckable = (Checkable) findViewById(R.id.post_twitter);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rate_us:
                if (mFacebookCheckable.isChecked()) {
                    mTaskList.add(POST_FACEBOOK_TASK);
                }

                if (mTwitterCheckable.isChecked()) {
                    mTaskList.add(POST_TWITTER_TASK);
                }

                // Always queued after any social posts, so the chain ends by opening the market
                // and closing this screen.
                mTaskList.add(SHOW_RATE_US_TASK);

                nextTask();
                break;

            default:
                break;

        }

    }

    private void nextTask() {
        // poll returns null once the queue is empty, and nextTask then does nothing.
        Integer task = mTaskList.poll();

        if (task == null) {
            return;
        }

        switch (task) {
            case POST_FACEBOOK_TASK:
                facebookPost();
                break;

            case POST_TWITTER_TASK:
                twitterPost();
                break;

            case SHOW_RATE_US_TASK:
                rateUs();
                break;

            default:
                break;
        }
    }

    /**
     * Every outcome, including errors and cancels, calls nextTask, so one failed post does not
     * stop the later steps.
     */
    Social.DialogListener mSocialListener = new Social.DialogListener() {
        @Override
        public void onError(String e) {
            // Shows the error text to the user with a sad emotion before moving on.
            EmoToast.makeText(RateUsActivity.this,
                    EmoToast.EMOTION_SAD,
                    e,
                    Toast.LENGTH_LONG)
                    .show();
            nextTask();
        }

        @Override
        public void onComplete(Bundle values) {
            nextTask();
        }

        @Override
        public void onCancel() {
            nextTask();
        }
    };

    public void rateUs() {
        UIUtils.openAppOnMarket(this);
        // Closes the activity once the market has been opened, ending the flow.
        finish();
    }

    public void facebookPost() {
        Facebook facebook = new Facebook(this, "", "");
        Bundle parameters = new Bundle();

        // Graph post parameters: a link to the main site, a picture and the localized rate-us
        // message.
        parameters.putString("link", Config.YOCARD_MAIN_URL);
        parameters.putString("picture", "http://loyalty-app.example/Images/install-tag.jpg");
        String message = getString(R.string.rate_us_message_to_social_network);
        parameters.putString("message", message);

        facebook.postWithGraph(parameters, mSocialListener);
    }

    private void twitterPost() {
        TwitterApp twitter = new TwitterApp(this, "", "");
        // Posts the same localized message as the Facebook post, with the same listener driving
        // the queue on.
        twitter.silentTwit(getString(R.string.rate_us_message_to_social_network), mSocialListener);
    }

}
