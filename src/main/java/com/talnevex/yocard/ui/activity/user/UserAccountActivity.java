/*
 * Shows the signed-in user's identifiers (phone numbers and email addresses) from the local
 * database in a pull-to-refresh list and lets the user edit the stored display name. Each row
 * opens a quick-action popup from its edit button, and a long-press opens a context menu. Both
 * offer the same three actions: make primary, resend confirmation and delete. Each of these first
 * writes the change to the local database through IdentifiersDbHelper, then hands the identifier
 * to UpdateIdentifierTask. Pulling the list down runs GetUserIdentifierTask, which copies the
 * server's identifiers into the database and reloads the adapter on the UI thread.
 */
package com.talnevex.yocard.ui.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.IdentifiersDbHelper;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.customer.GetIdentifiersRequest;
import com.talnevex.yocard.ui.activity.ident.AddIdentifierActivity;
import com.talnevex.yocard.ui.activity.ident.UpdateIdentifierTask;
import com.talnevex.yocard.ui.dialog.EditNameDialod;
import com.talnevex.yocard.ui.quickaction.ActionItem;
import com.talnevex.yocard.ui.quickaction.IdentifierQuickAction;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.PullToRefreshListView;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.util.ArrayList;
import java.util.List;

public class UserAccountActivity extends TrackedListActivity {
    private static final String TAG = "UserAccountActivity";

    private static final int REQUEST_CODE_NEW_IDENTIFIER = 1;
    /**
     * Exact identifier length that, together with the substring check in setIdentifiers, marks an
     * entry to hide from the list; entries of any other length are always shown.
     */
    private static final int SKIP_IDENTIFIER_LENGTH = 43;

    /**
     * Backs the list with an in-memory copy of the identifiers; the activity's action methods
     * index into it by list position, so positions must match the rows on screen.
     */
    public class IdentifiersAdapter extends BaseAdapter {
        private List<Identifier> identifiers;
        private Context mContext;

        public IdentifiersAdapter(Context ctx, List<Identifier> list) {
            identifiers = list;
            mContext = ctx;
        }

        public void addItem(Identifier newIdentifier) {
            identifiers.add(newIdentifier);
        }

        public IdentifiersAdapter(Context ctx) {
            mContext = ctx;
            identifiers = new ArrayList<Identifier>();
        }

        /**
         * Clears and refills the existing list in place, so a list obtained earlier from getItems
         * sees the new contents; nothing is shown until the caller runs notifyDataSetChanged.
         */
        public void setIdentifiers(List<Identifier> qrcodes) {
            identifiers.clear();

            for (Identifier qrcode : qrcodes) {
                String identifier = qrcode.getIdentifier();
                // skip auto-generated service identifiers
                if (identifier.length() == SKIP_IDENTIFIER_LENGTH && identifier.contains("@vendor.example") ) {
                    continue;
                }

                identifiers.add(qrcode);
            }
        }

        /**
         * Removes by index, shifting later entries down by one, so any positions held by rows are
         * stale until the list is redrawn.
         */
        public void removeItem(int position) {
            identifiers.remove(position);
        }

        @Override
        public int getCount() {
            return identifiers.size();
        }

        /**
         * Returns the adapter's own list rather than a copy; setItemDefault changes flags on these
         * objects directly.
         */
        public List<Identifier> getItems() {
            return identifiers;
        }

        @Override
        public Identifier getItem(int position) {
            return identifiers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the identifier's hashCode, so two equal identifiers share an id
            // and the id is not the database key stored in IdentifierView.id.
            return identifiers.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast assumes every recycled row was created here as an IdentifierView.
            IdentifierView v = (IdentifierView) convertView;
            if (v == null) {
                v = new IdentifierView(mContext);
            }

            Identifier identifier = identifiers.get(position);
            if (identifier != null) {
                v.id = identifier.getId();
                v.identifier.setText(identifier.getIdentifierToShow());
                v.identifier.setTypeface(identifier.isPrimary() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // For example, a confirmed primary entry shows its status text followed by " - "
                // and the default label, while a non-primary entry shows the status text alone.
                final String identifierStatus = getString(identifier.getStatus().getTextId()) +
                        (identifier.isPrimary() ? " - " + getString(R.string.user_identifiers_list_status_default) : "");
                v.status.setText(identifierStatus);
                v.icon.setImageResource(identifier.getType() == Identifier.Type.Phone.code() ?
                                R.drawable.ic_white_phone   :   R.drawable.ic_white_mail);

                // A primary identifier can't be deleted, matching the guard in removeItem and the
                // disabled context-menu entry.
                v.deleteButton.setEnabled(!identifier.isPrimary());

                // Making an identifier primary is offered only once it has left Pending and is not
                // already primary; setItemDefault additionally requires Confirmed.
                v.defaultButton.setEnabled(
                        !(identifier.getStatus() == Identifier.Status.Pending) && !identifier.isPrimary()
                );

                // Level 1 selects the highlighted star drawable for the current primary entry.
                v.defaultButton.setImageLevel(identifier.isPrimary() ? 1 : 0);

                // Resending is offered only while confirmation is pending; image level 1 shows
                // that a change is already waiting to be sent.
                v.refreshButton.setEnabled(identifier.getStatus() == Identifier.Status.Pending);
                v.refreshButton.setImageLevel(identifier.isChanged() ? 1 : 0);

                // Stored so the quick-action callbacks act on this row's current adapter index,
                // which is rebound each time the view is reused.
                v.position = position;
            }

            return v;
        }

    }

