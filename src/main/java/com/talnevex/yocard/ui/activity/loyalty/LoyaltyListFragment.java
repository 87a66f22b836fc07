/*
 * Lists loyalty programs from the content provider through a CursorLoader, filtered by the search
 * view's text against each program's name and description without regard to case. Each search
 * restarts the loader, and onCreateLoader rereads the text from the search view. Tapping a row
 * looks up the program's server id and checks whether a card already belongs to that program. It
 * then opens either that card's details or the loyalty details screen, which is started for a
 * result.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.base.BaseListFragment;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.SimpleSearchView;

public class LoyaltyListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleSearchView.OnSearchListener {
	protected static final String TAG = "LoyaltyListFragment";
	
	private SimpleSearchView mSearchBarView;

	private static final int LOYALTY_LIST_LOADER = 1;
	private static final int LOYALTY_DETAILS_REQUEST = 1;
	/**
	 * Holds the "extra_joining_id" from a successful loyalty details result; stays -1 until such a
	 * result arrives.
	 */
	private int mLoyaltyJoiningId = -1;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty_list, null);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSearchBarView = (SimpleSearchView) view.findViewById(R.id.loyalty_search_view);
		mSearchBarView.setListener(this);
		setupCascadeListAnimation();

		// The list stays hidden until the first load finishes, when onLoadFinished shows it.
		setListShown(false, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter must exist before the first load, because onLoadFinished and onLoaderReset
		// cast getListAdapter() to CursorAdapter.
		setListAdapter(new LoyaltyCursorAdapter(getActivity()));

		reloadList(null);
	}

	/**
	 * The filter is taken from the search view inside onCreateLoader, so restarting the loader is
	 * what applies new search text.
	 */
	public void reloadList(String textFilter) {
		getLoaderManager().restartLoader(LOYALTY_LIST_LOADER, null, this).forceLoad();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		showLoyaltyProgram(getActivity(), v, id);
	}

	/**
	 * Here id is the row's local _id. If it has no server_id, nothing happens. A card id that is
	 * empty or "-1" counts as not joined and opens the loyalty screen with request code
	 * LOYALTY_DETAILS_REQUEST; otherwise that card's details open.
	 */
	public static void showLoyaltyProgram(Activity context, View v, long id) {
		ContentResolver resolver = context.getContentResolver();
		String loyaltyProgramId = ProviderHelper.getFirst(resolver, ProviderContract.Loyalties.buildUri(Long.toString(id)),
				LoyaltyProgramTable.server_id, null);
		
		if(!TextUtils.isEmpty(loyaltyProgramId)) {
			String cardId = loyaltyProgramJoined(resolver, loyaltyProgramId);
			if(TextUtils.isEmpty(cardId) || cardId.equals("-1")) {
				Intent intent = new Intent(context, LoyaltyFragmentActivity.class);
				intent.setData(ProviderContract.Loyalties.buildUri(Long.toString(id)));
				context.startActivityForResult(intent, LOYALTY_DETAILS_REQUEST);
			} else {
				CardDetailActivity.show(context, v, ProviderContract.Cards.buildUri(cardId), CardDetailActivity.OpenCardFrom.CARDS);
			}
		}
	}

	/**
	 * Returns the _id of the first card linked to this server id, skipping cards of the
	 * RegularCoupon template type and cards that CardsDbHelper treats as deleted.
	 */
	public static String loyaltyProgramJoined(ContentResolver resolver, String loyaltyProgramId) {
		String cardId = ProviderHelper.getFirst(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable._id,
				CardsTable.loyalty_program_id + "=? AND " + CardsTable.card_template_type + "<>" + BaseCard.CardTemplateType.RegularCoupon.code()
						+ " AND " + CardsDbHelper.getNotDeletedCardsCondition(), loyaltyProgramId);
		return cardId;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results from the loyalty details screen carry a joining id.
		if(requestCode == LOYALTY_DETAILS_REQUEST && resultCode == Activity.RESULT_OK) {
			mLoyaltyJoiningId = data.getIntExtra("extra_joining_id", -1);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An empty filter leaves the selection empty and the arguments null, so every program
		// loads. Filter "gold" binds "%gold%" to both placeholders, so a name "Goldstar" matches
		// because both sides are lowered.
		String filter = mSearchBarView.getSearchText();
		String[] selectionArg = null;
		StringBuilder selection = new StringBuilder();
		if (!TextUtils.isEmpty(filter)) {
			selection.append(" (lower(" + LoyaltyProgramTable.name + ") LIKE lower(?) OR lower(" + LoyaltyProgramTable.description + ") LIKE lower(?)) ");
			selectionArg = new String[] {
					"%" + filter + "%",
					"%" + filter + "%"
			};
		}

		return new CursorLoader(getActivity(), ProviderContract.Loyalties.CONTENT_URI,
				null, selection.toString(), selectionArg, "_id DESC") {
			@Override
			public void onContentChanged() {
				super.onContentChanged();
				Utils.logError(TAG, "reload loyalty list");
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setListShown(true, !isResumed());

		((CursorAdapter) getListAdapter()).swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((CursorAdapter) getListAdapter()).swapCursor(null);
	}

	@Override
	public void onSearch(String searchText) {
		reloadList(searchText);
	}

	@Override
	public void onButtonClicked(int butoonId) {
	}
}
