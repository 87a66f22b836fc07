/*
 * Shows the coupons of one loyalty program as a list, using a CursorLoader on the coupons content
 * Uri. The query filters by loyalty server id, by validity dates, and optionally by search text
 * and a category id. The loyalty id comes from the fragment arguments or, failing that, from the
 * hosting activity's intent Uri. onViewCreated must run before onActivityCreated, because it reads
 * the arguments and binds the search view that onCreateLoader later reads. Each search restarts
 * the loader. In single-view mode the search bar is hidden and the list is sized to fit its rows.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyCouponCategoryTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.ui.base.BaseListFragment;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.SimpleSearchView;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyCouponsListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleSearchView.OnSearchListener{
	/**
	 * Loader id within this fragment's LoaderManager; reloadList uses it to decide between a first
	 * init and a restart.
	 */
	private static final int LOYALTY_COUPONS_LIST_LOADER	= 17;
	
	public static final String EXTRA_SINGLE_VIEW 			= "extra_single_view";	
	public static final String EXTRA_CATEGORY_SERVER_ID 	= "extra_category_id";	
	/**
	 * Read from the hosting activity's intent, not from the fragment arguments;
	 * LoyaltyFragmentActivity sets it there.
	 */
	public static final String EXTRA_LIMIT 					= "extra_limit";	
	/**
	 * When present in the arguments, this id takes precedence over anything derived from the
	 * activity's intent Uri.
	 */
	public static final String EXTRA_LOYALTY_ID				= "extra_loyalty_id";
	
	private SimpleSearchView mSearchBarView;
	private View mListContainer;
	private boolean mSingleView;
	/**
	 * Both loadTitle and onCreateLoader apply the category only when it is greater than zero, so
	 * -1 or 0 means no category filter.
	 */
	private long mCategoryId = -1;
	
	public interface Query {
        public static final String TABLE = "loyalty_program_coupons_table";

		public static final String[] PROJECTION = {
			TABLE + "." + BaseColumns._ID,
            TABLE + "." + LoyaltyProgramCouponsTable.name.name(),
            TABLE + "." + LoyaltyProgramCouponsTable.description.name(), 
            TABLE + "." + LoyaltyProgramCouponsTable.payment_amount.name(), 
            TABLE + "." + LoyaltyProgramCouponsTable.threshould.name(), 
            TABLE + "." + LoyaltyProgramCouponsTable.image_hash.name(), 
            TABLE + "." + LoyaltyProgramCouponsTable.loyalty_server_id.name(),
            TABLE + "." + LoyaltyProgramCouponsTable.valid_from_date.name(),
            TABLE + "." + LoyaltyProgramCouponsTable.valid_to_date.name(),
            TABLE + "." + LoyaltyProgramCouponsTable.payment_type.name(),
            TABLE + "." + LoyaltyProgramCouponsTable.discount.name(),
	    };

		/**
		 * These positions must match the order of PROJECTION; adding or moving a column means
		 * updating both.
		 */
		int POS_ID = 0;
		int POS_NAME = 1;
		int POS_DESC = 2;
		int POS_PAYMENT_AMOUNT = 3;
		int POS_THRESHOLD = 4;
		int POS_IMAGE_HASH = 5;
		int POS_LOYALTY_ID = 6;
		int POS_VALID_FROM = 7;
		int POS_VALID_TO = 8;
		int POS_PAYMENT_TYPE = 9;
		int POS_DISCOUNT = 10;
    }
	
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    
    private static final int CARDS_COUPONS 				= 100;
    private static final int LOYALTIES_COUPONS 			= 200;
    
    private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("com.talnevex.yocard.data", 
				"cards/*", CARDS_COUPONS);		
		matcher.addURI("com.talnevex.yocard.data", 
				"loyalties/*", LOYALTIES_COUPONS);	
		return matcher;
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
		// With a null parent, LayoutInflater ignores the layout_ attributes of the layout's root
		// element.
		View v = inflater.inflate(R.layout.fragment_loyalty_coupons_list, null);
        return v;
    }
	
	@Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            
            Bundle args = getArguments();
            if (args != null){
	            mSingleView = args.containsKey(EXTRA_SINGLE_VIEW) 
	            		? args.getBoolean(EXTRA_SINGLE_VIEW, false) 
	            		: false;
	            mCategoryId = args.getLong(EXTRA_CATEGORY_SERVER_ID, -1);
            }
            mSearchBarView = (SimpleSearchView) view .findViewById(R.id.search_view);
            mListContainer = view.findViewById(R.id.listContainer);
            // In single-view mode the search listener is never registered, so onSearch never
            // fires.
            if (mSingleView){
            	switchToSingle();
            } else {
            	mSearchBarView.setListener(this);
            }
            setupCascadeListAnimation();
        }
	
	public void switchToSingle(){
		if (mSearchBarView != null){
			mSearchBarView.setVisibility(View.GONE);
		}
		// The padding is dropped because no search bar sits above the list any more.
		mListContainer.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (!mSingleView){
			loadTitle();
		}
		// A blank header as tall as the search bar pushes the first row down by that height.
		// onListItemClick uses the row id, not the position, so the extra header position does not
		// matter. The header is added before setListAdapter, which older ListView versions
		// require.
		View header = new View(getActivity());
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.search_bar_height), AbsListView.LayoutParams.WRAP_CONTENT));
		getListView().addHeaderView(header);
		setListAdapter(new LoyaltyCouponsCursorAdapter(getActivity()));
		// The list stays hidden until onLoadFinished delivers a cursor.
		setListShown(false, false);
		reloadList();
	}

	private void loadTitle() {
		final ContentResolver cr = getActivity().getContentResolver();
		String loyaltyName = ProviderHelper.getFirst(cr, getActivity().getIntent().getData(),
				LoyaltyProgramTable.name, null);

		if (mCategoryId > 0) {
			String categoryName = ProviderHelper.getFirst(cr, ProviderContract.LoyaltyCouponCategories.CONTENT_URI,
					LoyaltyCouponCategoryTable.name, LoyaltyCouponCategoryTable.server_id + "=?",
					String.valueOf(mCategoryId));
			// The category name is appended only when both names are non-empty, e.g. "Program" and
			// "Food" give "Program / Food", which is then formatted through loyalty_coupons_title.
			if (!TextUtils.isEmpty(loyaltyName) && !TextUtils.isEmpty(categoryName)) {
				loyaltyName += " / " + categoryName;
			}
		}

		ActionBar supportActionBar = getSherlockActivity().getSupportActionBar();
		if (!TextUtils.isEmpty(loyaltyName) && supportActionBar != null) {
			supportActionBar.setTitle(getString(
					R.string.loyalty_coupons_title, loyaltyName));
		}
	}
	
	public void reloadList() {
        LoaderManager lm = getLoaderManager();
        // restartLoader discards the old loader and calls onCreateLoader again, so the current
        // search text is picked up. The first call instead inits the loader and forces a load.
        Loader<Cursor> loader = lm.getLoader(LOYALTY_COUPONS_LIST_LOADER);
        if (loader == null) {
            loader = lm.initLoader(LOYALTY_COUPONS_LIST_LOADER, null, this);
            if (loader != null) {
                loader.forceLoad();
            }
        } else {
            lm.restartLoader(LOYALTY_COUPONS_LIST_LOADER, null, this);
        }
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The id is the coupon's _ID column, taken from the cursor row.
		LoyaltyCouponFragmentActivity.show(getActivity(), id);
	}
	
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;
        
        final CursorLoader loader;
        final String loyaltyServerId = getLoyaltyServerId();
        // Without a loyalty id no loader is created, so onLoadFinished is not called and the list
        // stays hidden.
        if (TextUtils.isEmpty(loyaltyServerId)){
        	return null;
        }
        
        String filterString = mSearchBarView.getSearchText();
        final List<String> arguments = new ArrayList<String>();
		arguments.add(loyaltyServerId);
		final StringBuilder selection = new StringBuilder();
		selection.append(LoyaltyProgramCouponsTable.loyalty_server_id + "=?");
		// A NULL or empty date counts as unbounded. Otherwise the stored text is compared with
		// SQLite's datetime('now'), which is in 'YYYY-MM-DD HH:MM:SS' form in UTC. The comparison
		// is on text, so stored dates only compare correctly in that same form.
		selection.append(" AND CASE WHEN " + LoyaltyProgramCouponsTable.valid_from_date + " IS NULL OR "
				+ LoyaltyProgramCouponsTable.valid_from_date + "=''" + " THEN 1 ELSE " + LoyaltyProgramCouponsTable.valid_from_date + " <= datetime('now') END");
		selection.append(" AND CASE WHEN " + LoyaltyProgramCouponsTable.valid_to_date + " IS NULL OR "
				+ LoyaltyProgramCouponsTable.valid_to_date + "=''" + " THEN 1 ELSE " + LoyaltyProgramCouponsTable.valid_to_date + " >= datetime('now') END");
		if (!TextUtils.isEmpty(filterString)){
			// Case-insensitive substring match on name or description. The same pattern is bound
			// twice, once for each placeholder, e.g. "cof" becomes "%cof%" and matches "Coffee".
			selection.append(" AND (lower(" + LoyaltyProgramCouponsTable.name + ") LIKE lower(?) OR " + 
					"lower(" + LoyaltyProgramCouponsTable.description + ") LIKE lower(?)) ");
			arguments.add("%" + filterString + "%");
			arguments.add("%" + filterString + "%");
		}
		if (mCategoryId > 0){
			// The category id is bound as a string and tested with IN against the single
			// categories column value.
			selection.append(" AND ? IN (" + LoyaltyProgramCouponsTable.categories + ")");
			arguments.add(String.valueOf(mCategoryId));
		}
		Uri couponsUri = ProviderContract.LoyaltyCoupons.CONTENT_URI;
		int limit = getActivity().getIntent().getIntExtra(EXTRA_LIMIT, -1);
		// -1 means no extra was given; otherwise the limit travels to the provider as a "limit"
		// query parameter.
		if (limit != -1){
			couponsUri = couponsUri.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
		}
		
		// Sort order is price ascending, then payment_amount ascending, then higher _id first as
		// the last tie-break.
		loader = new CursorLoader(getActivity(), couponsUri, Query.PROJECTION, selection.toString(), 
				arguments.toArray(new String[arguments.size()]), 
				new StringBuilder().append(Query.TABLE).append(".")
				.append(LoyaltyProgramCouponsTable.price).append(" ASC,")
				.append(LoyaltyProgramCouponsTable.payment_amount).append(" ASC,")
				.append(Query.TABLE).append("._id DESC").toString());
		result = loader;

        return result;
    }
	
	private String getLoyaltyServerId(){
		if (getArguments() != null && getArguments().containsKey(EXTRA_LOYALTY_ID)){
			return getArguments().getString(EXTRA_LOYALTY_ID);
		} else {
			Uri data = getActivity().getIntent().getData();
			// A card Uri yields the loyalty_program_id of that card row; any other Uri is read as
			// a loyalty row and yields its server_id.
			if (sUriMatcher.match(data) == CARDS_COUPONS){
				return ProviderHelper.getFirst(getActivity().getContentResolver(), data, CardsTable.loyalty_program_id, null);
			} else {
				return ProviderHelper.getFirst(getActivity().getContentResolver(), data, LoyaltyProgramTable.server_id, null);
			}			
		}
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter)getListAdapter()).swapCursor(cursor);
        if (mSingleView){
        	// In single-view mode the list height is set from its rows once new data arrives.
        	Utils.setListViewHeightBasedOnChildren(getListView());
        }
        setListShown(true, !isResumed());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

	@Override
	public void onSearch(String searchText) {
		// Every search re-queries by restarting the loader.
		reloadList();
	}

	@Override
	public void onButtonClicked(int butoonId) {}
}
