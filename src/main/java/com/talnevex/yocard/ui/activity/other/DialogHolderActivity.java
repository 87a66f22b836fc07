/*
 * Decides from the intent's data URI which dialog to show, using the URI matcher built by
 * MainActivity. Code 300 opens the life-number dialog and finishes the activity when that dialog
 * is dismissed; code 400 reads a card hash extra. Any other match result finishes at once.
 */
package com.talnevex.yocard.ui.activity.other;

import android.content.DialogInterface;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.dialog.AskLifeNumberDialog;

/**
 * Activity for show dialog when dialog intent fire.
 * It is necessary that on start a new activity appeared and on the dialog closed.
 */
public class DialogHolderActivity extends FragmentActivity {

    /**
     * Built once and shared by all instances; only match codes 300 and 400 are handled.
     */
    private static final UriMatcher URI_MATCHER = MainActivity.buildUriMatcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();

        // A URI that matches neither case falls to default and closes the activity right away.
        int matherResponce = URI_MATCHER.match(uri);
        switch(matherResponce){
        case 300:
            showLifeDialog();
            break;

            case 400:
                String cardHash = getIntent().getStringExtra("extra_card_hash");
                showRequstedCardScanDialog(cardHash);
                break;

        default:
            finish();
        }
}

    private void showRequstedCardScanDialog(String cardHash) {
    }


    private void showLifeDialog(){
        AskLifeNumberDialog dialog = AskLifeNumberDialog.showDialog(getSupportFragmentManager(), false);
        // Finishing on dismiss makes the holder activity go away together with its dialog.
        dialog.setOnDismessListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
    }
}
