/*
 * Shows a card's news page. onCreate reads the "id" extra and loads that card; if the id is not
 * positive or no card is found, it shows an error toast and closes. Otherwise it fills the header
 * with the card name and cached preview image, then loads the card's news URL into a WebView with
 * JavaScript and zoom enabled. MyWebViewClient keeps followed links inside that WebView, onKeyDown
 * walks back through its history, and tapping the card image closes the screen.
 */
package com.talnevex.yocard.ui.activity.card;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.base.BaseActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;

/**
 * Activity shows latest card news
 *
 */
public class NewsActivity extends BaseActivity implements View.OnClickListener {

    private WebView mWebView;

    private Card card;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        // A missing extra yields -1, which takes the same error path as zero or a negative id.
        int id = getIntent().getIntExtra("id", -1);
        if (id <= 0) {
            Toast.makeText(this, R.string.err_general, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            card = CardsDbHelper.getCard(getContentResolver(), id);
            if (card == null) {
                Toast.makeText(this, R.string.err_general, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            ImageView cardImage = (ImageView)findViewById(R.id.image);
            cardImage.setOnClickListener(this);

            TextView title = (TextView)findViewById(R.id.title);
            // An empty card name falls back to the literal title "News".
            title.setText(card.name.equals("") ? "News" : card.name);

            FastBitmapDrawable    cachedCardImage = ImageUtilities.getCachedCardImage(this, card.frontFilename, ImageUtilities.DrawableType.preview);
            cardImage.setImageDrawable(cachedCardImage);

            mWebView = (WebView)findViewById(R.id.webview);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setLightTouchEnabled(true);
            webSettings.setUseWideViewPort(true);
            // A 1 percent initial scale is raised to the smallest scale the WebView allows, so
            // with the wide viewport the page opens zoomed out.
            mWebView.setInitialScale(1);

            mWebView.setWebViewClient(new MyWebViewClient());
            String newsUrl = card.getNewsUrl();
            if (!newsUrl.startsWith("http")) {
                newsUrl = "http://" + newsUrl;
            }
            mWebView.loadUrl(newsUrl);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no earlier page does
        // the default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                finish();
                break;
        }
    }
}
