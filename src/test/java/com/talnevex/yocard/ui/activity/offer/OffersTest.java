/*
 * Tests getting cards and coupons from offers through AppHost's server. openOffer selects tab 3,
 * opens OffersActivity, waits for four grid cells, taps the one whose first line is the given
 * name, and waits for OfferDetailActivity's fragment to show its button panel. awaitToast,
 * awaitAppCard and awaitDialog poll for the outcomes: a toast text, exactly one local card with a
 * template id, and a visible DialogFragment tagged with its class's simple name. The tests then
 * check the cards the server holds for the user.
 */
package com.talnevex.yocard.ui.activity.offer;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.dialog.AddEmailDialog;
import com.talnevex.yocard.ui.dialog.ConfirmEmailDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Offers are browsed from the "add" tab and a card or coupon is got from an offer. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the offers screen from the "add" tab and then the offer with this name; returns its page. */
    private View openOffer(MainActivity main, String name) {
        // Robolectric's TabHost shadow keeps the tab indicators off the TabWidget: the tab is
        // selected as its click does.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Lets the tab's content appear before join_loyalty_programm is clicked.
        host.run(300);
        main.findViewById(R.id.join_loyalty_programm).performClick();
        Activity offers = host.await(OffersActivity.class, 5000);
        final GridView grid = (GridView) offers.findViewById(R.id.grid_view);
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Waits for laid-out cells rather than adapter items, because the cells' texts are
                // read next.
                return grid.getChildCount() == 4;
            }
        });
        // The trailing newline matches the whole first line, so a name that is only the start of a
        // longer title does not match. The scan has no bound: past the last cell, getChildAt
        // returns null.
        int position = 0;
        while (!AppHost.texts(grid.getChildAt(position)).startsWith(name + "\n")) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        final OfferDetailActivity detail = host.await(OfferDetailActivity.class, 5000);
        // The details come from GetOffer; the button panel shows once they are in.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The fragment and its view are both null-checked, since the page may still be
                // loading when the condition is polled.
                Fragment page = detail.getFragment();
                return page != null && page.getView() != null
                        && page.getView().findViewById(R.id.btn_panel).getVisibility() == View.VISIBLE;
            }
        });
        return detail.getFragment().getView();
    }

    private void awaitToast(final int text) {
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // If no toast has been shown, equals gets null and returns false, so polling goes
                // on.
                return App.get().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void awaitAppCard(final int templateId) {
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                Cursor cursor = App.get().getContentResolver().query(ProviderContract.Cards.CONTENT_URI, null,
                        CardsTable.template_id + "=?", new String[]{String.valueOf(templateId)}, null);
                // Holds only with exactly one matching row, so a duplicated card keeps the wait
                // running until its limit.
                boolean found = cursor.getCount() == 1;
                cursor.close();
                return found;
            }
        });
    }

    @Test
    public void couponOfferGivesTheCoupon() {
        MainActivity main = host.signUp("ann@example.org");
        View offer = openOffer(main, "Free croissant");
        // The detail page shows the offer's title in capitals as its first line.
        assertTrue(AppHost.texts(offer).startsWith("FREE CROISSANT\n"));

        offer.findViewById(R.id.get_coupon_button).performClick();
        awaitToast(R.string.coupon_purchased_message);
        // The server holds one card with TemplateId 501, and the same card then reaches the local
        // store.
        assertEquals(1, host.server.cards("ann@example.org").size());
        assertEquals(501, host.server.cards("ann@example.org").get(0).get("TemplateId").getAsInt());
        awaitAppCard(501);
    }

    @Test
    public void anonymousUserConfirmsAnEmailFirst() {
        MainActivity main = host.signUp(null);
        View offer = openOffer(main, "Book Nook 10% card");
        offer.findViewById(R.id.get_coupon_button).performClick();

        // The server answers 2014: the app asks for an e-mail and sends it for confirmation.
        DialogFragment addEmail = awaitDialog((OfferDetailActivity) offer.getContext(), AddEmailDialog.class);
        ((EditText) addEmail.getView().findViewById(R.id.email_view)).setText("bob@example.org");
        addEmail.getView().findViewById(R.id.ok_btn).performClick();
        DialogFragment confirm = awaitDialog((OfferDetailActivity) offer.getContext(), ConfirmEmailDialog.class);
        ((EditText) confirm.getView().findViewById(R.id.verification_view)).setText(host.server.lastCode("bob@example.org"));
        confirm.getView().findViewById(R.id.ok_btn).performClick();

        // Once confirmed, the offer is asked for again and the card issued.
        awaitToast(R.string.coupon_purchased_message);
        assertEquals(1, host.server.cards("bob@example.org").size());
        // The issued card is checked through CardTemplateId, here 201, after the offer was asked
        // for again.
        assertEquals(201, host.server.cards("bob@example.org").get(0).get("CardTemplateId").getAsInt());
    }

    @Test
    public void pointsOfferOfAProgramNotJoinedLeadsToTheProgramsCardOffer() {
        MainActivity main = host.signUp("ann@example.org");
        View offer = openOffer(main, "Free cappuccino for 25 points");
        Button button = (Button) offer.findViewById(R.id.get_coupon_button);
        // For a program the user has not joined, the button sends the user to the program instead
        // of getting the offer.
        assertEquals(App.get().getString(R.string.yoc_go_to_program), button.getText().toString());

        button.performClick();
        final OfferDetailActivity detail = (OfferDetailActivity) offer.getContext();
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The same activity swaps its fragment to the program's card offer, whose page
                // starts with that title.
                Fragment page = detail.getFragment();
                return page != null && page.getView() != null
                        && AppHost.texts(page.getView()).startsWith("COFFEE POINT CLUB CARD\n");
            }
        });
        // Nothing is issued by the click alone.
        assertTrue(host.server.cards("ann@example.org").isEmpty());
    }

    private DialogFragment awaitDialog(final OfferDetailActivity activity, final Class<? extends DialogFragment> cls) {
        // A one-element array lets the anonymous condition hand back the fragment it found.
        final DialogFragment[] found = new DialogFragment[1];
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Dialogs are looked up by the simple name of their class used as the tag, and
                // must also be visible.
                found[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(cls.getSimpleName());
                return found[0] != null && found[0].isVisible();
            }
        });
        return found[0];
    }
}
