package com.talnevex.yocard.ui.activity.card;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 8, 13, 29: the card details opened from the card list, and its delete, call and terms actions. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailActivityTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the card and waits for the opening animation to reveal the buttons and description. */
    private CardDetailActivity open(Wallet wallet) {
        final CardDetailActivity details = wallet.open(0);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                View buttons = details.findViewById(R.id.buttons_with_points_container);
                return buttons != null && buttons.isShown();
            }
        });
        return details;
    }

    @Test
    public void tappingACardOpensItsDetails() throws Exception {
        CardDetailActivity details = open(new Wallet(host, Wallet.COFFEE_GIFT));

        assertEquals("Coffee Point Gift Card", details.getSupportActionBar().getTitle());
        assertEquals("Coffee Point Gift Card", ((TextView) details.findViewById(R.id.card_name)).getText().toString());
        assertEquals("Enter the number printed on your gift card.",
                ((TextView) details.findViewById(R.id.info_text)).getText().toString());
        assertTrue(details.findViewById(R.id.show_barcode).isShown());
    }

    @Test
    public void deleteInTheMenuDeletesTheCardOnTheServer() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT);
        CardDetailActivity details = open(wallet);

        Shadows.shadowOf(details).clickMenuItem(R.id.delete);
        host.run(500);
        DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("DeleteFragmentDialog");
        assertEquals("Delete Coffee Point Gift Card?", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        dialog.getView().findViewById(R.id.ok).performClick();

        wallet.awaitCards(0);
        assertTrue(details.isFinishing());
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return host.server.cards(Wallet.EMAIL).get(0).get("_deleted").getAsBoolean();
            }
        });
    }

    @Test
    public void callButtonDialsTheIssuersPhone() throws Exception {
        CardDetailActivity details = open(new Wallet(host, Wallet.COFFEE_GIFT));

        details.findViewById(R.id.call_to_client).performClick();

        Intent dial = Shadows.shadowOf(App.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380441110001", dial.getDataString());
    }

    @Test
    public void infoButtonShowsTheLoyaltyProgramTerms() throws Exception {
        final CardDetailActivity details = open(new Wallet(host, Wallet.COFFEE_CLUB));

        details.findViewById(R.id.show_card_info).performClick();
        host.run(500);

        DialogFragment terms = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("LoyaltyInfoFragmentDialog");
        WebView text = (WebView) terms.getView().findViewById(R.id.terms_wv);
        assertEquals("Points expire after a year.", Shadows.shadowOf(text).getLastLoadDataWithBaseURL().data);
    }
}
