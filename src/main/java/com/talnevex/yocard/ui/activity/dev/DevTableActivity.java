/*
 * Shows every row and column of the cards provider table as a list, one row per list item and one
 * small text cell per column. onCreate queries the provider and lets the activity manage the
 * cursor over its lifecycle. It then binds the cursor through TableAdapter. newView builds one
 * TextView per column, and bindView fills those cells by column index.
 */
package com.talnevex.yocard.ui.activity.dev;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.yocard.data.prov.ProviderContract;

public class DevTableActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        // ListActivity looks for a ListView with android.R.id.list in its content view, so the
        // list built in code needs this id.
        list.setId(android.R.id.list);
        setContentView(list);
        Cursor cur = getContentResolver().query(ProviderContract.Cards.CONTENT_URI, null, null, null, null);
        // startManagingCursor ties the cursor to the activity lifecycle, so the activity
        // deactivates, requeries and closes it.
        startManagingCursor(cur);

        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter listen for content changes on the
        // cursor.
        setListAdapter(new TableAdapter(this, cur, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
    }

    class TableAdapter extends CursorAdapter {

        public TableAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cur) {
            // This relies on newView having made one child per column, in column order, so child i
            // shows column i as a string. All views come from the same cursor, so the counts
            // match.
            for (int i = 0; i < cur.getColumnCount(); i++) {
                ((TextView) ((ViewGroup) view).getChildAt(i)).setText(cur.getString(i));
            }
        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            LinearLayout container = new LinearLayout(DevTableActivity.this);
            for (int i = 0; i < cur.getColumnCount(); i++) {
                TextView child = new TextView(DevTableActivity.this);
                child.setTextSize(8);
                // A weight of 1 on every cell shares the row's spare width equally among the
                // columns.
                container.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            return container;
        }
    }
}
