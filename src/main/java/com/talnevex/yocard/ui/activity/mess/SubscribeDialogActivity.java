/*
 * Shows a dialog for changing the subscription of the client whose server id arrives in the launch
 * intent; a zero or missing id closes it at once. onCreate reads the client's name and current
 * subscription from the content provider, checks the matching radio button, and starts a
 * background loader for the client's logo. Pressing ok sends the chosen type to ClientsDbHelper
 * through a NotifyingAsyncQueryHandler whose listener is this activity. onUpdateComplete then
 * marks the subscription sync as pending and closes the dialog, or shows an error and keeps it
 * open. ClientImageLoader maps the server id to a local id, reads the logo hash, and serves the
 * cached bitmap, downloading it when the cache misses.
 */
package com.talnevex.yocard.ui.activity.mess;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ClientsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.helper.SyncDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.util.NotifyingAsyncQueryHandler;

public class SubscribeDialogActivity extends BaseFragmentActivity implements NotifyingAsyncQueryHandler.AsyncUpdateListener,
        LoaderManager.LoaderCallbacks<FastBitmapDrawable> {
    private static final String TAG = SubscribeDialogActivity.class.getSimpleName();
    private static final String EXTRA_SERVER_CLIENT_ID = "extra_server_client_id";
    /**
     * Token that onUpdateComplete acts on; a completion with any other token is ignored and leaves
     * the dialog open.
     */
    private static final int UPDATE_HANDLER_TOKEN = 0;
    private int serverClientId;
    private NotifyingAsyncQueryHandler mHandler;

    private static final int LOGO_LOADER = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mess_dialog_subscribe);
        // -1 is the default when the extra is absent, so both an absent extra and an explicit 0
        // count as "no client" below.
        serverClientId = getIntent().getIntExtra(EXTRA_SERVER_CLIENT_ID, -1);
        if (serverClientId == 0 || serverClientId == -1) {
            finish();
            // The return matters: without it the rest of onCreate would still query the provider
            // and start the loader for a finishing activity.
            return;
        }
        // Stays empty when no row matches server_id, so the title then shows an empty quoted name.
        String clientName = "";
        Cursor cursor = getContentResolver().query(ProviderContract.Clients.CONTENT_URI, new String[] {
            ClientsTable.name.name()
        }, ClientsTable.server_id + "=?", new String[] {
            Integer.toString(serverClientId)
        }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                clientName = cursor.getString(0);
            }
            // Closed on both paths, whether or not a row was found.
            cursor.close();
        }
        TextView subscriptionStatusView = (TextView) findViewById(R.id.subscription_status);
        TextView subscriptionTitleView = (TextView) findViewById(R.id.subscription_title);
        subscriptionTitleView.setText(getString(R.string.mess_subscribe_dialog_title, "\"" + clientName + "\""));
        // The default branch covers SUBSCRIBE and any other value, so exactly one radio button is
        // checked whenever the layout shows.
        BaseClient.SubscribeType type = ClientsDbHelper.getSubscription(getContentResolver(), serverClientId);
        switch (type) {
        case SUBSCRIBE_NOTIFY:
            subscriptionStatusView.setText(getString(R.string.mess_subscribe_dialog_subscribe_label,
                    getString(R.string.client_subscription_status_subscribed_notify)));
            ((RadioButton) findViewById(R.id.full_subscribe_btn)).setChecked(true);
            break;
        case UNSUBSCRIBE:
            subscriptionStatusView.setText(getString(R.string.mess_subscribe_dialog_subscribe_label,
                    getString(R.string.client_subscription_status_unsubscribed)));
            ((RadioButton) findViewById(R.id.unsubscribe_btn)).setChecked(true);
            break;
        default:
            subscriptionStatusView.setText(getString(R.string.mess_subscribe_dialog_subscribe_label,
                    getString(R.string.client_subscription_status_subscribed)));
            ((RadioButton) findViewById(R.id.subscribe_btn)).setChecked(true);
            break;
        }
        // Must exist before any ok click, because updateSubscription passes it to every update
        // call.
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        Bundle data = new Bundle();
        data.putInt(EXTRA_SERVER_CLIENT_ID, serverClientId);
        // forceLoad is needed because AsyncTaskLoader starts no work on initLoader unless
        // onStartLoading is overridden, and ClientImageLoader does not override it.
        getSupportLoaderManager().initLoader(LOGO_LOADER, data, this).forceLoad();
    }

    /**
     * Only the cancel and ok ids do anything; any other view id falls through the switch silently.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel:
            finish();
            break;
        case R.id.ok:
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.subscription_group);
            // getCheckedRadioButtonId returns -1 when nothing is checked, which reaches the toast
            // in updateSubscription's default branch.
            updateSubscription(radioGroup.getCheckedRadioButtonId());
            break;
        }
    }

    public void updateSubscription(int subId) {
        // Maps each radio button id to a SubscribeType; the handler finishes the work
        // asynchronously, so the dialog stays open until onUpdateComplete.
        switch (subId) {
        case R.id.subscribe_btn:
            ClientsDbHelper.updateClientSubscription(mHandler, serverClientId, BaseClient.SubscribeType.SUBSCRIBE);
            break;
        case R.id.full_subscribe_btn:
            ClientsDbHelper.updateClientSubscription(mHandler, serverClientId, BaseClient.SubscribeType.SUBSCRIBE_NOTIFY);
            break;
        case R.id.unsubscribe_btn:
            ClientsDbHelper.updateClientSubscription(mHandler, serverClientId, BaseClient.SubscribeType.UNSUBSCRIBE);
            break;
        default:
            Toast.makeText(this, R.string.err_incorrect_input_data, Toast.LENGTH_LONG).show();
            break;
        }
    }

    public static void show(Context context, int serverClientId) {
        Intent intent = new Intent(context, SubscribeDialogActivity.class);
        intent.putExtra(EXTRA_SERVER_CLIENT_ID, serverClientId);
        context.startActivity(intent);
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        // A result of -1 is treated as failure: the error toast shows and the dialog stays open,
        // so the user can retry.
        if (result != -1) {
            switch (token) {
            case UPDATE_HANDLER_TOKEN:
                // The sync status is set to pending before finish, so the changed subscription is
                // queued for sending to the server.
                SyncDbHelper.setStatus(getContentResolver(), SyncEvent.Status.PENDING,
                        SyncEvent.Action.SYNC_CLIENTS_SUBSCRIPTION);
                finish();
                break;
            }
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Loader<FastBitmapDrawable> onCreateLoader(int id, Bundle data) {
        return new ClientImageLoader(this, data);
    }

    @Override
    public void onLoadFinished(Loader<FastBitmapDrawable> loader, FastBitmapDrawable image) {
        // A null image leaves the logo view as the layout defines it; only a successful load makes
        // it visible and fades it in.
        if (image != null) {
            ImageView retailerImageView = (ImageView) findViewById(R.id.retailer_logo);
            retailerImageView.setImageDrawable(image);
            retailerImageView.setVisibility(View.VISIBLE);
            retailerImageView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        }
    }

    @Override
    public void onLoaderReset(Loader<FastBitmapDrawable> loader) {
    }

    /**
     * Static, so it keeps only the Context given to super rather than a reference to the activity.
     */
    private static class ClientImageLoader extends AsyncTaskLoader<FastBitmapDrawable> {

        private int mServerClientId;

        public ClientImageLoader(Context context, Bundle data) {
            super(context);
            // Read once at construction; -1 if the bundle lacks the id.
            mServerClientId = data.getInt(EXTRA_SERVER_CLIENT_ID, -1);
        }

        @Override
        public FastBitmapDrawable loadInBackground() {
            // Two lookups: server id to local row id, then that id to the logo hash.
            int clientId = ClientsDbHelper.getClientIdByServerId(getContext().getContentResolver(), mServerClientId);
            String logoHash = ProviderHelper.getField(getContext().getContentResolver(), ProviderContract.Clients.CONTENT_URI,
                    ClientsTable.logoHash, Integer.toString(clientId));
            FastBitmapDrawable image = ImageUtilities.getCacheImage(getContext(), logoHash);
            // On a cache miss it downloads into the cache on this background thread, then reads
            // the cache again; the result can still be null if the download stored nothing.
            if (image == null) {
                SyncHelper.loadClientCacheImage(getContext(), logoHash);
                image = ImageUtilities.getCacheImage(getContext(), logoHash);
            }
            return image;
        }
    }
}
