/*
 * Drives the card details screen, opened from the card list of a wallet on a new AppHost, through
 * its actions: delete or leave with the confirm dialog, the receipt photo, the call button and the
 * program terms. Results are checked in the UI, in intents captured by Robolectric and on the
 * server. For the receipt test, MediaScanner is registered under the media store authority, so the
 * capture intent's output URI points to a real file the test can write. Deletion is checked first
 * in the app and then on the server, which keeps the card and marks it _deleted.
 */
package com.talnevex.yocard.ui.activity.card;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.dialog.CheckUploadedSuccessfullyDialog;
import com.talnevex.yocard.util.TakePictureHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The card details opened from the card list; its delete, receipt photo, call and terms actions. */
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

    @Test
    public void tappingACardOpensItsDetails() throws Exception {
        // Opens the details of the wallet's first card.
        CardDetailActivity details = new Wallet(host, Wallet.COFFEE_GIFT).open(0);

        assertEquals("Coffee Point Gift Card", details.getSupportActionBar().getTitle());
        assertEquals("Coffee Point Gift Card", ((TextView) details.findViewById(R.id.card_name)).getText().toString());
        assertEquals("Enter the number printed on your gift card.",
                ((TextView) details.findViewById(R.id.info_text)).getText().toString());
        assertTrue(details.findViewById(R.id.show_barcode).isShown());
    }

    @Test
    public void deleteInTheMenuDeletesTheCardOnTheServer() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_GIFT);
        CardDetailActivity details = wallet.open(0);

        Shadows.shadowOf(details).clickMenuItem(R.id.delete);
        host.run(500);
        // The dialog is found by its tag after the run lets the menu action show it.
        DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("DeleteFragmentDialog");
        assertEquals("Delete Coffee Point Gift Card?", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        dialog.getView().findViewById(R.id.ok).performClick();

        wallet.awaitCards(0);
        // After the confirmed delete, the details screen closes.
        assertTrue(details.isFinishing());
        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The server keeps the card's record and marks it with the _deleted flag.
                return host.server.cards(Wallet.EMAIL).get(0).get("_deleted").getAsBoolean();
            }
        });
    }

    @Test
    public void leavingALoyaltyCardNamesTheProgramAndCancelKeepsIt() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_CLUB);
        wallet.awaitProgram(1);
        CardDetailActivity details = wallet.open(0);

        Shadows.shadowOf(details).clickMenuItem(R.id.delete);
        host.run(500);
        DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("DeleteFragmentDialog");
        // For a loyalty program card, the dialog names the program and offers to leave it instead
        // of deleting it.
        assertEquals("Leave Coffee Point Club?", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Leave", ((TextView) dialog.getView().findViewById(R.id.ok)).getText().toString());
        dialog.getView().findViewById(R.id.cancel).performClick();
        host.run(500);

        // Cancel only dismisses the dialog: the details stay open, the card stays in the grid and
        // the server does not mark it deleted.
        assertFalse(dialog.isAdded());
        assertFalse(details.isFinishing());
        assertEquals(1, wallet.grid.getAdapter().getCount());
        assertFalse(host.server.cards(Wallet.EMAIL).get(0).get("_deleted").getAsBoolean());
    }

    /**
     * The system's media provider: Android (target SDK below 30) hands the file of a capture
     * intent to its scanner, which indexes it and gives the camera a content URI of that file.
     */
    public static class MediaScanner extends ContentProvider {
        private final List<String> files = new ArrayList<String>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id never handed out makes files.get throw.
            File file = new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
            // Opens the file with the requested mode, so the write through openOutputStream lands
            // in the recorded file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The provider's other operations do nothing and return null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void receiptPhotoFromTheCameraIsUploaded() throws Exception {
        // Registered before the details screen starts the capture, so the output URI in the
        // capture intent resolves to this provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        CardDetailActivity details = new Wallet(host, Wallet.BOOK_NOOK).open(0);

        details.findViewById(R.id.add_to_fav).performClick();
        // Robolectric records the started intent on the application instead of opening a camera.
        Intent capture = Shadows.shadowOf(App.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes the photo where it was asked to and reports success.
        File photo = TakePictureHelper.getSelectedImageUri(details, TakePictureHelper.CHECK_IMAGE_FILE_NAME);
        OutputStream out = details.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A blank 64x48 JPEG at quality 90 stands for the photo the camera would write.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Delivers RESULT_OK for the capture intent to the details screen, as the camera app would
        // on success.
        Shadows.shadowOf(details).receiveResult(capture, Activity.RESULT_OK, new Intent());

        host.until(15000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The success dialog is shown only after the upload finishes.
                return ShadowDialog.getLatestDialog() instanceof CheckUploadedSuccessfullyDialog;
            }
        });
        List<JsonObject> receipts = host.server.logs("receipts");
        assertEquals(1, receipts.size());
        JsonObject receipt = receipts.get(0).getAsJsonObject("Data");
        assertEquals("2", receipt.get("ClientId").getAsString());
        // The size logged with the receipt must equal the bytes the server stored under the logged
        // image hash.
        assertEquals(receipt.get("Size").getAsInt(), host.server.image(receipt.get("ImageHash").getAsString()).length);
        // The upload deletes the local photo file.
        assertFalse(photo.exists());
    }

    @Test
    public void callButtonDialsTheIssuersPhone() throws Exception {
        CardDetailActivity details = new Wallet(host, Wallet.COFFEE_GIFT).open(0);

        details.findViewById(R.id.call_to_client).performClick();

        // The button opens the dialer with the number filled in; it does not place the call.
        Intent dial = Shadows.shadowOf(App.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380441110001", dial.getDataString());
    }

    @Test
    public void infoButtonShowsTheLoyaltyProgramTerms() throws Exception {
        Wallet wallet = new Wallet(host, Wallet.COFFEE_CLUB);
        wallet.awaitProgram(1);
        CardDetailActivity details = wallet.open(0);

        details.findViewById(R.id.show_card_info).performClick();
        host.run(500);

        DialogFragment terms = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("LoyaltyInfoFragmentDialog");
        WebView text = (WebView) terms.getView().findViewById(R.id.terms_wv);
        // The terms are loaded into the WebView with loadDataWithBaseURL, which the shadow records
        // as its last call.
        assertEquals("Points expire after a year.", Shadows.shadowOf(text).getLastLoadDataWithBaseURL().data);
    }
}
