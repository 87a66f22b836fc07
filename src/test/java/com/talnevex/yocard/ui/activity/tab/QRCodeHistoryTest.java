/*
 * Tests the history of scanned codes, reached from the main screen's add tab. setUp signs up and
 * selects the add tab, and every test then shares the main field. The scan helper feeds a QR frame
 * through CaptureActivity and returns the result screen, and openHistory opens the history list.
 * The tests check the list's rows, opening a scan again from the list, clearing the list, and the
 * card name a row shows once a card was issued.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;
import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.CameraFrames;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.server.StubServer;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHistoryTest {

    private static final String EMAIL = "ann@example.org";
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() {
        host = new AppHost();
        // main is kept for scan, addTab and openHistory in every test.
        main = host.signUp(EMAIL);
        addTab();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listsTheScannedTagAndShowsItsResultAgain() {
        // Finishing the result screen at once still leaves the scan recorded.
        scan(StubServer.TAG_BOOK_NOOK).finish();

        QRCodeHistoryActivity history = openHistory();
        ListView list = history.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Before any card is issued, the row shows the scanned tag text itself.
        assertTrue(AppHost.texts(list.getChildAt(0)).contains(StubServer.TAG_BOOK_NOOK));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Tapping a row starts the result screen again, passing the scanned text as
        // EXTRA_SCANNED_TAG rather than opening the camera.
        Intent again = Shadows.shadowOf(history).getNextStartedActivity();
        assertEquals(ScanTagResultActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(StubServer.TAG_BOOK_NOOK, again.getStringExtra(ScanTagResultActivity.EXTRA_SCANNED_TAG));
    }

    @Test
    public void clearedHistoryStaysClearedWhenOpenedAgain() {
        scan(StubServer.TAG_BOOK_NOOK).finish();
        QRCodeHistoryActivity history = openHistory();

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(Shadows.shadowOf(history).clickMenuItem(R.id.clear_history));
        assertEquals(0, history.getListView().getAdapter().getCount());
        history.finish();

        // A new history screen must also be empty, so clearing removed the stored rows and not
        // just the shown list.
        assertEquals(0, openHistory().getListView().getAdapter().getCount());
    }

    @Test
    public void namesTheCardTheScannedTagGave() {
        final ScanTagResultActivity result = scan(StubServer.TAG_BOOK_NOOK);
        final View accept = result.findViewById(R.id.card_preview_fragment_layout).findViewById(R.id.accept);
        host.until(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Accept is clicked only once it is shown and enabled.
                return accept.isShown() && accept.isEnabled();
            }
        });
        accept.performClick();
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Waits for three things: the screen finishing, the card on the server, and the
                // same card in the local database.
                return result.isFinishing() && !host.server.cards(EMAIL).isEmpty() && CardsDbHelper.serverCardExist(
                        App.get().getContentResolver(), host.server.cards(EMAIL).get(0).get("CardId").getAsInt());
            }
        });
        // the card's page of the main screen is shown; back to the add tab
        addTab();

        ListView list = openHistory().getListView();
        // After the card was issued, the row shows the card's name.
        assertTrue(AppHost.texts(list.getChildAt(0)).contains("Book Nook 10%"));
    }

    /** Robolectric's TabHost keeps no indicator views to click: the add tab is chosen as a click would. */
    private void addTab() {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Waits for the history button to exist rather than for a fixed delay.
                return main.findViewById(R.id.view_gr_history) != null;
            }
        });
    }

    /** "Scan QR code" on the add tab; the camera sees the tag; returns its result screen. */
    private ScanTagResultActivity scan(String tag) {
        main.findViewById(R.id.add_by_qrcode).performClick();
        CaptureActivity capture = host.await(CaptureActivity.class, 5000);
        capture.onPreviewFrame(CameraFrames.frame(tag, BarcodeFormat.QR_CODE), null);
        host.returnTo(main, capture);
        return host.await(ScanTagResultActivity.class, 5000);
    }

    private QRCodeHistoryActivity openHistory() {
        main.findViewById(R.id.view_gr_history).performClick();
        QRCodeHistoryActivity history = host.await(QRCodeHistoryActivity.class, 5000);
        // Lets 200 ms of the host run before the list is read.
        host.run(200);
        return history;
    }
}
