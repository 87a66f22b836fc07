/*
 * Shows a drag-enabled grid of cards together with a search bar, a drag area and a drop zone, all
 * taken from one layout. The hosting activity must implement OnCardClickListener. Grid clicks go
 * to it as either an open-category or an open-full-card call, chosen by the card type in cursor
 * column 3. Rows come from a support Loader whose id is read from the arguments (default 100), and
 * CardsDragAdapter serves as the loader callbacks. initLoader is rerun on activity creation, on a
 * parent change and on each search, and mParentId is pushed to both the adapter and the search
 * bar.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.CardsSearchView;
import com.talnevex.yocard.ui.view.DropZoneView;
import com.talnevex.yocard.ui.view.drag.DragArea;

import java.util.Random;

public class CardsDragFragment extends Fragment implements
		AdapterView.OnItemClickListener, CardsSearchView.OnSearchListener {

	protected static final String TAG = "CardsDragFragment";
	static final String LOADER_ID_ARG = "arg_loader_id";

	private DragGrid mGrid;
	private int mParentId = 0;
	private int mLoaderId;

	static Random random = new Random();

	private OnCardClickListener mCardListener;
	private CardsDragAdapter mAdapter;

	private CardsSearchView mSearchBarView;
	private Bundle mSearchPar;

	/**
	 * Stores the default loader id 100 so that a fragment the framework recreates with this
	 * constructor still has one; newInstance replaces this bundle with its own.
	 */
	public CardsDragFragment() {
		Bundle args = new Bundle();
		args.putInt(LOADER_ID_ARG, 100);
		setArguments(args);
	}

	public static Fragment newInstance() {
		return newInstance(100);
	}

	public static CardsDragFragment newInstance(int loaderId) {
		CardsDragFragment f = new CardsDragFragment();
		Bundle args = new Bundle();
		args.putInt(LOADER_ID_ARG, loaderId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cards_drag_fragment, null);
		mSearchBarView = (CardsSearchView) v
				.findViewById(R.id.cards_search_view);
		mSearchBarView.setSearchListener(this);
		mSearchBarView.setCategory(mParentId);
		
		// Client name
		CardsFilterBuilder filterBuilder = CardsFilterBuilder.getInstance();
		final String searchText = filterBuilder.getSearchText();
		// A client id in the shared filter builder switches the search to client mode, turns off
		// text search and opens the bar with the stored text. Otherwise any stored text is only
		// restored.
		if (!TextUtils.isEmpty(filterBuilder.getClientId())) {
			mSearchBarView.setSearchByText(false);
			mSearchBarView.setSearchText(searchText);
			filterBuilder.setSearchType(CardsFilterBuilder.SearchType.client);
			mSearchBarView.showSearch(true);
		} else if (!TextUtils.isEmpty(searchText)) {
			mSearchBarView.setSearchText(searchText);
		}

		mGrid = (DragGrid) v.findViewById(R.id.drag_grid);

		DragArea dragArea = (DragArea) v.findViewById(R.id.drag_area);
		// The grid needs the drag area before its first long click, and setDragArea also finds the
		// drop zone inside it.
		mGrid.setDragArea(dragArea);

		DropZoneView dropZone = (DropZoneView) v.findViewById(R.id.drop_zone);
		dropZone.inidDragListener(dragArea);

		Utils.logError(getTag(),
				"onCreateView - parent: " + getArguments().getInt(LOADER_ID_ARG,-1));
		return v;
	}

	/**
	 * Animate appearance - implemented in 3.x API and up
	 */
	public void setupCascadeListAnimation() {
		// Each grid cell fades in over 50 ms while sliding down over 100 ms from one own height
		// above its place.
		if (Build.VERSION.SDK_INT >= 11) {
			AnimationSet set = new AnimationSet(true);

			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(50);
			set.addAnimation(animation);

			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(100);
			set.addAnimation(animation);

			GridLayoutAnimationController controller = new GridLayoutAnimationController(
					set);
			mGrid.setLayoutAnimation(controller);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with the activity's name, so a host that does not
			// implement the listener fails as soon as the fragment is attached.
			mCardListener = (OnCardClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCardClickListener");
		}
		Utils.logError(getTag(),"onAttach - " + getArguments().getInt(LOADER_ID_ARG,-1));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Falls back to 100 when the fragment has no arguments, matching the default in the
		// constructor and in newInstance.
		mLoaderId = 100;
		Bundle args = getArguments();
		if (args != null) {
			mLoaderId = args.getInt(LOADER_ID_ARG,
					100);
		}
		mAdapter = new CardsDragAdapter(getActivity(), mParentId);
		mAdapter.setCardListener(mCardListener);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		initLoader();
		Utils.logError(getTag(),"onActivityCreated - " + getArguments().getInt(LOADER_ID_ARG,-1));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Before onActivityCreated the adapter is null, so only the field is stored and the adapter
	 * receives it when it is built. After that the adapter is updated and the loader restarted so
	 * the grid queries the new parent.
	 */
	public void setParentId(int id) {
		mParentId = id;
		if (mAdapter != null) {
			mAdapter.setParentId(mParentId);
			initLoader();
		}
		mSearchBarView.setCategory(id);
	}

	public void initLoader() {
		// Without an activity there is no LoaderManager, so the call does nothing.
		if (getActivity() == null)
			return;
		LoaderManager manager = getActivity().getSupportLoaderManager();
		Loader<Cursor> loader = manager.getLoader(mLoaderId);
		// An existing loader is restarted to drop its old results, and a missing one is created.
		// Either way forceLoad starts a query at once instead of waiting for the loader's start.
		if (loader != null) {
			loader = manager.restartLoader(mLoaderId, null, mAdapter);
			loader.forceLoad();
		} else {
			loader = manager.initLoader(mLoaderId, null, mAdapter);
			loader.forceLoad();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateData();
	}

	@Override
	public void onPause() {
		super.onPause();
		mSearchBarView.hideSoftInput();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.logError(getTag(),"onDestroyView - " + getArguments().getInt(LOADER_ID_ARG,-1));
	}

	public void updateData() {
		Loader<Cursor> loader = getActivity().getSupportLoaderManager()
				.getLoader(mLoaderId);
		// On resume, a reload happens only when the loader exists, is not started and has a
		// pending content change. takeContentChanged also clears that flag.
		if (loader != null && !loader.isStarted()) {
			if (loader.takeContentChanged()) {
				loader.forceLoad();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// getItem returns the cursor moved to the clicked row, with column 0 holding the card id.
		CardsDragAdapter adapter = (CardsDragAdapter) mGrid.getAdapter();

		boolean isFolder = false;
		// column 3 holds the card type
		if (adapter.getItem(position).getInt(3) == BaseCard.Type.CATEGORY
				.code())
			isFolder = true;

		final int cardId = adapter.getItem(position).getInt(0);

		if (isFolder) {
			if (mCardListener != null) {
				mCardListener.onOpenCategory(cardId);
			}
			return;
		}

		if (mCardListener != null) {
			mCardListener.onOpenFullCard(view, cardId);
		}
	}

	@Override
	public void onSearch() {
		initLoader();
	}

	// back navigation
	@Override
	public void onBack() {
		// -1 is passed as the parent id on back navigation; the adapter and the search bar receive
		// it through setParentId.
		setParentId(-1);
	}

	public int getParentId() {
		return mParentId;
	}
}
