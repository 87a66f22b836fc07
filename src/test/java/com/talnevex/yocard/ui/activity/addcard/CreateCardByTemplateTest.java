/*
 * Drives the add-card-by-template flow under Robolectric against the test host's server: from the
 * main screen's add tab, through the retailer grid, to one retailer's card templates. Each test
 * gets a new AppHost in setUp, and tearDown stops it; openTemplates and clickRetailer reuse that
 * host to wait on the UI and to read the server's state. The first test scans a number into a
 * template and waits until the server has issued exactly one card that the app has also stored
 * locally. The second runs as an anonymous user and checks that submitting sends them to
 * registration and that no card is issued.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.CameraFrames;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreateCardByTemplateTest {

    /**
     * Used both to sign up and to look up the cards the server holds for this customer.
     */
    private static final String EMAIL = "ann@example.org";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next test's setUp starts from a new host.
        host.stop();
    }

    @Test
    public void giftCardWithScannedNumberIsIssuedByTheServer() {
        CreateCardByTemplateActivity byTemplate = openTemplates(host.signUp(EMAIL), "Coffee Point");
        // The right arrow moves to another template before the scan, and the run gives the app
        // time to handle the page change.
        byTemplate.findViewById(R.id.right_arrow).performClick();
        host.run(500);
        byTemplate.findViewById(R.id.scann_barcode).performClick();
        CaptureActivity capture = host.await(CaptureActivity.class, 5000);
        // One preview frame that carries these EAN-13 digits stands in for the camera; the null is
        // the Camera argument.
        capture.onPreviewFrame(CameraFrames.frame("4820001234565", BarcodeFormat.EAN_13), null);
        // The capture activity's result is handed back to the template screen, which fills the
        // barcode field from it.
        host.returnTo(byTemplate, capture);
        assertEquals("4820001234565", ((EditText) byTemplate.findViewById(R.id.barcode)).getText().toString());

        // The wait needs both sides to agree: exactly one card on the server, and that card's
        // CardId present in the local database, so the checks below read a card the app already
        // stored.
        byTemplate.findViewById(R.id.button).performClick();
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                List<JsonObject> cards = host.server.cards(EMAIL);
                return cards.size() == 1
                        && CardsDbHelper.serverCardExist(App.get().getContentResolver(), cards.get(0).get("CardId").getAsInt());
            }
        });
        JsonObject card = host.server.cards(EMAIL).get(0);
        // The issued card carries the template reached with the right arrow and the scanned number
        // unchanged.
        assertEquals(102, card.get("CardTemplateId").getAsInt());
        assertEquals("4820001234565", card.get("FullNumber").getAsString());
    }

    @Test
    public void anonymousUserIsSentToRegisterWithAnEmail() {
        // Signing up with a null email gives an anonymous user.
        CreateCardByTemplateActivity byTemplate = openTemplates(host.signUp(null), "Book Nook");
        // the template's name and description under its card
        final View page = byTemplate.findViewById(R.id.cards_container);
        // The template's texts appear only once it has loaded; AppHost.texts ends each text with a
        // newline, so both lines match as whole texts.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppHost.texts(page).contains("Book Nook 10%\n10% off every book.\n");
            }
        });

        byTemplate.findViewById(R.id.button).performClick();
        Activity registration = host.await(RegistrationActivity.class, 10000);
        // The skip option is hidden here, so the user has to give an email and cannot go back to
        // being anonymous.
        assertEquals(View.INVISIBLE, registration.findViewById(R.id.skip_view).getVisibility());
        assertEquals("Register with your e-mail to get cards", ShadowToast.getTextOfLatestToast());
        // The only customer on the server is the anonymous one, and no card was issued to it.
        assertTrue(host.server.cards(host.server.customers().get(0).get("Email").getAsString()).isEmpty());
    }

    /** Main screen, "add" tab, "add card by barcode", the retailer: its card templates, once loaded. */
    private CreateCardByTemplateActivity openTemplates(MainActivity main, String retailer) {
        // Robolectric's TabHost keeps no indicator views to click: the tab is chosen as a click would.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Gives the tab switch time to take effect before the button on that tab is clicked.
        host.run(200);
        main.findViewById(R.id.add_by_barcode).performClick();
        Activity byRetailer = host.await(CreateCardByRetailerActivity.class, 5000);
        clickRetailer(byRetailer, retailer);
        final CreateCardByTemplateActivity byTemplate = host.await(CreateCardByTemplateActivity.class, 5000);
        // The container becomes visible only after the templates load, so callers get a screen
        // that is ready to use.
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return byTemplate.findViewById(R.id.container).getVisibility() == View.VISIBLE;
            }
        });
        return byTemplate;
    }

    /** Waits for the synced retailers to show, then taps the named one. */
    private void clickRetailer(Activity activity, final String name) {
        final GridView grid = (GridView) activity.findViewById(android.R.id.list);
        // Retailers arrive through a sync, so the grid may stay empty for a while; the longer
        // limit allows for that.
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return find(grid, name) >= 0;
            }
        });
        int position = find(grid, name);
        // getChildAt takes an index among the visible children, not an adapter position: position
        // 7 with first visible position 4 gives child 3.
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
    }

    /**
     * Returns the adapter position of the first visible child whose texts contain the name, or -1;
     * children scrolled off screen are never searched.
     */
    private static int find(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppHost.texts(grid.getChildAt(i)).contains(name)) {
                return grid.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