    interface OnIdentifierActionListener {
        void onDelete();
        void onSetDefault();
        void onRefresh();
    }

    /**
     * One list row. It inflates its layout into itself and builds the three action buttons in code
     * for the quick-action popup instead of placing them in the row.
     */
    class IdentifierView extends LinearLayout implements View.OnClickListener  {

        /**
         * Spacer whose width is widened while the popup is open and reset to zero when it closes,
         * leaving room beside the hidden edit button.
         */
        private View mPadingView;

        private TextView identifier;
        private TextView status;
        private ImageView icon;
        private ImageButton editButton;
        private ImageButton defaultButton;
        private ImageButton refreshButton;
        private ImageButton deleteButton;
        private View panelButton;
        private TextView serverStatus;

        private int id; // id in local DB;
        private int position; // position in list;

        private IdentifierQuickAction mQuickAction;

        public IdentifierView(Context context) {
            super(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            inflater.inflate(R.layout.item_user_identifier, this, true);

            editButton = (ImageButton) findViewById(R.id.edit);
            editButton.setOnClickListener(this);

            mPadingView = findViewById(R.id.panel_padding);

            defaultButton = new ImageButton(context);
            defaultButton.setBackgroundResource(R.drawable.round_btn_small_info_selector);
            defaultButton.setImageResource(R.drawable.ic_btn_star_level);
            defaultButton.setPadding(0,0,0,0);

            refreshButton = new ImageButton(context);
            refreshButton.setBackgroundResource(R.drawable.round_btn_small_info_selector);
            refreshButton.setImageResource(R.drawable.ic_btn_refresh_level);
            refreshButton.setPadding(0,0,0,0);
            deleteButton = new ImageButton(context);
            deleteButton.setBackgroundResource(R.drawable.round_btn_small_info_selector);
            deleteButton.setImageResource(R.drawable.ic_btn_delete);
            deleteButton.setPadding(0,0,0,0);
            panelButton = findViewById(R.id.button_panel);
            identifier = (TextView) findViewById(R.id.identifier);
            status = (TextView) findViewById(R.id.ident_status);
            icon = (ImageView) findViewById(R.id.icon);
            serverStatus = (TextView) findViewById(R.id.ident_server_status);

            mQuickAction = new IdentifierQuickAction(context);

            // The order of these three calls sets the indexes 0, 1 and 2 that onItemClick switches
            // on; reordering them changes which action each button triggers.
            mQuickAction.addActionItem(new ActionItem(defaultButton));
            mQuickAction.addActionItem(new ActionItem(refreshButton));
            mQuickAction.addActionItem(new ActionItem(deleteButton));

            // Restores the row when the popup closes, undoing the visibility and padding changes
            // made in onClick.
            mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                   editButton.setVisibility(VISIBLE);
                    LinearLayout.LayoutParams par = (LayoutParams) mPadingView.getLayoutParams();
                    par.width = 0;
                    mPadingView.requestLayout();
                }
            });

