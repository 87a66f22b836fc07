/*
 * Shows retailers of the server type in a grid, filtered by the search box text, and reports the
 * one the user taps. Loading runs through a CursorLoader. reloadList starts or restarts it,
 * onCreateLoader builds the query from the search view's current text, and onLoadFinished hands
 * the cursor to ClientsAdapter. The adapter reports retailers the user has seen through onViewed.
 * Their ids pile up in mViewedRetailerList and are written back in onStop in one provider update
 * that clears their updated flag. A tap goes to a RetailerSelectedListener when the host activity
 * implements it, otherwise it is returned as the activity result.
 */
package com.talnevex.yocard.ui.activity.retailer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.ui.view.ClientsAdapter;
import com.talnevex.yocard.ui.view.SimpleSearchView;

import java.util.ArrayList;

public class ClientsListFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
        SimpleSearchView.OnSearchListener, LoaderManager.LoaderCallbacks<Cursor>, ClientsAdapter.RetailerViewedCallback {

    /**
     * Implemented by a host activity that wants taps delivered directly instead of as an activity
     * result.
     */
    public interface RetailerSelectedListener {
        public void onRetailerSelected(int id, String name);
    }

    private static final int CLIENTS_LOADER = 1;

    private GridView mGridView;
    private ClientsAdapter mAdapter;
    private SimpleSearchView mSearchView;
    private RetailerSelectedListener mListener;

	private Handler mHandler = new Handler();

    /**
     * Ids the adapter has reported as seen since the last flush. They may repeat, which the IN
     * clause tolerates.
     */
    private ArrayList<Integer> mViewedRetailerList;

    /**
     * Define on scroll listener
    */
    AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only once scrolling stops, not on every scroll event.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mHandler.post(mUpdateImagesRunnable);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {}
	};

	Runnable mUpdateImagesRunnable = new Runnable( ) {

		@Override
		public void run() {
			int childCounts = mGridView.getChildCount( );
			for (int i = 0; i < childCounts; i++ ) {
				mGridView.getChildAt(i);
            }
        }
    };

    Runnable mUpdateRetailesViewed = new Runnable() {

        @Override
        public void run() {
            updateRetailersAreViewed();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts that don't implement the interface leave mListener null, which switches
        // onItemClick to the setResult path.
        if (activity instanceof RetailerSelectedListener) {
            setClientsSelectedListener((RetailerSelectedListener)activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate rather than with the view, so the ids survive the view being
        // rebuilt.
        mViewedRetailerList = new ArrayList<Integer>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_client_list, null);
        mGridView = (GridView) root.findViewById(android.R.id.list);

        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(mScrollListener);

        mSearchView = (SimpleSearchView) root.findViewById(R.id.retailer_search_view);
        
        return root;
    }

    @Override
	public void onResume() {
		super.onResume();

        mHandler.post(mUpdateImagesRunnable);
	}

	@Override
	public void onPause() {
        // Drops any pending image refresh so it can't run while the fragment is paused.
        mHandler.removeCallbacks(mUpdateImagesRunnable);
        super.onPause( );
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ClientsAdapter(getActivity());
        mAdapter.setCallbackListener(this);
        mGridView.setAdapter(mAdapter);

        mSearchView.setListener(this);
        
        // Initial load with no filter. The query takes its filter from the search view anyway.
        reloadList(null);
    }

    @Override
    public void onStop() {
        // Cancels any queued flush and flushes right away, so viewed ids are saved before the
        // fragment stops.
        mHandler.removeCallbacks(mUpdateRetailesViewed);
        updateRetailersAreViewed();

        super.onStop();
    }

    /**
     * The searchText argument is not read. onCreateLoader takes the filter from mSearchView, so
     * the search view must already hold the text.
     */
    private void reloadList(String searchText) {
        LoaderManager loaderManager = getLoaderManager();
        Loader<Cursor> loader = loaderManager.getLoader(CLIENTS_LOADER);
        // The first call creates the loader and forces an immediate load. Later calls restart it
        // so onCreateLoader rebuilds the query with the current search text.
        if (loader == null) {
            (loaderManager.initLoader(CLIENTS_LOADER, null, this)).forceLoad();
        } else {
            loaderManager.restartLoader(CLIENTS_LOADER, null, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // For a cursor-backed adapter the item is the cursor moved to that row.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            int clientId = cursor.getInt(cursor.getColumnIndexOrThrow(ClientsTable._id.name()));
            String clientName = cursor.getString(cursor.getColumnIndexOrThrow(ClientsTable.name.name()));

            // Without a listener, the extras "client" and "client_id" go back to the caller and
            // the activity closes.
            if (mListener != null) {
                mListener.onRetailerSelected(clientId, clientName);
            } else {
                Intent data = new Intent();
                data.putExtra("client", clientName);
                data.putExtra("client_id", clientId);

                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }

        }
    }

    /** @see SimpleSearchView.OnSearchListener */
    @Override
    public void onSearch(String searchText) {
        reloadList(searchText);
    }
    
    /**
     * Required by the search view's listener interface; button clicks are not used here.
     */
    @Override
    public void onButtonClicked(int butoonId) {
        // do nothing
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String filter = mSearchView.getSearchText();
        
        String[] whereArg = null;
        // The base condition keeps only rows with a non-empty name whose type is the server type.
        StringBuilder where = new StringBuilder();
        where.append(ClientsTable.name + "<>''");
        where.append(" AND " + ClientsTable.type + "=" + BaseClient.Type.SERVER.code());
        // The search matches a substring of the name or the keywords, ignoring case. Both
        // placeholders get the same value, e.g. filter "cof" binds "%cof%" twice.
        if (!TextUtils.isEmpty(filter)) {
            where.append(" AND (lower(" + ClientsTable.name
                    + ") LIKE lower(?) OR lower(" + ClientsTable.keywords + ") LIKE lower(?)) ");
            whereArg = new String[] {"%" + filter + "%", "%" + filter + "%"};
        }

        // sorting by new stores and name
        String order = ClientsTable.updated.name() + " DESC, " + ClientsTable.name.name();
        // Newest updated stores come first, then alphabetical by name.
        return new CursorLoader(getActivity(), ProviderContract.Clients.CONTENT_URI, BaseClient.Query.PROJECTION, where.toString(), whereArg, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the loader owns and closes its cursors.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Lets the adapter release the cursor before the loader closes it.
        mAdapter.swapCursor(null);
    }
    
    public void setClientsSelectedListener(RetailerSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onViewed(int retailerId) {
        mViewedRetailerList.add(retailerId);
    }

    private void updateRetailersAreViewed() {
        // An empty list returns early, which also avoids building an invalid "IN ()" clause.
        if (mViewedRetailerList.size() == 0) return;

        ContentValues values = new ContentValues();
        // Clears the updated flag that RetailerView tests for 1 to show its marker.
        values.put(ClientsTable.updated.name(), false);
        // For example, ids [3, 7] give the selection "_id IN (3, 7)".
        getActivity().getContentResolver().update(
                ProviderContract.Clients.CONTENT_URI,
                values,
                BaseColumns._ID + " IN (" + TextUtils.join(", ", mViewedRetailerList) + ")",
                null);

        // Cleared only after the update, so the next flush sends only ids seen since then.
        mViewedRetailerList.clear();
    }

}
