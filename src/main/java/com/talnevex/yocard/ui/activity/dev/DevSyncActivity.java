/*
 * A developer screen with two buttons. Each button starts SyncService with a single sync action,
 * named by its SyncEvent.Action constant.
 */
package com.talnevex.yocard.ui.activity.dev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.service.SyncService;

public class DevSyncActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_dev);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_sync_clients:

                sync(new String[]{SyncEvent.Action.SYNC_CLIENTS.name()});
                break;
            case R.id.dev_get_user_cards:
                sync(new String[]{SyncEvent.Action.GET_USER_CARDS.name()});
                break;
        }
    }

    /**
     * Sends the action names as a String array under "actions", with "notify" set to true.
     * startService returns at once, and the sync itself runs in the service.
     */
    public void sync(String[] sync) {
        Intent serviceIntent = new Intent(this, SyncService.class);
        serviceIntent.putExtra("actions", sync);
        serviceIntent.putExtra("notify", true);
        startService(serviceIntent);
    }
}
