/*
 * Checks that a card shared with someone who has no account yet is offered once they sign up.
 * shareFromBob uses raw server calls to register bob, get him a card by tag and share it. After
 * that, one test signs up with the recipient's email, and the other opens the share link first and
 * then skips registration. Both tests wait for AskRequestedCardScanDialog, press yes, and check
 * the tag that ScanTagResultActivity receives.
 */
package com.talnevex.yocard.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.server.StubServer;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RequestedCardTest {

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
    public void cardSentBeforeSignUpIsOfferedAfterIt() throws IOException {
        // Element 1 of the result is the share hash.
        String shareHash = shareFromBob("ann@example.org")[1];

        FragmentActivity main = host.signUp("ann@example.org");
        // the server's event 18 comes with the main screen's first sync
        Fragment dialog = shown(main, "AskRequestedCardScanDialog");
        dialog.getView().findViewById(R.id.yes).performClick();

        ScanTagResultActivity scan = host.await(ScanTagResultActivity.class, 5000);
        // On the email path the scanned tag is the share hash alone.
        assertEquals(shareHash, scan.getIntent().getStringExtra(ScanTagResultActivity.EXTRA_SCANNED_TAG));
    }

    @Test
    public void shareLinkOpenedBeforeSignUpIsOfferedAfterIt() throws IOException {
        String[] shared = shareFromBob("friend@example.org");
        // The link tail is the card hash, then "_r", then the share hash. For example, card hash
        // abc and share hash xyz give share/abc_rxyz.
        String link = "http://yocard.example/share/" + shared[0] + "_r" + shared[1];
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The component is set to whatever the package manager resolves for the link, so the
        // intent reaches the app's own link handler.
        view.setComponent(view.resolveActivity(App.get().getPackageManager()));

        host.start(view);
        host.await(RegistrationActivity.class, 15000).findViewById(R.id.skip_btn).performClick();
        FragmentActivity main = host.await(MainActivity.class, 15000);
        Fragment dialog = shown(main, "AskRequestedCardScanDialog");
        dialog.getView().findViewById(R.id.yes).performClick();

        ScanTagResultActivity scan = host.await(ScanTagResultActivity.class, 5000);
        // On the link path the tag is the whole link tail, not only the share hash.
        assertEquals(shared[0] + "_r" + shared[1], scan.getIntent().getStringExtra(ScanTagResultActivity.EXTRA_SCANNED_TAG));
    }

    /** Bob gets a card and sends it to someone who has no account yet: its card hash and share hash. */
    private String[] shareFromBob(String to) throws IOException {
        // The Register answer nests the ClientApplicationIdentifier object under
        // RegisterResult.Data. Its JSON text is placed as is into the bodies of the later
        // requests.
        JsonObject ident = json(host.post("Register", "{\"Identifier\":\"bob@example.org\",\"DeviceIdentifier\":\"bob-phone\"}"))
                .getAsJsonObject("RegisterResult").getAsJsonObject("Data").getAsJsonObject("ClientApplicationIdentifier");
        // CardByTag with the stub's TAG_BOOK_NOOK gives bob a card; the first entry in his card
        // list is that card.
        host.post("CardByTag", "{\"clientApplicationIdentifier\":" + ident + ",\"tag\":\"" + StubServer.TAG_BOOK_NOOK + "\"}");
        String cardHash = host.server.cards("bob@example.org").get(0).get("CardHash").getAsString();
        // Returns the card hash and the share hash, in that order.
        return new String[]{cardHash, json(host.post("ShareCard", "{\"clientApplicationIdentifier\":" + ident
                + ",\"identifier\":\"" + to + "\",\"cardHash\":\"" + cardHash + "\",\"isGift\":false}"))
                .getAsJsonObject("ShareCardResult").get("ShareHash").getAsString()};
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Polls for up to 15 s until a fragment with the tag exists and is visible. The array cell
     * carries the result out of the anonymous class.
     */
    private Fragment shown(final FragmentActivity activity, final String tag) {
        final Fragment[] found = new Fragment[1];
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                found[0] = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return found[0] != null && found[0].isVisible();
            }
        });
        return found[0];
    }
}
