/*
 * Tests a card's share screen: showing a QR code, sending through another app, and sending to a
 * contact by mail, either as a gift or not. Most tests first call signUpWithServerCard, which
 * signs up, has the stub server issue a card and keeps it in the card field. They then call
 * openShare, which waits for that card in the main screen's grid and goes through its details
 * screen to ShareActivity. clickItem picks a share option by its text, and openSendCard opens the
 * contact form. The checks read started intents, toasts and the stub server's records.
 */
package com.talnevex.yocard.ui.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.addcard.CreateCardByRetailerActivity;
import com.talnevex.yocard.ui.activity.addcard.EditCardActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.google.zxing.client.android.encode.EncodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareCardTest {

    private static final String EMAIL = "ann@example.org";
    private AppHost host;
    /**
     * Set by signUpWithServerCard for later assertions; it stays null in tests that build their
     * own card.
     */
    private JsonObject card;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void qrCodeShowsTheCardsShareLink() {
        ShareActivity share = openShare(signUpWithServerCard());

        clickItem(share, "QR code");
        Intent encode = Shadows.shadowOf(share).getNextStartedActivity();
        // The QR option hands the link to the barcode encoder and closes the share screen.
        assertEquals(EncodeActivity.class.getName(), encode.getComponent().getClassName());
        // Expected link: a fixed base, then the card's CardHash from the server, then "_1".
        assertEquals("https://yocard.example/share/" + card.get("CardHash").getAsString() + "_1",
                encode.getStringExtra("ENCODE_DATA"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void otherAppGetsTheCardLinkToSend() {
        // A messenger is installed that takes plain text.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.SendActivity";
        messenger.activityInfo.applicationInfo = new ApplicationInfo();
        messenger.activityInfo.applicationInfo.packageName = "org.example.messenger";
        messenger.nonLocalizedLabel = "Messenger";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registered for exactly this intent, so it is returned only for an ACTION_SEND of
        // text/plain.
        Shadows.shadowOf(App.get().getPackageManager()).addResolveInfoForIntent(send, messenger);
        ShareActivity share = openShare(signUpWithServerCard());

        clickItem(share, "Messenger");
        Intent sent = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.messenger.SendActivity", sent.getComponent().getClassName());
        // The sent text doubles as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT),
                sent.getStringExtra(Intent.EXTRA_TEXT).contains("share/" + card.get("CardHash").getAsString() + "_1"));
    }

    @Test
    public void cardSentToANewFriendByMailWaitsForTheirRegistration() throws Exception {
        // The recipient is not registered yet, so the card goes to an outside address.
        SendCardActivity send = openSendCard(openShare(signUpWithServerCard()));

        ((RadioButton) send.findViewById(R.id.mail_radio_button)).setChecked(true);
        ((EditText) send.findViewById(R.id.mail_phone)).setText("bob@example.org");
        send.findViewById(R.id.send).performClick();
        // Close in the gift dialog is pressed here; the next test presses done instead.
        giftDialogButton(send, R.id.close).performClick();
        final Intent[] mail = new Intent[1];
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Other started intents are skipped, and polling ends at the first one with the
                // mail action.
                mail[0] = nextStarted(Intent.ACTION_SENDTO);
                return mail[0] != null;
            }
        });
        assertEquals("mailto:bob@example.org", mail[0].getDataString());
        assertEquals("The card was sent.", ShadowToast.getTextOfLatestToast());

        // Registering the recipient afterwards gives them an event of type 18 on the server, while
        // the sender keeps the one card.
        host.post("Register", "{\"Identifier\":\"bob@example.org\",\"DeviceIdentifier\":\"bobs-phone\"}");
        assertTrue(host.server.customer("bob@example.org").getAsJsonArray("Events").toString().contains("\"TypeId\":18"));
        assertEquals(1, host.server.cards(EMAIL).size());
    }

    @Test
    public void giftToACustomerMovesTheCardToThem() throws Exception {
        // The recipient registers first here, so the card is sent to a known customer.
        host.post("Register", "{\"Identifier\":\"bob@example.org\",\"DeviceIdentifier\":\"bobs-phone\"}");
        SendCardActivity send = openSendCard(openShare(signUpWithServerCard()));

        ((RadioButton) send.findViewById(R.id.mail_radio_button)).setChecked(true);
        ((EditText) send.findViewById(R.id.mail_phone)).setText("bob@example.org");
        send.findViewById(R.id.send).performClick();
        // Done in the gift dialog gives the card away, moving it to the recipient.
        giftDialogButton(send, R.id.done).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Once moved, the card leaves the sender's local cards; the server then lists it
                // under the recipient with the same number.
                return !CardsDbHelper.serverCardExist(App.get().getContentResolver(), card.get("CardId").getAsInt());
            }
        });
        assertEquals(1, host.server.cards("bob@example.org").size());
        assertEquals(card.get("FullNumber").getAsString(), host.server.cards("bob@example.org").get(0).get("FullNumber").getAsString());
        // A gift to a registered customer starts no mail; because nextStarted empties the queue,
        // null means no intent with that action was started.
        assertEquals(null, nextStarted(Intent.ACTION_SENDTO));
    }

    /** The next activity the app started with this action, passing over the others. */
    private static Intent nextStarted(String action) {
        Intent intent;
        // Every intent read is removed from the application's queue, matching or not, so a later
        // call never sees the skipped ones.
        while ((intent = Shadows.shadowOf(App.get()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private SendCardActivity openSendCard(ShareActivity share) {
        clickItem(share, "Send to a contact");
        return host.await(SendCardActivity.class, 5000);
    }

    /** A button of the "share or give as a gift" dialog, once it shows. */
    private View giftDialogButton(final SendCardActivity send, final int id) {
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The dialog is found by its fragment tag and counts as shown only once its view
                // exists, since before that its buttons cannot be looked up.
                android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                        send.getSupportFragmentManager().findFragmentByTag("AskAboutGiftFragmentDialog");
                return dialog != null && dialog.getView() != null;
            }
        });
        return ((android.support.v4.app.DialogFragment) send.getSupportFragmentManager()
                .findFragmentByTag("AskAboutGiftFragmentDialog")).getView().findViewById(id);
    }

    @Test
    public void ownCardSentToACustomerIsPostedAndArrivesInTheirCards() throws Exception {
        // The recipient is registered so that the sent card can be posted to their account.
        host.post("Register", "{\"Identifier\":\"bob@example.org\",\"DeviceIdentifier\":\"bobs-phone\"}");
        MainActivity main = host.signUp(EMAIL);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        host.run(200);
        // The user's own card is made by choosing add by barcode, pressing the retailer screen's
        // button, then typing a name and barcode on EditCardActivity.
        main.findViewById(R.id.add_by_barcode).performClick();
        host.await(CreateCardByRetailerActivity.class, 5000).findViewById(R.id.button).performClick();
        EditCardActivity edit = host.await(EditCardActivity.class, 5000);
        ((EditText) edit.findViewById(R.id.name)).setText("Gym");
        ((EditText) edit.findViewById(R.id.barcode)).setText("GYM-4711");
        edit.findViewById(R.id.save).performClick();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 is selected just before this call, so that openShare finds the saved card in the
        // grid.
        SendCardActivity send = openSendCard(openShare(main));

        ((RadioButton) send.findViewById(R.id.mail_radio_button)).setChecked(true);
        ((EditText) send.findViewById(R.id.mail_phone)).setText("bob@example.org");
        // No gift dialog is answered here; sending alone must post the card to the recipient.
        send.findViewById(R.id.send).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The received card is looked up with userCards, among the recipient's own cards,
                // not with cards.
                return host.server.userCards("bob@example.org").size() == 1;
            }
        });
        JsonObject received = host.server.userCards("bob@example.org").get(0);
        assertEquals("GYM-4711", received.get("CardNumber").getAsString());
        // The card's front image must have been uploaded and be retrievable by its hash; the
        // recipient also gets an event of type 13.
        assertTrue(host.server.image(received.get("FrontImageHash").getAsString()) != null);
        assertTrue(host.server.customer("bob@example.org").getAsJsonArray("Events").toString().contains("\"TypeId\":13"));
    }

    /** Signs up and gets a Book Nook card issued by the server; the app learns of it from its events. */
    private MainActivity signUpWithServerCard() {
        MainActivity main = host.signUp(EMAIL);
        try {
            // Asks the server to create a card from template 201 with an empty number.
            host.post("createcard", "{\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier()
                    + ",\"templateId\":201,\"number\":\"\"}");
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked so that callers of this helper need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        // The account had no cards before, so the first one is the card just created.
        card = host.server.cards(EMAIL).get(0);
        return main;
    }

    /** Opens the only card of the cards tab and taps "share". */
    private ShareActivity openShare(MainActivity main) {
        final GridView grid = (GridView) main.findViewById(R.id.drag_grid);
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Exactly one grid child is expected: the test's one card, loaded through sync.
                return grid.getChildCount() == 1;
            }
        });
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        final Activity details = host.await(CardDetailActivity.class, 5000);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                View button = details.findViewById(R.id.share_card);
                // The share button may be missing or disabled while the details load, so it is
                // clicked only once it is enabled.
                return button != null && button.isEnabled();
            }
        });
        details.findViewById(R.id.share_card).performClick();
        final ShareActivity share = host.await(ShareActivity.class, 5000);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The share list's container becomes visible once the options are ready.
                return share.findViewById(R.id.container).getVisibility() == View.VISIBLE;
            }
        });
        return share;
    }

    private void clickItem(ShareActivity share, String text) {
        ListView list = share.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                // getChildAt counts from the first visible row, so the adapter position is shifted
                // by getFirstVisiblePosition.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // If no option has that text, the option is not offered and the test fails.
        throw new AssertionError(text + " is not offered");
    }
}
