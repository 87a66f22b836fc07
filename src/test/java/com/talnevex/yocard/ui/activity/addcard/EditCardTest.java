/*
 * Drives the manual card editor under Robolectric against the test host's server, for a retailer
 * not in the list. A new card is saved with a scanned or typed number and must be posted, with its
 * local row and server record linked by id; an edit of that card must update the same server
 * record rather than add a second one. A third test checks the warning shown under the name field
 * when the name is on the server's black list. openNewCard gives the editor for each test,
 * userCardRow reads the one local user card, and awaitTexts waits for exact view text.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditCardTest {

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
    public void newCardWithScannedNumberIsSavedAndPosted() throws Exception {
        // The editor is opened through the retailer screen's button, so no template is attached to
        // the card.
        EditCardActivity edit = openNewCard(host.signUp(null));
        ((EditText) edit.findViewById(R.id.name)).setText("Gym");
        edit.findViewById(R.id.scann_barcode).performClick();
        CaptureActivity capture = host.await(CaptureActivity.class, 5000);
        // A CODE_128 frame lets the test check that the scanned format is stored along with the
        // number.
        capture.onPreviewFrame(CameraFrames.frame("GYM-4711", BarcodeFormat.CODE_128), null);
        host.returnTo(edit, capture);
        assertEquals("GYM-4711", ((EditText) edit.findViewById(R.id.barcode)).getText().toString());

        edit.findViewById(R.id.save).performClick();
        final String email = host.server.customers().get(0).get("Email").getAsString();
        // The wait needs all three: one card on the server, the local row's card_id equal to its
        // ServerId, and the back image stored on the server under the row's hash. Until the row
        // exists userCardRow is empty, so card_id is null and the comparison is false instead of
        // throwing.
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                List<JsonObject> cards = host.server.userCards(email);
                return cards.size() == 1 && Integer.valueOf(cards.get(0).get("ServerId").getAsInt()).equals(userCardRow().getAsInteger("card_id"))
                        && host.server.image(userCardRow().getAsString("back_image_hash")) != null;
            }
        });
        JsonObject posted = host.server.userCards(email).get(0);
        assertEquals("Gym", posted.get("ClientName").getAsString());
        assertEquals("GYM-4711", posted.get("CardNumber").getAsString());
        ContentValues row = userCardRow();
        assertEquals("GYM-4711", row.getAsString("full_number"));
        // The format is stored under the zxing enum name.
        assertEquals("CODE_128", row.getAsString("barcode_format"));
        // A successful save closes the editor.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editedCardIsUpdatedOnTheServer() {
        MainActivity main = host.signUp(null);
        EditCardActivity edit = openNewCard(main);
        ((EditText) edit.findViewById(R.id.name)).setText("Gym");
        ((EditText) edit.findViewById(R.id.barcode)).setText("GYM-4711");
        edit.findViewById(R.id.save).performClick();
        final String email = host.server.customers().get(0).get("Email").getAsString();
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                List<JsonObject> cards = host.server.userCards(email);
                // The same link between server card and local row as in the first test; this test
                // does not wait for the image.
                return cards.size() == 1 && Integer.valueOf(cards.get(0).get("ServerId").getAsInt()).equals(userCardRow().getAsInteger("card_id"));
            }
        });

        // The card in the cards tab, its details, "edit".
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Waits for exactly one card in the card grid before tapping it, because the first child
        // is taken as the card just saved.
        final GridView grid = (GridView) main.findViewById(R.id.drag_grid);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return grid.getChildCount() == 1;
            }
        });
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        final Activity details = host.await(CardDetailActivity.class, 5000);
        // The share button is enabled only once the details have loaded, so it serves as the
        // signal that the menu is ready.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                View share = details.findViewById(R.id.share_card);
                return share != null && share.isEnabled();
            }
        });
        Shadows.shadowOf(details).clickMenuItem(R.id.edit);
        edit = host.await(EditCardActivity.class, 5000);
        EditText name = (EditText) edit.findViewById(R.id.name);
        // The editor reopens with the saved name filled in.
        assertEquals("Gym", name.getText().toString());
        name.setText("City Gym");
        edit.findViewById(R.id.save).performClick();

        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Waits for the new name on the server; the assertions below then show it was an
                // update: still one card, the same number, and the local row renamed too.
                return host.server.userCards(email).get(0).get("ClientName").getAsString().equals("City Gym");
            }
        });
        assertEquals(1, host.server.userCards(email).size());
        assertEquals("GYM-4711", host.server.userCards(email).get(0).get("CardNumber").getAsString());
        assertEquals("City Gym", userCardRow().getAsString("name"));
    }

    @Test
    public void blackListedRetailerNameIsFlagged() {
        MainActivity main = host.signUp(null);
        // The server's black list reaches the app with the events of its first sync.
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ProviderHelper.hasData(App.get().getContentResolver(), ProviderContract.BlackListClients.CONTENT_URI, null);
            }
        });
        // The editor is opened only after the black list is stored locally, or the first check
        // could see the list still empty.
        EditCardActivity edit = openNewCard(main);
        final View approval = edit.findViewById(R.id.card_approval_view);

        ((EditText) edit.findViewById(R.id.name)).setText("Spam Club");
        // The approval text follows each change to the name field: a listed name gives the
        // warning, and any other name gives the positive message.
        awaitTexts(approval, "This card may not work in this shop.\n");
        ((EditText) edit.findViewById(R.id.name)).setText("Gym");
        awaitTexts(approval, "This card works in this shop.\n");
    }

    /**
     * Passes only when the view's texts, joined by AppHost.texts, equal the expected string
     * exactly, not just contain it.
     */
    private void awaitTexts(final View view, final String texts) {
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return texts.equals(AppHost.texts(view));
            }
        });
    }

    /** Main screen, "add" tab, "add card by barcode", then the button for a retailer not in the list. */
    private EditCardActivity openNewCard(MainActivity main) {
        // Robolectric's TabHost keeps no indicator views to click: the tab is chosen as a click would.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        host.run(200);
        main.findViewById(R.id.add_by_barcode).performClick();
        Activity byRetailer = host.await(CreateCardByRetailerActivity.class, 5000);
        // This button opens the editor for a retailer that is not in the grid.
        byRetailer.findViewById(R.id.button).performClick();
        return host.await(EditCardActivity.class, 5000);
    }

    /** The only user card row of the app's database, or an empty row. */
    static ContentValues userCardRow() {
        ContentValues values = new ContentValues();
        Cursor cursor = App.get().getContentResolver().query(ProviderContract.Cards.CONTENT_URI, null,
                CardsDbHelper.getUserCardCondition(), null, null);
        if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        // Closed before returning, since the values already hold a copy of the row.
        cursor.close();
        return values;
    }
}
