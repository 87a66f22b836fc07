/*
 * Covers tab 1's card grid, filled with cards the stub server issues through Wallet. It checks
 * their names and order after sync, the search bar's place over the grid, text and QR-code search,
 * and drag gestures that reorder or delete. rect maps a view's bounds into drag-area coordinates;
 * drag presses a cell, waits for the drop zone, then moves and lifts at a target point. Deletion
 * is checked both in the grid and in the server's card record.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.CameraFrames;
import com.talnevex.yocard.R;
import com.talnevex.yocard.server.StubServer;
import com.talnevex.yocard.ui.activity.card.Wallet;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.view.drag.DragArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The card list of tab 1 (cards from the server, text search, drag to reorder or delete). */
@RunWith(RobolectricTestRunner.class)
public class CardsDragFragmentTest {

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
    public void cardsIssuedByTheServerAppearAfterSync() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT, Wallet.BOOK_NOOK);

        // The names come in the same order as the templates given to Wallet.
        assertEquals(Arrays.asList("Coffee Point Gift Card", "Book Nook 10%"), wallet.names());
        assertTrue(wallet.grid.getChildAt(0) instanceof SimpleCardView);
        // The search bar lies over the grid's top, and the first row's card shows whole below it.
        View bar = wallet.main.findViewById(R.id.cards_search_view);
        int[] barAt = new int[2], gridAt = new int[2], cardAt = new int[2];
        bar.getLocationInWindow(barAt);
        wallet.grid.getLocationInWindow(gridAt);
        ((ViewGroup) wallet.grid.getChildAt(0)).getChildAt(0).getLocationInWindow(cardAt);
        // The bar's top is at or below the grid's top, and its bottom stops at or above the first
        // card's top. For example, a grid at y=100 with a 48-px bar at 100 needs the card at 148
        // or lower.
        assertTrue(barAt[1] >= gridAt[1] && barAt[1] + bar.getHeight() <= cardAt[1]);
    }

    @Test
    public void searchByTextKeepsTheMatchingCards() throws Exception {
        final Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT, Wallet.BOOK_NOOK);
        EditText field = (EditText) wallet.main.findViewById(R.id.cards_search_field);

        field.setText("book");
        // The filter applies asynchronously, so the test waits for the grid to shrink to one card.
        wallet.awaitCards(1);
        assertEquals(Arrays.asList("Book Nook 10%"), wallet.names());

        wallet.main.findViewById(R.id.clear).performClick();
        // Clearing the search brings back both cards.
        wallet.awaitCards(2);
    }

    @Test
    public void searchByAClientsQrCodeKeepsTheClientsCards() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT, Wallet.BOOK_NOOK);

        wallet.main.findViewById(R.id.search_by_qrcode).performClick();
        CaptureActivity capture = host.await(CaptureActivity.class, 5000);
        // A camera frame carrying the QR code of TAG_COFFEE_CLUB goes straight to the preview
        // callback, so the scanner decodes it as if from the camera.
        capture.onPreviewFrame(CameraFrames.frame(StubServer.TAG_COFFEE_CLUB, BarcodeFormat.QR_CODE), null);
        // returnTo brings the main screen back, and the grid then filters to that client's cards.
        host.returnTo(wallet.main, capture);

        wallet.awaitCards(1);
        assertEquals(Arrays.asList("Coffee Point Gift Card"), wallet.names());
    }

    @Test
    public void dropOnTheEdgeOfAnotherCardMovesTheCardThere() throws Exception {
        final Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT, Wallet.BOOK_NOOK);
        // The drop point is 5 px inside the right edge of the second cell, at its vertical middle.
        // The test expects a drop there to move the first card into second place.
        Rect target = rect(wallet, wallet.grid.getChildAt(1));

        drag(wallet, wallet.grid.getChildAt(0), target.right - 5, target.centerY());

        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return wallet.names().equals(Arrays.asList("Book Nook 10%", "Coffee Point Gift Card"));
            }
        });
    }

    @Test
    public void dropOnTheDeleteZoneDeletesTheCardOnTheServer() throws Exception {
        final Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT, Wallet.BOOK_NOOK);
        // A drop at the delete zone's center asks for confirmation through the
        // DeleteFragmentDialog.
        Rect delete = rect(wallet, wallet.main.findViewById(R.id.delete));

        drag(wallet, wallet.grid.getChildAt(0), delete.centerX(), delete.centerY());
        DialogFragment dialog = (DialogFragment) wallet.main.getSupportFragmentManager().findFragmentByTag("DeleteFragmentDialog");
        dialog.getView().findViewById(R.id.ok).performClick();

        wallet.awaitCards(1);
        assertEquals(Arrays.asList("Book Nook 10%"), wallet.names());
        // The server deletion is sent in the background, so _deleted is polled; the deleted record
        // must be the gift card.
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return host.server.cards(Wallet.EMAIL).get(0).get("_deleted").getAsBoolean();
            }
        });
        assertEquals("Coffee Point Gift Card", host.server.cards(Wallet.EMAIL).get(0).get("CardTemplateName").getAsString());
    }

    /** The view's bounds in the drag area's coordinates. */
    private static Rect rect(Wallet wallet, View view) {
        DragArea area = (DragArea) wallet.main.findViewById(R.id.drag_area);
        // A rect at the view's own origin with its size is offset through its parents into the
        // area's coordinates.
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        area.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    /** Presses on the cell until the long press starts a drag, moves to the point and lifts there. */
    private void drag(Wallet wallet, View cell, int x, int y) {
        DragArea area = (DragArea) wallet.main.findViewById(R.id.drag_area);
        Rect from = rect(wallet, cell);
        // All three events share this down time, as events of one gesture do.
        long down = SystemClock.uptimeMillis();
        // The touch goes to the drag area, which handles the press on the cell below it.
        area.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
        // the long press shows the drop zone
        final View dropZone = wallet.main.findViewById(R.id.drop_zone);
        // The shown drop zone is how the test knows the long press has fired and the drag has
        // begun.
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return dropZone.isShown();
            }
        });
        long now = SystemClock.uptimeMillis();
        // Moved and lifted without a pause: a hover over a cell starts an endless wobble animation,
        // which never lets Robolectric's looper go idle.
        area.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, x, y, 0));
        // Time for the drop to be handled before the caller checks the outcome.
        host.run(300);
    }
}
