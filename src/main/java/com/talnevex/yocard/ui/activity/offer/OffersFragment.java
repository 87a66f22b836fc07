/*
 * Shows a searchable grid of offers read from a local content provider through a cursor loader,
 * with a progress panel and a connection error view. On start it asks the server for offers only
 * if the last successful save was more than a minute ago; otherwise it reloads straight from the
 * database. A server response is written to the database, and the save callback records the time
 * and reloads the list, so the grid is always filled from the provider and never from the response
 * itself. Search text, retry and item clicks all go back through the loader or the detail screen.
 */
package com.talnevex.yocard.ui.activity.offer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.OfferDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.entries.Offer;
import com.talnevex.yocard.restapi.RestApi;
import com.talnevex.yocard.restapi.core.RequestCallBack;
import com.talnevex.yocard.restapi.request.GetOffersRequest;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.ConnectionErrorView;
import com.talnevex.yocard.ui.view.SimpleSearchView;
import com.talnevex.yocard.util.SharedPrefFacade;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Date;

public class OffersFragment extends SherlockFragment implements OfferDbHelper.OnSaveOffersListener, AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ConnectionErrorView.OnActionListener, SimpleSearchView.OnSearchListener{
    protected static final String TAG = OffersFragment.class.getName();

    /**
     * 1 * 60 * 1000 = 60000 ms, so data saved one minute ago or less counts as fresh.
     */
    private static final int TIME_OF_RELEVANCE_DATA_IN_MILLISECOND = 1 * 60 * 1000;

    private GridView mGridView;

    /**
     * Starts true so that the first setListShown(false, false) call in onActivityCreated is not
     * skipped by the early return there.
     */
    private boolean mListShown = true;
    private View mProgressContainer;
    private View mListContainer;

    private SimpleSearchView mSearchBarView;
    private ConnectionErrorView mErrorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmen_offers, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSearchBarView = ((SimpleSearchView) getView().findViewById(R.id.offers_search_view));
        mSearchBarView.setListener(this);

        mErrorView = (ConnectionErrorView) getView().findViewById(R.id.connection_error_view);
        mErrorView.setListener(this);

        mProgressContainer = getView().findViewById(R.id.progressContainer);
        mListContainer = getView().findViewById(R.id.listContainer);
        // Shows the progress panel without animation until the first load finishes.
        setListShown(false, false);

        mGridView = (GridView) getView().findViewById(R.id.grid_view);
        mGridView.setAdapter(new OffersAdapter(getActivity()));
        mGridView.setOnItemClickListener(this);

        mGridView.setEmptyView(getView().findViewById(android.R.id.empty));