            mQuickAction.setOnActionItemClickListener(new IdentifierQuickAction.OnIdentifierActionItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    switch (pos) {
                        case 0:
                            setItemDefault(position);
                            break;

                        case 1:
                            setItemUpdatedForServer(position);
                            break;

                        case 2:
                            removeItem(position);
                            // The count label is refreshed here, when the confirmation dialog
                            // opens; the dialog's confirm handler refreshes it again after the
                            // item is actually removed.
                            updateItemCount();
                            break;
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit:
                    // The edit button is hidden while the popup is shown and comes back in the
                    // dismiss listener.
                    v.setVisibility(View.INVISIBLE);

                    mQuickAction.show(v);

                    LinearLayout.LayoutParams par = (LayoutParams) mPadingView.getLayoutParams();
                    // For example, a 48-pixel edit button widens the spacer to 96 pixels until the
                    // popup closes.
                    par.width = editButton.getWidth()*2;
                    mPadingView.requestLayout();

                    break;
            }

        }

        /**
         * Shows the edit button again and fully collapses the in-row button panel.
         */
        private void hidePanel() {
             editButton.setVisibility(View.VISIBLE);
             panelButton.setVisibility(View.GONE);
        }
    }

    private TextView userNameField;
    private TextView identCount;
    private IdentifiersAdapter mAdapter;
    private SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        userNameField = (TextView) findViewById(R.id.user_name);
        // The name lives only in default shared preferences under this key; an empty string shows
        // when none has been saved.
        userNameField.setText(mPref.getString(getString(R.string.user_settings_customer_name), ""));

        identCount = (TextView) findViewById(R.id.list_count);

        mAdapter = new IdentifiersAdapter(this);

