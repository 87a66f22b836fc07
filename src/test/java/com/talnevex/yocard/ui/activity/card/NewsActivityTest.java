/*
 * Signs up with one Coffee Club card through Wallet and opens its details. It then picks "News"
 * from the details fragment's "more options" popup. It checks that the news screen shows the
 * card's program title and that Robolectric's WebView shadow recorded the program's news page as
 * the last URL loaded.
 */
package com.talnevex.yocard.ui.activity.card;

import android.webkit.WebView;
import android.widget.TextView;

import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

/** The card's news, from the card details' "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newsItemOpensTheCardsNewsPage() throws Exception {
        CardDetailActivity details = new Wallet(host, Wallet.COFFEE_CLUB).open(0);

        // The popup has to be shown before tapMenuItem reads its list, so the click comes first.
        details.findViewById(R.id.show_more_options).performClick();
        Wallet.tapMenuItem(host, details.getFragment(), "mMoreOptionsMenu", "News");
        NewsActivity news = host.await(NewsActivity.class, 5000);

        assertEquals("Coffee Point Club", ((TextView) news.findViewById(R.id.title)).getText().toString());
        assertEquals("http://coffeepoint.example/news",
                Shadows.shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
