/*
 * Builds a frame with the list and a search bar over it. A loader queries the messages provider
 * for rows outside the archive, spam and invisible folders, filtered by the bar's text and sorted
 * newest first. A search restarts the loader. A long tap switches the list to multiple choice and
 * starts MessagesActionMode, which calls back into the delete, archive and spam methods.
 * mActionMode is non-null only while selecting, and taps and searches check it. moveSelectedItems
 * rewrites the checked rows and starts a sync.
 */
package com.talnevex.yocard.ui.activity.mess;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.MessagesDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.interf.OnMessagesActionModeListener;
import com.talnevex.yocard.ui.view.SimpleSearchView;

/**
 * The inbox tab of the main screen: the messages still in the inbox folders, newest first, under a
 * search bar. A tap opens the message; a long tap starts selecting rows, and the action mode then
 * archives or deletes the selected messages and syncs them with the server.
 */
public class InboxListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SimpleSearchView.OnSearchListener,
        OnMessagesActionModeListener, AdapterView.OnItemLongClickListener {

    private static final int MESSAGES_LOADER = 1;

    private SimpleSearchView mSearchBarView;
    private ActionMode mActionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());

        ListView listView = new ListView(getActivity());
        // ListFragment finds its list by this id.
        listView.setId(android.R.id.list);
        root.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The bar lies over the list; MessagesCursorAdapter pads the first row by its height.
        mSearchBarView = new SimpleSearchView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.search_bar_padding);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.search_bar_height), Gravity.TOP);
        // With margins on every side, the bar covers its height plus padding above and below.
        barParams.setMargins(padding, padding, padding, padding);
        root.addView(mSearchBarView, barParams);
        mSearchBarView.setListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set before the loader starts, so onLoadFinished always has an adapter to
        // swap into.
        setListAdapter(new MessagesCursorAdapter(getActivity()));
        getListView().setOnItemLongClickListener(this);
        getLoaderManager().initLoader(MESSAGES_LOADER, null, this);
    }

    public void reloadList() {
        // Unlike initLoader, this drops the old loader and queries again with the current search
        // text.
        getLoaderManager().restartLoader(MESSAGES_LOADER, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mActionMode != null) {
            // In selection mode the list has already toggled the row.
            int checked = l.getCheckedItemIds().length;
            if (checked == 0) {
                mActionMode.finish();
            } else {
                // Example: three ticked rows show "3". Unticking the last row ends the mode
                // instead.
                mActionMode.setTitle(Integer.toString(checked));
            }
        } else {
            MessageActivity.show(getActivity(), (int) id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // While selecting, the long tap is left unconsumed and starts no second action mode.
        if (mActionMode != null) {
            return false;
        }
        ListView listView = getListView();
        // The choice mode must be set first, since setItemChecked does nothing in
        // CHOICE_MODE_NONE.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemChecked(position, true);
        onActionModeStarted(((SherlockFragmentActivity) getActivity())
                .startActionMode(new MessagesActionMode(getActivity(), this)));
        return true;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        mActionMode = mode;
        mActionMode.setTitle("1");
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Cleared first so later taps open messages again.
        mActionMode = null;
        ListView listView = getListView();
        listView.clearChoices();
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Without a choice mode the list no longer updates the rows' checked state itself.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(false);
            }
        }
    }

    @Override
    public void deleteSelectedItems() {
        moveSelectedItems(BaseMessage.Status.DELETED.code(), BaseMessage.Category.INVISIBLE.code());
    }

    @Override
    public void archiveSelectedItems() {
        moveSelectedItems(BaseMessage.Status.REJECTED.code(), BaseMessage.Category.ARCHIVE.code());
    }

    @Override
    public void spamSelectedItems() {
        moveSelectedItems(BaseMessage.Status.SPAM.code(), BaseMessage.Category.SPAM.code());
    }

    /**
     * Gives every selected message the status and folder (as MessageActivity does for one), then
     * syncs. The list reloads through the provider's change notification.
     */
    private void moveSelectedItems(int status, int category) {
        ContentResolver resolver = getActivity().getContentResolver();
        // One provider update for each checked row id.
        for (long id : getListView().getCheckedItemIds()) {
            MessagesDbHelper.updateMessageStatusAndCategory(resolver, (int) id, status, category);
        }
        SyncService.syncMessagesAndCards(getActivity(), false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The delete, archive and spam actions move messages into these folders, so they leave the
        // list.
        StringBuilder selection = new StringBuilder(MessagesTable.folder + " NOT IN (?,?,?)");
        String[] selectionArgs = new String[] {
                Integer.toString(BaseMessage.Category.ARCHIVE.code()),
                Integer.toString(BaseMessage.Category.SPAM.code()),
                Integer.toString(BaseMessage.Category.INVISIBLE.code())
        };
        String filter = mSearchBarView.getSearchText();
        if (!TextUtils.isEmpty(filter)) {
            // Both columns are lowered so the match ignores case. The text goes in as a bound
            // argument.
            selection.append(" AND (lower(" + MessagesTable.sender + ") LIKE lower(?) OR lower("
                    + MessagesTable.subject + ") LIKE lower(?))");
            // The array is rebuilt in placeholder order, with the two search patterns after the
            // folder codes.
            selectionArgs = new String[] {
                    selectionArgs[0], selectionArgs[1], selectionArgs[2],
                    "%" + filter + "%", "%" + filter + "%"
            };
        }
        return new CursorLoader(getActivity(), ProviderContract.Messages.CONTENT_URI, null,
                selection.toString(), selectionArgs, MessagesTable.received + " DESC");
    }

    /**
     * The loader owns the cursor, and swapCursor hands back the old one without closing it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter) getListAdapter()).swapCursor(cursor);
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }

    @Override
    public void onSearch(String searchText) {
        // The ticked rows belong to the old result, so the selection ends before the query
        // changes.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        reloadList();
    }

    @Override
    public void onButtonClicked(int butoonId) {
    }
}
