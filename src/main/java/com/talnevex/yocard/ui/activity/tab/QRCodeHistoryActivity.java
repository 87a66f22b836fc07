/*
 * Lists the history of scanned QR codes, reloaded from QRHistoryDbHelper on each resume, with the
 * count shown in the action bar title. Rows are deleted one at a time from the context menu, or
 * all at once from the clear-history option. A deletion sets the record's status to DELETED and
 * drops the row from the adapter. Tapping a row opens ScanTagResultActivity for its code. The
 * layout and adapter are built in onStart, so they are rebuilt each time the activity becomes
 * visible, and then onResume fills them.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.database.SQLException;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.QRHistoryDbHelper;
import com.talnevex.yocard.entries.BaseQrCode;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.QrCodesHistoryAdapter;

public class QRCodeHistoryActivity extends SherlockListActivity {

    private static final String TAG = "QRCodeHistoryActivity";
    private QrCodesHistoryAdapter adapter;

    @Override
    protected void onStart() {
        super.onStart();
        setContentView(R.layout.activity_qrcode_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new QrCodesHistoryAdapter(this);
        setListAdapter(adapter);
        // Lets typed text filter the list through the adapter's filter.
        getListView().setTextFilterEnabled(true);
        // register context menu
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.setQrCodes(QRHistoryDbHelper.getQrCodeHistory(getContentResolver()));
        updateItemCount();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ScanTagResultActivity.show(this, adapter.getItem(position).qrcode);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The Sherlock inflater is used here because the Menu is an ActionBarSherlock type, while
        // the context menu below is a platform type and uses the platform inflater.
        getSherlock().getMenuInflater().inflate(R.menu.qrcode_history_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.qrcode_history_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.delete:
            removeItem(info.position);
            updateItemCount();
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // The action bar's up button simply closes this screen.
        case android.R.id.home:
            finish();
            break;
        case R.id.clear_history:
            // Removing from the last index down keeps every index valid; with 3 rows it removes 2,
            // then 1, then 0.
            for (int i = (adapter.getCount() - 1); 0 <= i; i--) {
                removeItem(i);
            }
            updateItemCount();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Writes the DELETED status for the row's id, logging any exception, then removes the row from
     * the adapter whether or not the update succeeded.
     */
    private void removeItem(int position) {
        try {
            // delete QR code from history
            QRHistoryDbHelper.updateQrCodeStatus(getContentResolver(), adapter.getItem(position).id,
                    BaseQrCode.Status.DELETED.code());
        } catch (SQLException e) {
            Utils.logError(TAG, "removeItem", e);
        } catch (Exception e) {
            Utils.logError(TAG, "removeItem", e);
        }
        adapter.removeItem(position);
        adapter.notifyDataSetChanged();
    }

    private void updateItemCount() {
        // Title is the base string followed by the current row count, for example "(5)".
        getSupportActionBar().setTitle(getString(R.string.qr_tab_last_scanned_title) + " (" + adapter.getCount() + ")");
    }
}
