/*
 * Opens a card's full view by tapping the header image in its details, then checks the front: the
 * template name and the card's number among its texts, a bitmap as its image, and a visible code
 * button.
 */
package com.talnevex.yocard.ui.activity.card;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The full-card view opened from the card details. */
@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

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
    public void headerImageOpensTheFullCardWithItsLayoutFields() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.BOOK_NOOK);
        CardDetailActivity details = wallet.open(0);
        String number = host.server.cards(Wallet.EMAIL).get(0).get("FullNumber").getAsString();

        details.findViewById(R.id.header_card_image).performClick();
        CardActivity card = host.await(CardActivity.class, 5000);
        // Gives the layout fields time to fill in after the activity appears.
        host.run(1500);

        String texts = AppHost.texts(card.findViewById(R.id.front_container));
        assertTrue(texts, texts.contains("Book Nook 10%\n"));
        // The trailing newline makes the number match as a whole text rather than as part of a
        // longer one.
        assertTrue(texts, texts.contains(number + "\n"));
        assertTrue(((ImageView) card.findViewById(R.id.card_front)).getDrawable() instanceof BitmapDrawable);
        assertTrue(card.findViewById(R.id.show_barcode).getVisibility() == View.VISIBLE);
    }
}
