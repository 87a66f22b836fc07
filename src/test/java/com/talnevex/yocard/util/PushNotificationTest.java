/*
 * Tests push handling by building the extras a receiver passes (actionType, entityId and message)
 * and handing them to NotificationHelper.generateNotification. The notification is posted with
 * actionType as its tag and entityId as its id. pushDialog fires its content intent, and
 * MainActivity then shows NotifyFragmentDialog. pushDialog waits until the dialog's done button is
 * enabled before the test presses it. The tests cover a message push (1), a card push (2), an
 * offer push (11), two pushes at once, and closing an offer push before its data arrives.
 */
package com.talnevex.yocard.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.mess.MessageActivity;
import com.talnevex.yocard.ui.dialog.PushFragmentDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Number of rows the provider returns for the URI. The cursor is closed before returning.
     */
    private static int count(android.net.Uri uri) {
        Cursor c = App.get().getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void theAppRegistersForPushesAndAMessagePushOpensTheMessage() throws Exception {
        host.signUp(null);
        // Email of the customer just signed up without an email of their own, taken as the first
        // customer on the stub server.
        final String email = host.server.customers().get(0).get("Email").getAsString();
        // The start registers with the push service and the sync hands the id to the server.
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                com.google.gson.JsonElement id = host.server.customer(email).get("PushIdentifier");
                // The push id on the server must be the stub's "stub-" id that the registrar
                // holds. The wait also needs at least two messages stored locally, so the message
                // lookup later on has rows to read.
                return id != null && id.getAsString().startsWith("stub-")
                        && id.getAsString().equals(GCMRegistrar.getRegistrationId(App.get()))
                        && count(ProviderContract.Messages.CONTENT_URI) >= 2;
            }
        });

        // The push a receiver hands over (the GCM receiver is not in the app; BleService hands its pushes so).
        Intent push = new Intent();
        push.putExtra("actionType", "1");
        push.putExtra("entityId", "801");
        push.putExtra("message", "Coffee Point wrote to you");
        // Posts the notification straight away; no server call is needed for this step.
        NotificationHelper.generateNotification(App.get(), push);

        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // It is posted under the action as tag and the entity as id.
        Notification shown = Shadows.shadowOf(manager).getNotification("1", 801);
        assertEquals("Coffee Point wrote to you", Shadows.shadowOf(shown).getContentText().toString());

        // The dialog shows the push text together with the message body "Welcome to Coffee Point"
        // from the stored message.
        View dialog = pushDialog(shown);
        String texts = AppHost.texts(dialog);
        assertTrue(texts, texts.contains("Coffee Point wrote to you"));
        assertTrue(texts, texts.contains("Welcome to Coffee Point"));

        dialog.findViewById(R.id.done).performClick();
        MessageActivity message = host.await(MessageActivity.class, 5000);
        // MessageActivity receives the local _id, and messageServerId maps it back to server id
        // 801.
        assertEquals(801, messageServerId(message.getIntent().getIntExtra(MessageActivity.EXTRA_MESSAGE_ID, -1)));
    }

    @Test
    public void aCouponOfferPushOpensThatOffer() throws Exception {
        host.signUp(null);
        Intent push = new Intent();
        push.putExtra("actionType", "11");
        push.putExtra("entityId", "703");
        push.putExtra("message", "A free croissant is waiting");
        NotificationHelper.generateNotification(App.get(), push);
        // The push also fetches the offers; their date makes them fresh.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The wait ends when four offers are stored.
                return count(ProviderContract.Offer.CONTENT_URI) == 4;
            }
        });

        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        pushDialog(Shadows.shadowOf(manager).getNotification("11", 703)).findViewById(R.id.done).performClick();

        // The done button opens OffersActivity first and then OfferDetailActivity.
        host.await(com.talnevex.yocard.ui.activity.offer.OffersActivity.class, 5000);
        android.app.Activity detail = host.await(com.talnevex.yocard.ui.activity.offer.OfferDetailActivity.class, 5000);
        // The detail's data URI ends in the local _id. Looking it up must give server id 703 and
        // type 3, joined here as "703/3".
        Cursor offer = App.get().getContentResolver().query(ProviderContract.Offer.CONTENT_URI, new String[]{"server_id", "type"},
                "_id=?", new String[]{detail.getIntent().getData().getLastPathSegment()}, null);
        offer.moveToFirst();
        assertEquals("703/3", offer.getInt(0) + "/" + offer.getInt(1));
        offer.close();
    }

    @Test
    public void anOffersPushClosedBeforeTheOffersArriveLeavesTheAppRunning() throws Exception {
        host.signUp(null);
        // The server holds its answers while the user opens the push and closes it again.
        synchronized (host.server) {
            // The push is built, posted and tapped inside the block, so the dialog opens while the
            // offers are still on their way.
            Intent push = new Intent();
            push.putExtra("actionType", "11");
            push.putExtra("entityId", "703");
            push.putExtra("message", "A free croissant is waiting");
            NotificationHelper.generateNotification(App.get(), push);
            NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
            // Fires the content intent directly instead of going through pushDialog, because done
            // stays disabled here.
            Shadows.shadowOf(manager).getNotification("11", 703).contentIntent.send();
            final MainActivity main = host.await(MainActivity.class, 5000);
            host.until(5000, new AppHost.Condition() {
                @Override
                public boolean holds() {
                    DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotifyFragmentDialog");
                    // the stale offers are being fetched
                    return d != null && d.getView() != null && !d.getView().findViewById(R.id.done).isEnabled();
                }
            });
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotifyFragmentDialog")).dismiss();
            // Lets queued work run for 300 ms with the dialog gone while the server is still held.
            host.run(300);
        }
        // Once the block ends the server answers, and the offers arrive after the dialog has
        // closed.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return count(ProviderContract.Offer.CONTENT_URI) == 4;
            }
        });
        // Extra run time lets any late callback reach the closed dialog. The test passes as long
        // as nothing throws.
        host.run(500);
    }

    @Test
    public void aCardPushShowsTheCardAndOpensIt() throws Exception {
        host.signUp("ann@example.org");
        // Issues card 201 to ann; the server's CardId is the entityId the push carries.
        host.issueCard("ann@example.org", 201);
        final int cardId = host.server.cards("ann@example.org").get(0).get("CardId").getAsInt();
        host.until(20000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return count(ProviderContract.Cards.CONTENT_URI) == 1;
            }
        });

        Intent push = new Intent();
        push.putExtra("actionType", "2");
        push.putExtra("entityId", Integer.toString(cardId));
        push.putExtra("message", "Book Nook gave you a card");
        NotificationHelper.generateNotification(App.get(), push);

        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        View dialog = pushDialog(Shadows.shadowOf(manager).getNotification("2", cardId));
        // the card's preview is in the dialog
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.item_container).getVisibility());
        // For a card push, done is labelled "Open the card".
        assertEquals("Open the card", ((TextView) dialog.findViewById(R.id.done)).getText().toString());

        dialog.findViewById(R.id.done).performClick();
        CardDetailActivity details = host.await(CardDetailActivity.class, 5000);
        // The card_id column of the opened row must equal the server's CardId.
        Cursor card = App.get().getContentResolver().query(details.getIntent().getData(), new String[]{"card_id"}, null, null, null);
        card.moveToFirst();
        assertEquals(cardId, card.getInt(0));
        card.close();
    }

    @Test
    public void twoPushesShowTwoNotificationsThatEachOpenTheirOwn() throws Exception {
        host.signUp(null);
        // Each push has its own action type and id, so the two tag and id pairs differ.
        String[][] pushes = {{"1", "800", "First news"}, {"0", "801", "Second news"}};
        for (String[] p : pushes) {
            Intent push = new Intent();
            push.putExtra("actionType", p[0]);
            push.putExtra("entityId", p[1]);
            push.putExtra("message", p[2]);
            NotificationHelper.generateNotification(App.get(), push);
        }

        NotificationManager manager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = 0;
        for (Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
            String text = Shadows.shadowOf(n).getContentText().toString();
            // Only notifications ending in " news" are counted, which leaves out any others posted
            // during sign-up.
            if (text.endsWith(" news")) {
                shown++;
                // Each notification's pending intent must carry its own message, so the second
                // push did not overwrite the first one's extras.
                assertEquals(text, Shadows.shadowOf(n.contentIntent).getSavedIntent().getStringExtra("message"));
            }
        }
        assertEquals(2, shown);
    }

    /** Taps the notification; returns the view of the push dialog the main screen shows, once it can be acted on. */
    private View pushDialog(Notification shown) throws Exception {
        // Tapping the notification is simulated by sending its PendingIntent.
        shown.contentIntent.send();
        final MainActivity main = host.await(MainActivity.class, 5000);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotifyFragmentDialog");
                // An enabled done button marks the dialog as ready. The offers test relies on it
                // staying disabled while data is fetched.
                return d != null && d.getView() != null && d.getView().findViewById(R.id.done).isEnabled();
            }
        });
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NotifyFragmentDialog")).getView();
    }

    /**
     * Maps a local message _id to its server_id; the result of moveToFirst is not checked.
     */
    private static int messageServerId(int localId) {
        Cursor c = App.get().getContentResolver().query(ProviderContract.Messages.CONTENT_URI, new String[]{"server_id"},
                "_id=?", new String[]{Integer.toString(localId)}, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }
}
