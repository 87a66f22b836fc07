/*
 * Lets the user pick one of a client's card templates and create a card from it on the server.
 * onCreate loads the client row for EXTRA_CLIENT_ID into mClientValues and finishes at once if
 * there is none. It then sets the barcode input rules from the client's barcode type and starts
 * TemplatesLoader. The loader syncs that client's templates and returns their local row ids, and
 * onLoadFinished feeds these to CardsPageAdapter and the ViewPager. Page changes drive the arrows
 * and the barcode field. Saving runs CreateCardRequest in a ProgressAsyncTask, and the error
 * view's retry reruns the loader.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.data.table.TemplatesTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.remote.CreateCardRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.restapi.utils.ServerCodes;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.view.ConnectionErrorView;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.DeviceHelper;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

public class CreateCardByTemplateActivity extends BaseFragmentActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<List<Integer>>, ConnectionErrorView.OnActionListener {

    /**
     * Intent extra with the local _id of the client row; only values above zero are looked up.
     */
    public static final String EXTRA_CLIENT_ID = "extra_client_id";
    /**
     * request code for bar-code scanner
     */
    protected static final int QR_COMPLETED_REQUEST_CODE = 10;
    private static final int TEMPLATES_LOADER = 1;

    /**
     * Client row filled in onCreate; later read for the title, the barcode type and the server_id
     * passed to the loader.
     */
    private ContentValues mClientValues = new ContentValues();

    private EditText mBarcodeEditText;
    private Button mSaveButton;
    private ViewPager mCardViewPager;
    private View mLeftArrow;
    private View mRightArrow;
    private View mBarcodeContainer;
    /**
     * Set only in onLoadFinished; while it is zero, onPageChanged does nothing.
     */
    private int mTemplatesCount;
    private CardsPageAdapter mCardsPageAdapter;

    private ConnectionErrorView mErrorView;

    // ////////////////////
    // Lifecycle methods //
    // ///////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_card);

        mErrorView = (ConnectionErrorView) findViewById(R.id.connection_error_view);
        mErrorView.setListener(this);

        mBarcodeEditText = (EditText) findViewById(R.id.barcode);

        mLeftArrow = findViewById(R.id.left_arrow);
        mLeftArrow.setVisibility(View.INVISIBLE);
        mLeftArrow.setOnClickListener(this);

        mRightArrow = findViewById(R.id.right_arrow);
        mRightArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setOnClickListener(this);

        mBarcodeContainer = findViewById(R.id.barcode_container);
        findViewById(R.id.scann_barcode).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateCardByTemplateActivity.this, CaptureActivity.class);
                startActivityForResult(intent, QR_COMPLETED_REQUEST_CODE);
            }
        });

        mCardViewPager = (ViewPager) findViewById(R.id.cards_container);
        mCardViewPager.setOnPageChangeListener(mPageChangeListener);

        // A missing extra gives -1 and skips the query, which leaves mClientValues empty.
        final int clientId = getIntent().getIntExtra(EXTRA_CLIENT_ID, -1);
        if (clientId > 0) {
            ProviderHelper.fillRow(mClientValues, getContentResolver(),
                    ProviderContract.Clients.CONTENT_URI, null, "_id=?", Integer.toString(clientId));
        }

        /* we can't create card for unknown client*/
        if (mClientValues.size() == 0) {
            // Covers both a missing id and an id with no matching row, since both leave
            // mClientValues empty.
            finish();
            return;
        }

        mSaveButton = (Button) findViewById(R.id.button);
        mSaveButton.setOnClickListener(this);

        setTitle(mClientValues.getAsString(ClientsTable.name.name()));

        // The client's barcodeTypeId column is mapped to a BarcodeType, which picks the input
        // filters below.
        final BaseCard.BarcodeType type = BaseCard.BarcodeType.byCode(
                mClientValues.getAsInteger(ClientsTable.barcodeTypeId.name()));

        setBarcodeFilter(type);

        // Must come after mClientValues is filled, because onCreateLoader reads server_id from it.
        restartLoader();

    }

    /**
     * Queries the page's template row for custom_number=1 to show or hide the barcode field, then
     * sets the arrows by position; with 3 templates, page 0 shows only the right arrow, page 1
     * shows both, and page 2 shows only the left; a single template hides both.
     */
    private void onPageChanged(final int position) {
        if (mTemplatesCount != 0) {
            final Uri uri = ContentUris.withAppendedId(ProviderContract.CardTemplates.CONTENT_URI,
                    mCardsPageAdapter.getItemId(position));
            boolean hasCustomNumber = ProviderHelper.hasData(getContentResolver(), uri,
                    TemplatesTable.custom_number + "=1");

            setBarcodeVisible(hasCustomNumber);

            if (mTemplatesCount == 1) {
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
            } else if (position == 0) {
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.VISIBLE);
            } else if (position > 0 && position < mTemplatesCount - 1) {
                mLeftArrow.setVisibility(View.VISIBLE);
                mRightArrow.setVisibility(View.VISIBLE);
            } else if (position == mTemplatesCount - 1) {
                mLeftArrow.setVisibility(View.VISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setBarcodeVisible(final boolean isVisible) {
        // GONE rather than INVISIBLE, so the hidden barcode field takes no space.
        mBarcodeContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (DeviceHelper.isICS()) {
        }
    }

    /**
     * The first call creates the loader and later calls (retry) restart it, discarding the old
     * result; forceLoad is needed because AsyncTaskLoader does not start loading on its own.
     */
    private void restartLoader() {
        if (getSupportLoaderManager().getLoader(TEMPLATES_LOADER) == null) {
            getSupportLoaderManager().initLoader(TEMPLATES_LOADER, null, this).forceLoad();
        } else {
            getSupportLoaderManager().restartLoader(TEMPLATES_LOADER, null, this).forceLoad();
        }
    }

    /**
     * CODE_39 limits input to 80 characters, upper-cased and passed through BarcodeFiler; EAN_13
     * switches to a numeric keyboard with at most 13 digits; other types keep the field's
     * defaults.
     */
    public void setBarcodeFilter(final BaseCard.BarcodeType type) {
        switch (type) {
            case CODE_39:
                mBarcodeEditText.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(100 - 20),
                        new InputFilter.AllCaps(),
                        new BaseBarcodeFragment.BarcodeFiler()
                });
                break;
            case EAN_13:
                mBarcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                mBarcodeEditText.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(13),
                });
                break;
            default:
                break;
        }
    }

    // /////////////////////////
    // Activity related stuff //
    // ////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case QR_COMPLETED_REQUEST_CODE:
                    // The scanner's text comes back under the "QrCode" extra and replaces whatever
                    // is in the barcode field.
                    final String result = data.getStringExtra("QrCode");
                    final String format = data.getStringExtra("extra_format");
                    mBarcodeEditText.setText(result);
                    break;
                default:
                    break;
            }
        }
    }

    // /////////////////////
    // click listeners //
    // ////////////////////

    @Override
    public void onClick(final View v) {
        // Arrows move one page from the current one; onPageChanged hides the left arrow on the
        // first page and the right one on the last.
        int currentItem = mCardViewPager.getCurrentItem();
        switch (v.getId()) {
            case R.id.button:
                saveCard();
                break;
            case R.id.left_arrow:
                --currentItem;
                mCardViewPager.setCurrentItem(currentItem, true);
                break;
            case R.id.right_arrow:
                ++currentItem;
                mCardViewPager.setCurrentItem(currentItem, true);
                break;
            default:
                break;
        }
    }

    /**
     * create new card from the selected template on the server.
     */
    private void saveCard() {
        // The adapter's item id for the current page is the template's local _id.
        final String templateId = Long
                .toString(mCardsPageAdapter.getItemId(mCardViewPager.getCurrentItem()));
        ContentValues templateValues = ProviderHelper.getRow(getContentResolver(),
                ProviderContract.CardTemplates.CONTENT_URI, new TableField[] {
                        TemplatesTable.template_id, TemplatesTable.custom_number
                }, "_id=?", templateId);

        // The server's template id, not the local _id, is what gets sent in the request.
        final int serverTemplateId = templateValues
                .getAsInteger(TemplatesTable.template_id.name());

        final String barcode = mBarcodeEditText.getText().toString();
        // A barcode is required only when the template has custom_number=1; an empty one marks the
        // field with an error, shows a toast and sends nothing.
        if (templateValues.getAsInteger(TemplatesTable.custom_number.name()) == 1
                && TextUtils.isEmpty(barcode)) {
            mBarcodeEditText.setError(getString(R.string.add_card_empty_barcode));
            EmoToast.makeText(this, R.string.add_card_empty_barcode, Toast.LENGTH_LONG).show();
            return;
        }

        // ProgressAsyncTask runs loadRemotely off the UI thread and then calls either onResult or
        // onError.
        new ProgressAsyncTask<Integer>(this) {

            @Override
            protected Integer loadRemotely() throws RemoteException {

                // The barcode is sent as typed; it may be empty for templates without a custom
                // number.
                int serverCardId = new CreateCardRequest(serverTemplateId, barcode).execute();

                final BaseCard card = new BaseCard(BaseCard.Type.SERVER);
                card.cardId = serverCardId;

                return 0;
            }

            @Override
            public void onError(RemoteException ex) {
                // Events are synced on every failure, before the error code is checked.
                SyncService.syncEvents(CreateCardByTemplateActivity.this, false);

                boolean finish = false;
                // For error code 2007 the activity returns to MainActivity's common cards list
                // instead of showing the error.
                if (ex.code == 2007) {
                    finish = true;
                }

                if (!finish) {
                    EmoToast.makeText(getContext(), EmoToast.EMOTION_SAD, ex.getMessage(), Toast.LENGTH_LONG)
                            .show();
                    // For the registration code, the error toast is followed by
                    // RegistrationActivity with is_need_show_skip_extra set to false.
                    if (ex.code == ServerCodes.NEED_REGISTRATION_ERROR_CODE) {
                        CreateCardByTemplateActivity.this.startActivity(new Intent(CreateCardByTemplateActivity.this,
                                RegistrationActivity.class).putExtra("is_need_show_skip_extra", false));
                    }
                } else {
                    final Intent intent = new Intent(CreateCardByTemplateActivity.this, MainActivity.class);
                    // CLEAR_TOP reuses the running MainActivity and closes the activities above
                    // it, including this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.setData(MainActivity.Uris.COMMON_CARDS_URI);
                    CreateCardByTemplateActivity.this.startActivity(intent);
                    CreateCardByTemplateActivity.this.finish();
                }
            }

            @Override
            protected void onResult(Integer result) {
                final Activity ctx = CreateCardByTemplateActivity.this;

                // After success, sync events, messages, cards and pending deletions so that the
                // new card reaches the local data.
                SyncService.syncActions(ctx, false,
                        SyncEvent.Action.GET_EVENTS,
                        SyncEvent.Action.SYNC_MESSAGES,
                        SyncEvent.Action.SYNC_CARDS,
                        SyncEvent.Action.SEND_DELETE_CARDS);

                EmoToast.makeText(ctx, EmoToast.EMOTION_HAPPY,
                        CreateCardByTemplateActivity.this.getString(R.string.add_card_by_retailer_result),
                        Toast.LENGTH_LONG).show();

                // RESULT_OK tells the caller that a card was created.
                ctx.setResult(RESULT_OK);
                ctx.finish();
            }
        }.execute();
    }

    @Override
    public void onTryAgain() {
        // Retry swaps the empty view for a fading-in progress bar, then reruns the loader.
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        final View progressView = findViewById(R.id.progress_bar);
        progressView.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(progressView, "alpha", 0.0f, 1.0f).start();

        restartLoader();
    }

    @Override
    public void onGoToSetting() {
        // Opens the wireless settings, or the general settings screen if no activity handles that
        // action.
        final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    // //////////////////////////////
    // templates loader callbacks //
    // /////////////////////////////

    @Override
    public Loader<List<Integer>> onCreateLoader(final int id, final Bundle args) {
        // The client's server_id may be null, in which case the loader returns a null list.
        return new TemplatesLoader(CreateCardByTemplateActivity.this,
                mClientValues.getAsInteger(ClientsTable.server_id.name()));
    }

    @Override
    public void onLoadFinished(final Loader<List<Integer>> loader,
            final List<Integer> cardTemplates) {

        final View progressView = findViewById(R.id.progress_bar);
        progressView.setVisibility(View.INVISIBLE);
        ObjectAnimator.ofFloat(progressView, "alpha", 1.0f, 0.0f).start();

        // A non-null, non-empty list fills the pager; otherwise the error view explains why
        // nothing is shown.
        if (cardTemplates != null && cardTemplates.size() > 0) {
            // templates available, init card view pager
            mCardsPageAdapter = new CardsPageAdapter(getSupportFragmentManager(), cardTemplates);
            mCardViewPager.setAdapter(mCardsPageAdapter);

            // The count is set before onPageChanged(0), which does nothing while the count is zero
            // and sets up the first page's arrows and barcode field once it is set.
            mTemplatesCount = cardTemplates.size();

            onPageChanged(0);

            // show main content

            final View contentView = findViewById(R.id.container);
            contentView.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(contentView, "alpha", 0.0f, 1.0f).start();
        } else {

            // A loader error is shown with true as the second argument; a successful sync with no
            // templates shows the no-templates text with false.
            final Exception error = ((TemplatesLoader) loader).getError();
            if (error != null) {
                mErrorView.show(error.getMessage(), true);
            } else {
                mErrorView.show(getString(R.string.retailer_have_no_templates), false);
            }

            final View emptyView = findViewById(android.R.id.empty);
            emptyView.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(emptyView, "alpha", 0.0f, 1.0f).start();
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<Integer>> arg0) {
        // unused
    }

    // ////////////////////
    // Utility methods //
    // ///////////////////

    static class TemplatesLoader extends AsyncTaskLoader<List<Integer>> {

        /**
         * Set when the template sync fails; onLoadFinished reads it when the list is null.
         */
        private Exception err;
        private Integer mSerClientId;

        public TemplatesLoader(final Context context, final Integer serverClientId) {
            super(context);
            mSerClientId = serverClientId;
        }

        @Override
        public List<Integer> loadInBackground() {

            List<Integer> cardTemplates = null;

            final Context context = getContext();
            if (mSerClientId != null) {

                Exception exception = SyncHelper.syncClientTemplates(context, mSerClientId);

                if (exception != null) {
                    err = exception;
                } else {
                    cardTemplates = ProviderHelper.getIntList(context.getContentResolver(),
                            ProviderContract.CardTemplates.CONTENT_URI,
                            TemplatesTable._id,
                            TemplatesTable.server_client_id + "=?",
                            Integer.toString(mSerClientId));
                }
            }

            return cardTemplates;
        }

        public Exception getError() {
            return err;
        }
    }

    /**
     * Fragment adapter for template pages.
     */
    public static class CardsPageAdapter extends FragmentPagerAdapter {

        /**
         * Local template _ids in page order; the position in this list is the pager position.
         */
        private List<Integer> mCardTemplateList;

        public CardsPageAdapter(final FragmentManager fm, final List<Integer> cardTemplates) {
            super(fm);

            mCardTemplateList = cardTemplates;
        }

        /**
         * Builds a tag such as "android:switcher:5:2" from view id 5 and index 2.
         */
        public static String makeFragmentName(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }

        @Override
        public int getCount() {
            return mCardTemplateList.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the template _id, which FragmentPagerAdapter uses in fragment tags and
            // saveCard uses to find the template row.
            return mCardTemplateList.get(position);
        }

        @Override
        public Fragment getItem(final int position) {
            final Bundle args = new Bundle();
            // Each page gets its own CardTemplateFragment, which receives the template _id as
            // extra_template_id.
            args.putLong("extra_template_id", mCardTemplateList.get(position));
            final CardTemplateFragment fragment = new CardTemplateFragment();
            fragment.setArguments(args);

            return fragment;
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
            // Only page selection matters here; scrolling callbacks are ignored.
            onPageChanged(position);
        }

        @Override
        public void onPageScrolled(final int position, final float arg1, final int arg2) {
            // unused
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // unused
        }
    };

}
