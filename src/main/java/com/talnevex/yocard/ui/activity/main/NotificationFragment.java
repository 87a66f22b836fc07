/*
 * Shows the stored notifications as a list and acts on them. A CursorLoader queries the
 * notifications content URI and hands each cursor to a CursorAdapter. Each row is a NotifyItemView
 * that renders the message as HTML and has a close button that deletes that row by id. Tapping a
 * row reads its action column and opens the matching dialog or screen; an expired-message notice
 * is also removed.
 */
package com.talnevex.yocard.ui.activity.main;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.NotificationDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.NotificationTable;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.ui.activity.tab.InboxActivity;
import com.talnevex.yocard.ui.dialog.ReloginAppDialod;
import com.talnevex.yocard.ui.tools.UIUtils;

public class NotificationFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	
    private static final int NOTIFY_LOADER = 1;
   
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because onLoadFinished and onLoaderReset cast
        // getListAdapter() to CursorAdapter; it holds no cursor until the first load delivers one.
        setListAdapter(new NotifyAdapter(getActivity()));
        // initLoader reuses an existing loader with this id, for example after rotation, so the
        // last cursor is redelivered instead of running a new query.
        getLoaderManager().initLoader(NOTIFY_LOADER, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter returns its cursor moved to the tapped position, so the column reads below
        // come from that row.
        final Cursor item = (Cursor)((CursorAdapter)getListAdapter()).getItem(position);
        if(item != null){
        	// valueOf needs the stored action text to match a constant name exactly and throws
        	// IllegalArgumentException otherwise.
        	final NotificationDbHelper.NotifyAction action = NotificationDbHelper.NotifyAction.valueOf(item.getString(item.getColumnIndex(NotificationTable.action.name())));
        	switch (action) {
			case ClientIsLocked:
				new ReloginAppDialod(getActivity()).show();
				break;
			case MessageExpired:
				InboxActivity.show(getActivity(),BaseMessage.Category.SYSTEM_INBOX.code());
				// For a CursorAdapter the id argument is the row's _id column, so this deletes the
				// tapped notification once the inbox has been opened.
				NotificationDbHelper.removeNotify(getActivity().getContentResolver(), Long.toString(id));
				break;
			case UserStatusChanged:
				UIUtils.showDefaultFeedbackForm(getActivity());
				break;
			}
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ProviderContract.Notifications.CONTENT_URI, null,
                null, null, null);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CursorAdapter)getListAdapter()).swapCursor(data);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter)getListAdapter()).swapCursor(null);
    }
    
    private static class NotifyAdapter extends CursorAdapter {

        public NotifyAdapter(Context context) {
            // A null cursor with flag 0 means no automatic requery; new data arrives only through
            // onLoadFinished.
            super(context, null, 0);
            mContext = context;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((NotifyItemView)view).bindView(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = new NotifyItemView(mContext);
            return v;
        }
    }


    private static class NotifyItemView extends LinearLayout{
        private TextView messageTextView;
        private View mCloseButton;
		private String mNotifyId;
    	
		public NotifyItemView(Context context) {
			super(context);
			((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.popup_notification, this, true);
			messageTextView = ((TextView) findViewById(R.id.text));

            mCloseButton = findViewById(R.id.close);
            // A focusable child inside a list row would take the row's item clicks, so the button
            // is made non-focusable and onListItemClick keeps firing.
            mCloseButton.setFocusable(false);
            mCloseButton.setFocusableInTouchMode(false);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// mNotifyId holds the row this recycled view was last bound to, so the click
                	// removes the notification currently shown.
                	NotificationDbHelper.removeNotify(getContext().getContentResolver(), mNotifyId);
                }
            });
		}
		
		public void bindView(Cursor cursor) {
			// The id is stored on every bind because views are reused across rows; it is kept as a
			// string because removeNotify takes one.
			this.mNotifyId = cursor.getString(cursor.getColumnIndex("_id"));
			this.messageTextView.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex(NotificationTable.message.name()))));
		}		
    }
}
