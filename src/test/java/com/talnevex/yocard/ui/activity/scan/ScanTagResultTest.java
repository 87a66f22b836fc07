/*
 * Drives the tag-result screen end to end under Robolectric against the stub server, covering
 * cards, coupons, gift cards, points and codes that are not the app's tags. Each test reaches
 * ScanTagResultActivity in one of two ways: through the camera on the main screen's add tab
 * (scan), or through a VIEW intent that the manifest routes (view). It then waits for the expected
 * fragment layout to become visible (awaitShown) and acts on it. Finally it checks the stub
 * server's records, the toasts and the local content provider. setUp and tearDown give every test
 * its own AppHost, so no server or database state carries over between tests.
 */
package com.talnevex.yocard.ui.activity.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.CameraFrames;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.QrHistoryTable;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.server.StubServer;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanTagResultTest {

    /**
     * Account used by every sign-up and every server lookup in these tests.
     */
    private static final String EMAIL = "ann@example.org";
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
    public void scannedCardTagPreviewsAndIssuesTheCard() {
        // The card tag arrives through the camera path rather than a deep link, so this test also
        // covers the handoff from capture to the result screen.
        final ScanTagResultActivity result = scan(host.signUp(EMAIL), StubServer.TAG_BOOK_NOOK);

        View preview = awaitShown(result, R.id.card_preview_fragment_layout);
        assertTrue(AppHost.texts(preview).contains("Book Nook 10%"));
        preview.findViewById(R.id.accept).performClick();
        // Accepting issues the card on the server and then closes the screen; the toast is checked
        // only once the activity is finishing.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return result.isFinishing();
            }
        });
        assertEquals("The card was added to your wallet.", ShadowToast.getTextOfLatestToast());
        // Sign-up gives the account no cards, so the first server card is the one just issued,
        // expected from template 201.
        final JsonObject card = host.server.cards(EMAIL).get(0);
        assertEquals(201, card.get("CardTemplateId").getAsInt());
        // The server card reaches the local database later, through the app's own sync, so its id
        // is polled for rather than checked once.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return CardsDbHelper.serverCardExist(App.get().getContentResolver(), card.get("CardId").getAsInt());
            }
        });
    }

    @Test
    public void couponDeepLinkPreviewsAndIssuesTheCoupon() {
        host.signUp(EMAIL);
        // Opened as a deep link instead of a scan; the link must match a manifest filter for view
        // to start anything.
        final ScanTagResultActivity result = (ScanTagResultActivity) view("yocard://open/" + StubServer.TAG_CROISSANT);

        View preview = awaitShown(result, R.id.coupon_preview_fragment_layout);
        assertTrue(AppHost.texts(preview).contains("Free croissant"));
        preview.findViewById(R.id.accept).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Both conditions are awaited together because the server write and the screen
                // closing may finish in either order.
                return host.server.cards(EMAIL).size() == 1 && result.isFinishing();
            }
        });
        JsonObject coupon = host.server.cards(EMAIL).get(0);
        // Coupons are expected with TypeId 3 and template 501.
        assertEquals(3, coupon.get("TypeId").getAsInt());
        assertEquals(501, coupon.get("TemplateId").getAsInt());
    }

    @Test
    public void giftCardTagTakesTheScannedNumberAndTheConfirmationCode() {
        host.signUp(EMAIL);
        final ScanTagResultActivity result = (ScanTagResultActivity) view("yocard://open/" + StubServer.TAG_COFFEE_GIFT);
        View preview = awaitShown(result, R.id.card_preview_fragment_layout);
        // The gift card needs a number from the camera. The scan button opens CaptureActivity,
        // which decodes one EAN-13 frame, and its result goes back to the result screen before the
        // confirmation code is typed.
        preview.findViewById(R.id.scann_barcode).performClick();
        CaptureActivity capture = host.await(CaptureActivity.class, 5000);
        capture.onPreviewFrame(CameraFrames.frame("4820001234565", BarcodeFormat.EAN_13), null);
        host.returnTo(result, capture);
        ((EditText) preview.findViewById(R.id.confirmation_code)).setText(StubServer.TAG_COFFEE_GIFT_CONFIRMATION);

        preview.findViewById(R.id.accept).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return host.server.cards(EMAIL).size() == 1 && result.isFinishing();
            }
        });
        // The number decoded from the frame must reach the server unchanged as FullNumber.
        assertEquals("4820001234565", host.server.cards(EMAIL).get(0).get("FullNumber").getAsString());
    }

    @Test
    public void pointsTagAddsPointsToTheProgramsCard() throws Exception {
        host.signUp(EMAIL);
        // The customer joined the club elsewhere: 20 welcome points, the club card comes with the events.
        host.post("joinloyaltyprogram", "{\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier()
                + ",\"programId\":1}");
        // The join is posted straight to the stub server, so the app learns of it only through
        // sync; waiting for 20 here means the later 30 can only come from the tag.
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return balanceOfProgram(1) == 20;
            }
        });

        ScanTagResultActivity result = (ScanTagResultActivity) view("yocard://open/" + StubServer.TAG_POINTS);

        View points = awaitShown(result, R.id.points_received_fragment_layout);
        assertTrue(AppHost.texts(points).contains("You received 10 points!"));
        // The 20 welcome points plus the tag's 10 give 30 on the server, and the local balance
        // must then reach the same 30.
        assertEquals(30, host.server.customer(EMAIL).getAsJsonObject("Balances").get("1").getAsInt());
        // Added on the screen at once, and set again by the card sync that follows.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return balanceOfProgram(1) == 30;
            }
        });
    }

    @Test
    public void pointsTagScreenTurnedKeepsItsPointsAndOneHistoryRow() throws Exception {
        host.signUp(EMAIL);
        host.post("joinloyaltyprogram", "{\"clientApplicationIdentifier\":" + User.get().getClientAppIdentifier()
                + ",\"programId\":1}");
        String link = "yocard://open/" + StubServer.TAG_POINTS;
        // Unlike the previous test, this one does not wait for the join to arrive locally; only
        // the points screen matters here.
        awaitShown(view(link), R.id.points_received_fragment_layout);

        // The screen is turned: the activity is made anew and the tag is not scanned again.
        ActivityController<? extends Activity> controller = host.started.get(host.started.size() - 1);
        // recreate tears down the activity and builds it again from its saved state, as turning
        // the screen does.
        controller.recreate();
        View points = awaitShown(controller.get(), R.id.points_received_fragment_layout);
        assertTrue(AppHost.texts(points).contains("You received 10 points!"));
        // Exactly one history row for this link shows that the rebuilt activity did not record the
        // scan a second time.
        assertEquals(1, ProviderHelper.getCount(App.get().getContentResolver(), ProviderContract.QrHistory.CONTENT_URI,
                QrHistoryTable.qrcode + "=?", link));
    }

    @Test
    public void foreignCodeIsOfferedToOpenElsewhere() {
        String url = "http://menu.example/today";
        ScanTagResultActivity result = scan(host.signUp(EMAIL), url);

        View error = awaitShown(result, R.id.error_view);
        // A code that is not one of the app's tags gets the error view, with an Open button that
        // passes the text on as a plain VIEW intent.
        assertTrue(AppHost.texts(error).contains("This tag doesn't exist"));
        error.findViewById(R.id.open).performClick();
        Intent opened = Shadows.shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        // The unknown code must not have issued anything on the server.
        assertTrue(host.server.cards(EMAIL).isEmpty());
    }

    /** Main screen, "add" tab, "scan QR code": the camera sees a QR code with the text. */
    private ScanTagResultActivity scan(MainActivity main, String text) {
        // Robolectric's TabHost keeps no indicator views to click: the tab is chosen as a click would.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Lets 200 ms of the host run after the tab switch, before the add button is clicked.
        host.run(200);
        main.findViewById(R.id.add_by_qrcode).performClick();
        CaptureActivity capture = host.await(CaptureActivity.class, 5000);
        // The capture screen decodes one QR frame holding the text; returnTo then brings its
        // result back to the main screen, which opens the result screen.
        capture.onPreviewFrame(CameraFrames.frame(text, BarcodeFormat.QR_CODE), null);
        host.returnTo(main, capture);
        return host.await(ScanTagResultActivity.class, 5000);
    }

    /** Starts the activity Android would choose for a VIEW of the link (its manifest filters). */
    private Activity view(String link) {
        // Resolution goes through the package manager, so the test passes only if the manifest
        // routes the link to an activity; resolveActivity returns null when nothing matches.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = App.get().getPackageManager().resolveActivity(intent, 0);
        // Making the intent explicit with the resolved component lets host.start launch exactly
        // the activity Android chose.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return host.start(intent);
    }

    private View awaitShown(final Activity activity, final int id) {
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // findViewById must find the view from the start; only its visibility is polled.
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
        return activity.findViewById(id);
    }

    private static int balanceOfProgram(int programId) {
        // Takes the highest point_balance among the local cards of the program, so several cards
        // of one program report the largest balance rather than a sum.
        return ProviderHelper.getMax(App.get().getContentResolver(), ProviderContract.Cards.CONTENT_URI,
                CardsTable.point_balance, CardsTable.loyalty_program_id + "=?", Integer.toString(programId));
    }
}
