/*
 * A two-button prompt asking the user to log in again. Accepting wipes local data through the
 * provider cleanup URI, removes the stored user, stops SyncService, finishes the running
 * MainActivity and starts SplashActivity. Declining only closes the dialog.
 */
package com.talnevex.yocard.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.SplashActivity;

public class ReloginAppDialod extends TwoButtonsDialog {
    /**
     * Kept as a field so the accept listener can use the context after the constructor returns.
     */
    private final Context mContext;

    public ReloginAppDialod(Context context) {
        super(context);
        mContext = context;
        setTitle(context.getString(R.string.relogin_app_title));
        setMessage(context.getString(R.string.relogin_app_message));
        setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContext.getContentResolver()
                        .delete(ProviderContract.Systems.CLENUP_CONTENT_URI, null, null);
                User.remove(mContext);
                mContext.stopService(new Intent(mContext, SyncService.class));
                dialog.dismiss();
                // The main screen is finished through its static instance before the splash screen
                // starts, so the user leaves the logged-in screens.
                MainActivity.getInstance().finish();
                Intent intent = new Intent(mContext, SplashActivity.class);
                // CLEAR_TOP removes activities above an existing SplashActivity in the task
                // instead of stacking a new one on top of them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        });
        setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

}