        // Either path ends in reloadList: the network path reaches it through onSaveOffers after
        // the save.
        if(isNeedRequestOffers())
            requestOffers();
        else
            reloadList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
            // Clears the new flag on stored offers when the fragment is destroyed, so they no
            // longer sort first by isNew on the next visit.
            OfferDbHelper.setOffersStatusIsNotNew(getActivity().getContentResolver());
    }

    /**
     * Static and driven only by the stored date: a null date (never saved) means request;
     * otherwise request when more than 60000 ms have passed, e.g. a save 90 s ago returns true and
     * one 30 s ago returns false.
     */
    public static boolean isNeedRequestOffers(){
        boolean isNeedRequestOffers = false;
        Date date = new Date();
        Date oldDate = SharedPrefFacade.getOffersUpdateDate();

        if(oldDate != null) {
            if( (date.getTime() - oldDate.getTime()) > TIME_OF_RELEVANCE_DATA_IN_MILLISECOND)
                isNeedRequestOffers = true;
        } else
            isNeedRequestOffers = true;

        return isNeedRequestOffers;
    }

    /**
     * On the first call the loader is created and forced to load; later calls restart it, so
     * onCreateLoader runs again and picks up the current search text.
     */
    public void reloadList(){
        LoaderManager loaderManager = getLoaderManager();
        Loader<Cursor> loader = loaderManager.getLoader(OFFERS_LOADER_ID);
        if (loader == null) {
            loader = loaderManager.initLoader(OFFERS_LOADER_ID, null, this);
            if (loader != null) {
                loader.forceLoad();
            }
        } else {
            loaderManager.restartLoader(OFFERS_LOADER_ID, null, this);
        }
    }

    /**
     * Success saves the offers through the helper, which calls back onSaveOffers; if the fragment
     * is no longer attached the offers are dropped. Failure shows the server's message in the
     * error view and hides the progress panel.
     */
    private void requestOffers(){
        RestApi.init().getOffers(new RequestCallBack<GetOffersRequest.GetOffersResponse>() {
            @Override
            public void onResponse(GetOffersRequest.GetOffersResponse response) {
                if(response.isOk()){
                    ArrayList<Offer> offers = response.getOffers();
                    Activity activity = getActivity();
                    if(activity != null)
                        OfferDbHelper.saveOffers(activity.getContentResolver(), offers, OffersFragment.this);
                }
                else{
                    mErrorView.show(response.getErrorMessage(), true);
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    //*********************************LOADER***************************
    private static final int OFFERS_LOADER_ID = 20;
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The query is rebuilt from the search box each time the loader is created or restarted.
        String filter = mSearchBarView.getSearchText();
        String[] selectionArg = null;

        StringBuilder selection = new StringBuilder();

        // With a filter such as "ab", "%ab%" is bound to all four placeholders and matched
        // case-insensitively against name, description, keywords and client name. With empty text
        // the selection string stays empty and the arguments stay null, so every offer is
        // returned.
        if(!TextUtils.isEmpty(filter)){
            selection.append( " (");
            selection.append("lower(" + OfferTable.name + ") LIKE lower(?)");
            selection.append(" OR lower(" + OfferTable.description + ") LIKE lower(?)");
            selection.append(" OR lower(" + OfferTable.keywords + ") LIKE lower(?)");
            selection.append(" OR lower(" + OfferTable.clientName + ") LIKE lower(?)");
            selection.append(") ");

            selectionArg = new String[]{  "%" + filter + "%",
                    "%" + filter + "%",
                    "%" + filter + "%",
                    "%" + filter + "%" };
        }

        // Sorts new offers first, then by ascending priority.
        CursorLoader loader = new CursorLoader(getActivity(), ProviderContract.Offer.CONTENT_URI, null, selection.toString(), selectionArg,
                OfferTable.isNew + " DESC, " + OfferTable.priority + " ASC"){
            @Override
            public void onContentChanged() {
                super.onContentChanged();
                Utils.logError(TAG, "reload loyalty list");
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if(cursor != null){
            // swapCursor hands the new cursor to the adapter and returns the previous one rather
            // than closing it.
            CursorAdapter adapter = (CursorAdapter)mGridView.getAdapter();
            adapter.swapCursor(cursor);
        }

        // Fades between panels only when the fragment is resumed; otherwise the switch is
        // immediate.
        setListShown(true, isResumed());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }
    //********************************************CALL BACKS********************************************
    @Override
    public void onSaveOffers() {
        // Skipped when the fragment is detached or its activity is finishing, so neither the date
        // nor the list is touched then.
        if(getActivity() != null && !getActivity().isFinishing()){
            SharedPrefFacade.setOffersUpdateDate(new Date());
            reloadList();
        }
    }
    //***************************ITEM CLICK******************************************************
    private void onOfferClicked(Cursor cursor, View view) {
        // Only the row's _id is read; it becomes the offer's content URI, and the current search
        // text is passed along with it.
        String id = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(OfferTable._id.name())));
        String filter = mSearchBarView.getSearchText();

        OfferDetailActivity.show(getActivity(), view, ProviderContract.Offer.buildUri(id), filter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter returns its cursor already moved to the clicked position.
        Cursor cursor = (Cursor)parent.getAdapter().getItem(pos);
        onOfferClicked(cursor, view);
    }

    public void setListShown(boolean shown, boolean animate) {
        // Repeated calls with the same state do nothing, which keeps animations from restarting.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTryAgain() {
        // The error path hid the progress panel directly while mListShown stayed false, so this
        // call may return early; the visibility is therefore set again by hand and faded in before
        // the new request.
        setListShown(false, false);
        mProgressContainer.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(mProgressContainer, "alpha", 0f, 1f).start();
        requestOffers();
    }
    @Override
    public void onGoToSetting() {
        // Tries the wireless settings screen first and falls back to the general settings screen
        // when no activity handles it.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    @Override
    public void onButtonClicked(int butoonId) {

    }

    @Override
    public void onSearch(String searchText) {
        // The search text is read inside onCreateLoader, so restarting the loader is enough to
        // apply it.
        reloadList();
    }
}
