/*
 * Search bar view that holds a text field, three search-mode buttons (text, geo, QR code), a sort
 * dialog and a category header whose name can be renamed. Each mode writes its search type into
 * the shared CardsFilterBuilder singleton and starts a RemoteSearchTask. That task's onPostExecute
 * stores the returned cards and the current field text in the same filter and calls
 * OnSearchListener.onSearch, so the host re-reads its list from the filter. QR mode starts the
 * scanner and then waits: the host must pass the scanned code to onQrCodeScanned before any search
 * runs. Renaming the category writes the new name to the cards content provider asynchronously.
 */
package com.talnevex.yocard.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.entries.CardsFilterBuilder.SearchType;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.GetClientCustomerCardsByQRCodeRequest;
import com.talnevex.yocard.remote.GetNearestPartnerCardsRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.dialog.EditNameDialod;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.NotifyingAsyncQueryHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CardsSearchView extends FrameLayout implements View.OnClickListener {

    public static final String TAG = "CardsSearchView";
    /** Request code of the scanner the QR search starts, as the cards screens use it. */
    public static final int QR_CODE_REQUEST = 0;
    /**
     * Kept for the InputMethodManager lookups in focus and hideSoftInput.
     */
    private Context mContext;

    private View sortBtn;
    private View searchByTextBtn;
    private View searchByGeoBtn;
    private View searchByCodeBtn;
    private View clearBtn;
    /**
     * The three mode buttons that setSelectedButton treats as a radio group; sort, clear and the
     * category controls are not part of it.
     */
    private View[] searchButtonsArray;
    private View showSearchBttn;
    private View categoryBackBttn;
    private TextView categoryNameView;

    private OnSearchListener mListener;
    private EditText mSearchField;
    private ProgressBar mProgressBar;
    private CardsFilterBuilder mCardsFilter;

    /**
     * Last text that started a text search; the watcher compares against it to skip repeats, and
     * clearToDefaults sets it to null so the next change, even to "", searches again.
     */
    protected String mLastSearchedText;
    /**
     * When false, typing no longer starts a search, but the watcher still toggles the clear
     * button.
     */
    private boolean mSearchByText = true;
    private TextWatcher mSearchTextWatcher;
    /**
     * Created on the first sort click and reused afterwards, so the checked item stays as the user
     * left it.
     */
    private AlertDialog mSortDialog;

    /**
     * Created on the first rename and then reused for every later rename update.
     */
    private NotifyingAsyncQueryHandler mAsyncContentHandler;
    /**
     * Row id of the card whose name column the header edits; 0 and -1 mean no category (see
     * setCategory).
     */
    private int mCategoryId;
    protected String mCategoryName;

    public CardsSearchView(final Context context) {
        this(context, null);
    }

    public CardsSearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // While isInEditMode() is true nothing is inflated or wired, so the layout preview shows
        // an empty frame.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public void setSearchListener(final OnSearchListener listener) {
        mListener = listener;
    }

    private void init(final Context context) {
        mContext = context;
        // Attaches the inflated layout to this view, so the findViewById calls below find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.search_bar, this, true);

        sortBtn = findViewById(R.id.sort_card);
        sortBtn.setOnClickListener(this);

        searchByTextBtn = findViewById(R.id.search_by_text);
        searchByTextBtn.setOnClickListener(this);
        // Text mode starts selected, matching the initial mSearchByText value of true.
        searchByTextBtn.setSelected(true);

        searchByGeoBtn = findViewById(R.id.search_by_geo);
        searchByGeoBtn.setOnClickListener(this);

        searchByCodeBtn = findViewById(R.id.search_by_qrcode);
        searchByCodeBtn.setOnClickListener(this);

        clearBtn = findViewById(R.id.clear);
        clearBtn.setOnClickListener(this);

        showSearchBttn = findViewById(R.id.show_search);
        showSearchBttn.setOnClickListener(this);
        // Selected means the search field is showing; onClick flips this state through showSearch.
        showSearchBttn.setSelected(true);
        showSearchBttn.setVisibility(GONE);

        categoryBackBttn = findViewById(R.id.category_back_bttn);
        categoryBackBttn.setOnClickListener(this);

        categoryNameView = (TextView) findViewById(R.id.category_name);
        categoryNameView.setOnClickListener(this);

        searchButtonsArray = new View[]{searchByTextBtn, searchByGeoBtn, searchByCodeBtn};

        mSearchField = (EditText) findViewById(R.id.cards_search_field);
        initSearchTextChangedListener();

        mProgressBar = (ProgressBar) findViewById(R.id.cards_search_progress_bar);

        // Shared singleton, so a type, text or sort order set here is what other readers of the
        // filter see.
        mCardsFilter = CardsFilterBuilder.getInstance();

        // Content description and tags that a help overlay can use to find this view and place its
        // hint to the left, centered vertically.
        setContentDescription(context.getString(R.string.help_all_cards_search_icon));
        setTag(context.getString(R.string.tag_help_key));
        setTag(R.id.help_gravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    private void initSearchTextChangedListener() {
        mSearchTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                Utils.LogMessage(TAG, "afterTextChanged: \"" + s.toString() + "\"");
                // Searches only on a real change: typing "ab" after "a" searches, but setting the
                // field to the same text again does not.
                if (mSearchByText && !s.toString().equals(mLastSearchedText)) {
                    mLastSearchedText = s.toString();
                    searchCardsByText();
                }
                // The clear button is visible only while the field holds text.
                clearBtn.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        };
        mSearchField.addTextChangedListener(mSearchTextWatcher);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.category_name:
            // The dialog edits a throwaway EditText; the label and the provider are updated only
            // when the confirm callback runs.
            final EditText editNameView = new EditText(getContext());
            editNameView.setText(mCategoryName);
            new EditNameDialod(getContext(), editNameView, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mCategoryName = editNameView.getText().toString();
                    categoryNameView.setText(mCategoryName);
                    dialog.dismiss();
                    updateCategoryName();
                }
            }).show();
            break;
        case R.id.category_back_bttn:
            if (mListener != null) {
                mListener.onBack();
            }
            break;
        case R.id.clear:
            clearToDefaults();
            break;
        case R.id.show_search:
            // Toggles between the search field and the category name.
            showSearch(!showSearchBttn.isSelected());
            break;
        case R.id.sort_card:
            if (mSortDialog == null) {
                mSortDialog = createSortDialog();
            }
            mSortDialog.show();
            break;
        case R.id.search_by_text:
            // Each mode click marks its button before running that mode's search.
            setSelectedButton(v);
            searchCardsByText();
            break;
        case R.id.search_by_geo:
            setSelectedButton(v);
            searchCardsByGeo();
            break;
        case R.id.search_by_qrcode:
            setSelectedButton(v);
            searchCardsByQrCode();
            break;
        default:
            break;
        }
    }

    /**
     * Resets the filter to a text search with no text, client or id list. Setting the field to ""
     * last fires the watcher, and since mLastSearchedText is now null and mSearchByText is true, a
     * fresh text search starts.
     */
    private void clearToDefaults() {
        mLastSearchedText = null;
        mSearchByText = true;
        mCardsFilter.setSearchText("");
        mCardsFilter.setClientId(null);
        mCardsFilter.getFilterIds().clear();
        mCardsFilter.setSearchType(SearchType.text);
        mSearchField.setText("");
    }

    private void updateCategoryName() {
        // The listener ignores the result, so a failed update leaves the label showing the new
        // name.
        if (mAsyncContentHandler == null) {
            mAsyncContentHandler = new NotifyingAsyncQueryHandler(getContext().getContentResolver(),
                    new NotifyingAsyncQueryHandler.AsyncUpdateListener() {

                        @Override
                        public void onUpdateComplete(final int token, final Object cookie, final int result) {
                        }
                    });
        }

        final ContentValues values = new ContentValues();
        values.put(CardsTable.name.name(), mCategoryName);

        // Updates only the row with mCategoryId; the name goes into CardsTable.name.
        mAsyncContentHandler.startUpdate(ProviderContract.Cards.buildUri(Integer.toString(mCategoryId)), values);
    }

    public void setCategory(final int category) {
        mCategoryId = category;
        // 0 and -1 both mean no category: the back button and the name are hidden, the name is
        // cleared and the search field is shown.
        if (category == 0 || category == -1) {
            mCategoryName = "";
            categoryBackBttn.setVisibility(GONE);
            categoryNameView.setVisibility(GONE);
            categoryNameView.setText(R.string.edit_folder_name_hint);
            showSearch(true);
        } else {
            // Reads the stored name of that row; an empty name shows the edit hint instead.
            mCategoryName = ProviderHelper.getField(getContext().getContentResolver(),
                    ProviderContract.Cards.CONTENT_URI, CardsTable.name, Integer.toString(mCategoryId));
            categoryBackBttn.setVisibility(VISIBLE);
            categoryNameView.setVisibility(VISIBLE);
            categoryNameView
                    .setText(TextUtils.isEmpty(mCategoryName) ? getContext().getString(R.string.edit_folder_name_hint)
                            : mCategoryName);
            showSearch(false);
        }
    }

    /**
     * Exactly one of the search field and the category name is visible afterwards, and the
     * toggle's selected state records which one.
     */
    public void showSearch(final boolean show) {
        if (show) {
            categoryNameView.setVisibility(GONE);
            mSearchField.setVisibility(VISIBLE);
            showSearchBttn.setSelected(true);
        } else {
            mSearchField.setVisibility(GONE);
            categoryNameView.setVisibility(VISIBLE);
            showSearchBttn.setSelected(false);
        }
    }

    public AlertDialog createSortDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.menu_main_sorting_label);

        // The checked item starts at 0, and the chosen index goes straight to setSortType before
        // the listener re-queries.
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.sorting_types), 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int item) {
                        final CardsFilterBuilder cardsFilter = CardsFilterBuilder.getInstance();
                        cardsFilter.setSortType(item);
                        if (mListener != null) {
                            mListener.onSearch();
                        }
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Deselects all three mode buttons, then selects the clicked one.
     */
    private void setSelectedButton(final View v) {
        for (int i = 0; i < searchButtonsArray.length; i++) {
            searchButtonsArray[i].setSelected(false);
        }
        v.setSelected(true);
    }

    /**
     * The task's switch has no text case, so a text search returns an empty list; onPostExecute
     * then stores that list and the field text in the filter before calling onSearch.
     */
    public void searchCardsByText() {
        mCardsFilter.setSearchType(SearchType.text);
        mSearchField.setHint(R.string.search_cards_by_text_hint);

        new RemoteSearchTask(getContext()).execute(SearchType.text);
    }

    /**
     * QR mode switches the type and hint and starts the scanner for the host activity's result.
     * The search itself runs when the host hands the scanned code to onQrCodeScanned.
     */
    private void searchCardsByQrCode() {
        mCardsFilter.setSearchType(SearchType.qrcode);
        mSearchField.setHint(R.string.search_cards_by_qrcode_hint);
        // The context must be an Activity, or this cast throws ClassCastException.
        CaptureActivity.showForResult((Activity) getContext(), QR_CODE_REQUEST);
    }

    private void searchCardsByGeo() {
        mCardsFilter.setSearchType(SearchType.location);
        mSearchField.setHint(R.string.search_cards_by_geo_location_hint);

        // Start obtaining new user location
        final LocationHelper locationHelper = LocationHelper.get();
        // Each geo click replaces the listener, and every new location fix starts its own search
        // task.
        locationHelper.setLocationListener(new LocationHelper.OnLocationListener() {

            @Override
            public void onNewLocationObtained(final Location location) {
                new RemoteSearchTask(getContext()).execute(SearchType.location);
            }
        });
        locationHelper.startUpdateLocation(10000);

        // The progress bar stays visible until a search task's onPostExecute hides it.
        showSearching();
    }

    /**
     * Runs one search off the UI thread; the search type is params[0], and qrCode is set only by
     * the two-argument constructor.
     */
    class RemoteSearchTask extends AsyncTask<SearchType, Void, List<BaseCard>> {

        /**
         * Weak, so a task that finishes after its context is gone skips its UI work.
         */
        private WeakReference<Context> taskContext;
        private String qrCode;

        public RemoteSearchTask(final Context context) {
            taskContext = new WeakReference<Context>(context);
        }

        /**
         * Search by QR code
         */
        public RemoteSearchTask(final Context context, final String qrCode) {
            this(context);
            this.qrCode = qrCode;
        }

        @Override
        protected void onPreExecute() {
            showSearching();
        }

        @Override
        protected List<BaseCard> doInBackground(final SearchType... params) {
            // Without a type the result is null, and onPostExecute passes that null to
            // setFilterIds.
            if (params.length == 0) {
                // No any search param specified
                return null;
            }

            // Starts as an empty list, so a RemoteException caught below returns no cards rather
            // than null.
            List<BaseCard> result = new ArrayList<BaseCard>();
            final User user = User.get();
            try {
                Location currentLocation;
                GetClientCustomerCardsByQRCodeRequest request;
                switch (params[0]) {
                case qrcode: {
                    // An empty code throws before any request; the catch below logs it and the
                    // empty list is returned.
                    if (TextUtils.isEmpty(qrCode)) {
                        throw new RemoteException("QrCode is empty!");
                    }

                    // Obtain QR code data from the server
                    request = new GetClientCustomerCardsByQRCodeRequest(user, qrCode);
                    result = (List<BaseCard>) request.execute();
                    break;
                }
                case location: {
                    // Obtain last user location
                    currentLocation = LocationHelper.get().getLastLocation();
                    if (currentLocation == null) {
                        throw new RemoteException("Can't obtain user location!");
                    }

                    // Obtain cards, which near from current location
                    final GetNearestPartnerCardsRequest getNearestPartnerCards = new GetNearestPartnerCardsRequest(
                            user, currentLocation, 30.0);
                    result = (List<BaseCard>) getNearestPartnerCards.execute();
                    break;
                }
                default:
                    break;
                }
            } catch (final RemoteException e) {
                Utils.logError(TAG, e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(final List<BaseCard> result) {
            // If the context has been collected, the filter is left unchanged, the listener is not
            // called and the progress bar stays visible.
            if (taskContext.get() != null) {
                mCardsFilter.setFilterIds(result);
                // The field text is stored with the results, whatever the mode.
                mCardsFilter.setSearchText(mSearchField.getText().toString());
                if (mListener != null) {
                    mListener.onSearch();
                }

                hideSearching();
            }
        }
    }

    public void setSearchText(final String text) {
        mSearchField.setText(text);
    }

    public String getSearchText() {
        return mSearchField.getText().toString();
    }

    public void focus() {
        mSearchField.requestFocus();
        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchField, 0);
    }

    public void hideSoftInput() {
        mSearchField.clearFocus();
        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
    }

    private void showSearching() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideSearching() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Entry point for the scanner result started by searchCardsByQrCode.
     */
    public void onQrCodeScanned(final String qrCode) {
        new RemoteSearchTask(getContext(), qrCode).execute(SearchType.qrcode);
    }

    /**
     * Asks the host to re-query with the current filter without starting a remote search.
     */
    public void search() {
        if (mListener != null) {
            mListener.onSearch();
        }
    }

    public void setSearchByText(final boolean searchByText) {
        mSearchByText = searchByText;
    }

    /**
     * onSearch follows any change to the shared filter; onBack comes from the category back
     * button.
     */
    public interface OnSearchListener {
        void onSearch();

        void onBack();
    }
}