        setListAdapter(mAdapter);
        ((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetUserIdentifierTask().execute();
            }
        });

        registerForContextMenu(getListView());
    }

    /**
     * Reloads from the database on every resume, so changes made by other screens, such as
     * AddIdentifierActivity, become visible here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.setIdentifiers(IdentifiersDbHelper.getIdentifiersToShow(getContentResolver()));
        updateItemCount();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add_new:
                startActivityForResult(new Intent(this, AddIdentifierActivity.class), REQUEST_CODE_NEW_IDENTIFIER);
                break;

            case R.id.edit_name:
                final EditText editNameField = new EditText(this);
                editNameField.setText(mPref.getString(getString(R.string.user_settings_customer_name), ""));

                new EditNameDialod(this, editNameField, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new name is shown and saved with commit, which writes synchronously
                        // before the dialog closes.
                        String name = editNameField.getText().toString();
                        userNameField.setText(name);

                        SharedPreferences.Editor edit = mPref.edit();

                        edit.putString(getString(R.string.user_settings_customer_name), name);
                        edit.commit();

                        dialog.dismiss();
                    }
                }).show();
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed add leaves the list as it is.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_NEW_IDENTIFIER:
                // Only the count and redraw are refreshed here; the new identifier is loaded by
                // onResume, which runs after this callback returns.
                updateItemCount();
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap opens the same context menu as a long-press.
        v.showContextMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.user_acc_context_menu, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Worked case: for a confirmed primary entry, delete and set-primary are disabled by this
        // check and resend by the else branch, so no action is left enabled.
        if (mAdapter.getItem(info.position).isPrimary()) {
            menu.findItem(R.id.delete).setEnabled(false);
            menu.findItem(R.id.set_primary).setEnabled(false);
        }

        if (mAdapter.getItem(info.position).getStatus() == Identifier.Status.Pending) {
            menu.findItem(R.id.set_primary).setEnabled(false);
        } else {
            menu.findItem(R.id.resend_confirmation).setEnabled(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.delete:
                // removeItem only opens a confirmation dialog, so this count refresh runs before
                // any deletion happens.
                removeItem(info.position);
                updateItemCount();
                break;

            case R.id.set_primary:
                setItemDefault(info.position);
                break;

            case R.id.resend_confirmation:
                setItemUpdatedForServer(info.position);
                break;
        }

        // Always returns the superclass result, after the action has already been started.
        return super.onContextItemSelected(item);
    }


    private void removeItem(final int position) {

        final Identifier currentIdentifier = mAdapter.getItem(position);

        // Rejects a primary identifier even if a caller reaches this method directly, for example
        // from a recycled row.
        if (currentIdentifier.isPrimary()) {
            Toast.makeText(this, R.string.err_user_identifier_dont_del_primary, Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog captures both the identifier and its position, so the later removal uses the
        // index from when the dialog opened.
        new AlertDialog.Builder(this)
                .setTitle(R.string.user_delete_identifier_confirmation_title)
                .setMessage(getString(R.string.user_delete_identifier_confirmation_message, currentIdentifier.getIdentifier()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // set deleted for later identifier synching
                            currentIdentifier.setStatus(Identifier.Status.Deleted);

                            IdentifiersDbHelper.updateIdentifier(getContentResolver(), currentIdentifier);
                            mAdapter.removeItem(position);
                            mAdapter.notifyDataSetChanged();

                            updateItemCount();

                            // Runs only if the database write succeeded; any exception skips the
                            // list update and the server upload and is just logged.
                            onIdentifierUpdated(currentIdentifier);
                        } catch (SQLException e) {
                            Utils.logError(TAG, "removeItem: " + e.getMessage());
                        } catch (Exception e) {
                            Utils.logError(TAG, "removeItem: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    protected void onIdentifierUpdated(Identifier currentIdentifier) {
        new UpdateIdentifierTask(this).execute(currentIdentifier);
    }

    /**
     * Requires Confirmed status, which is stricter than the row button check; Pending and any
     * other status are rejected with a toast.
     */
    private void setItemDefault(final int position) {

        final Identifier currentIdentifier = mAdapter.getItem(position);

        if (currentIdentifier.getStatus() != Identifier.Status.Confirmed) {
            Toast.makeText(this, R.string.err_user_identifier_not_confirmed, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // reset default identifier
            for (Identifier id : mAdapter.getItems()) {
                if (id.isPrimary()) {
                    // set un-updated for later identifier synching
                    id.setPrimary(false);
                    id.setChanged(true);
                    IdentifiersDbHelper.updateIdentifier(getContentResolver(), id);
                }
            }

            currentIdentifier.setPrimary(true);
            IdentifiersDbHelper.updateIdentifier(getContentResolver(), currentIdentifier);
        } catch (SQLException e) {
            Utils.logError(TAG, "removeItem: " + e.getMessage());
        } catch (Exception e) {
            Utils.logError(TAG, "removeItem: " + e.getMessage());
        }

        // The redraw and upload still run after a logged exception, so the screen can show a
        // partial update.
        mAdapter.notifyDataSetChanged();

        onIdentifierUpdated(currentIdentifier);
    }

    private void setItemUpdatedForServer(final int position) {

        final Identifier currentIdentifier = mAdapter.getItem(position);

        // Does nothing if the identifier is already marked changed, so repeated presses don't
        // queue extra uploads.
        if (!currentIdentifier.isChanged()) {
            // set un-updated for later identifier synching
            currentIdentifier.setChanged(true);
            IdentifiersDbHelper.updateIdentifier(getContentResolver(), currentIdentifier);
            mAdapter.notifyDataSetChanged();

            onIdentifierUpdated(currentIdentifier);
        }
    }

    private void updateItemCount() {
        identCount.setText("(" + mAdapter.getCount() + ")");
    }

    /**
     * Non-static inner task that uses the activity's content resolver and adapter; mLoaded is set
     * in the background and read only in onPostExecute.
     */
    public class GetUserIdentifierTask extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "GetUserIdentifierTask";
        private List<Identifier> mLoaded;

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The connection type comes from preferences as a string with default "0"; a
            // non-numeric stored value makes parseInt throw inside the background thread.
            if (Utils.checkInternet(UserAccountActivity.this, Integer.parseInt(pref.getString("connection_type", "0")))) {

                // An unverified user skips the network request, so mLoaded stays null and the list
                // is left unchanged.
                if (!User.get().isVerified()) {
                    return null;
                }

                try {
                    List<Identifier> identifiersList = (List<Identifier>) new GetIdentifiersRequest(User.get()).execute();

                    // Each server identifier overwrites its local copy and has its change flag
                    // cleared, since it now matches the server.
                    for (Identifier identifier : identifiersList) {
                        IdentifiersDbHelper.updateIdentifier(getContentResolver(),
                                identifier);
                        IdentifiersDbHelper.updateIdentifierChange(getContentResolver(),
                                identifier, false);
                    }

                    // The display list is reloaded from the database, not taken from the server
                    // response, so local rows go through the same filtering as onResume.
                    mLoaded = IdentifiersDbHelper.getIdentifiersToShow(getContentResolver());

                } catch (RemoteException e) {
                    Utils.logError(TAG, "RemoteException: " + e.getMessage(), e);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // mLoaded is null when offline, unverified or after a RemoteException; the current
            // list is then kept, but the refresh indicator is still cleared.
            if (mLoaded != null) {
                mAdapter.setIdentifiers(mLoaded);
            }
            updateItemCount();
            mAdapter.notifyDataSetChanged();

            ((PullToRefreshListView)getListView()).onRefreshComplete();

        }

    }

}
