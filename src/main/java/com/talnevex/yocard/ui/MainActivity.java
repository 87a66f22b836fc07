/*
 * Main tabbed screen that hosts four tab pages in a ViewPager kept in step with a TabHost, and
 * routes content-style URIs to page switches or dialogs. URIs arrive from launch and new intents,
 * from local ACTION_ASK_USER broadcasts, and from stored preferences. Dialog URIs are queued while
 * the activity is paused or while a queued dialog is showing, and each dismissal pulls the next
 * one. One Handler runs a staggered series of startup tasks and a delayed event sync. The pause
 * time is stored in preferences so that onResume can decide whether enough time has passed to sync
 * again.
 */
package com.talnevex.yocard.ui;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.pref.PreferencesProvider;
import com.talnevex.yocard.remote.GetRequestedCardRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.service.UpdateHelper;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.coupon.CouponListFragment;
import com.talnevex.yocard.ui.activity.dev.a3.CardsDragFragment;
import com.talnevex.yocard.ui.activity.dev.a3.OnCardClickListener;
import com.talnevex.yocard.ui.activity.map.utils.LocationHelper;
import com.talnevex.yocard.ui.activity.mess.InboxListFragment;
import com.talnevex.yocard.ui.activity.other.DialogHolderActivity;
import com.talnevex.yocard.ui.activity.tab.AddNewFragment;
import com.talnevex.yocard.ui.activity.tab.MainTabsPagerAdapter;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.dialog.AskLifeNumberDialog;
import com.talnevex.yocard.ui.dialog.AskRequestedCardScanDialog;
import com.talnevex.yocard.ui.dialog.PushFragmentDialog;
import com.talnevex.yocard.ui.dialog.QueueDialog;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.CardsSearchView;
import com.talnevex.yocard.ui.view.TabIndicatorView;
import com.google.android.gcm.GCMRegistrar;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Acts as the card list callback target (open a category, card or card info), the extended popup
 * menu's item listener, the pager's page listener, and the click listener for the "show more"
 * button.
 */
public class MainActivity extends BaseFragmentActivity implements 
        OnCardClickListener, 
        MenuItem.OnMenuItemClickListener, 
        MainTabsPagerAdapter.OnPageChangedListener,
        View.OnClickListener
{
    
    protected static final String TAG = "MainFragmentActivity";
    
    /**
     * Used by onResume: the event sync runs only if the activity was paused for at least this many
     * whole minutes.
     */
    private static final int MINUTES_WAIT_BEFORE_SYNC_ON_RESUME = 10;
    
    private static final boolean SYNC_ON_START = true;
    
    public static boolean DRAGGING = false;
    
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
     * newer instance is not wiped out when an older one is destroyed.
     */
    private static MainActivity instance;
    
    private SharedPreferences mPref;
    
    /**
     * Holds the pause time in milliseconds, or -1 after create or destroy, which means there is no
     * pause to measure from.
     */
    private static final String KEY_LAST_PAUSED_TIME = "key_last_paused_time";
    
    /**
     * 7000 ms; the app-start check is posted 3000 ms later, at 10000 ms.
     */
    private static final int DELAY_APP_SYNC = 1000 * 7;
    ViewPager mViewPager;
    TabHost mTabHost;
    
    MainTabsPagerAdapter mTabsAdapter;
    public static final String CARDS_TAB_TAG = "tab_tag_all_cards";
    public static final String COUPONS_TAB_TAG = "tab_tag_coupons";
    public static final String INBOX_TAB_TAG = "tab_tag_inbox";
    public static final String QR_TAB_TAG = "tab_tag_add_card";
    
    public static final String FAVORITES_TAB_TAG = "tab_tag_favorite";
    
    private LocationHelper mLocationHelper;
    
    private Handler mHandler;
    
    Runnable mCheckVersionRunnable = new Runnable() {
        public void run() {
            UpdateHelper.chekVersion(MainActivity.this);
        }
    }; 
    Runnable mSyncAllRunable = new Runnable() {
        public void run() {
            SyncService.syncAll(MainActivity.this.getApplicationContext());
        }
    }; 
    
    Runnable mCheckAppStartRunnable = new Runnable() {
        public void run() {
            UIUtils.checkAppStartsCount(MainActivity.this);
        }
    };
    
    Runnable mCheckPushRunnable = new Runnable() {
        public void run() {
            UIUtils.checkC2DMPushId(MainActivity.this);
        }
    };
    
    /**
     * Keeps the helper in a field so onDestroy can stop its updates; if finish removes this
     * runnable before it runs, the field stays null and nothing is stopped.
     */
    private Runnable mObtainLocationRunnable = new Runnable() {
        public void run() {
            mLocationHelper = LocationHelper.get();
            mLocationHelper.startUpdateLocation();
        }
    };
    
    /**
     * Runs once per stored value: a stored scan string is reduced to its last path segment when it
     * parses to one (for example ".../x/abc" becomes "abc"). It is then appended to
     * ASK_ABOUT_SCANNED_CARD_URI so that it matches ASK_ABOUT_SCAN, and the preference is removed
     * afterwards.
     */
    private Runnable mCheckScanQROnStarRunnable = new Runnable() {
        @Override
        public void run() {
            String scanData = PreferencesProvider.Application.getScanQROnStart(MainActivity.this);
            if (!TextUtils.isEmpty(scanData)) {
                Uri uri = Uri.parse(scanData);
                if (uri != null && uri.getLastPathSegment() != null) {
                    scanData = uri.getLastPathSegment();
                }
                Uri askAboutScanUri = Uri.withAppendedPath(Uris.ASK_ABOUT_SCANNED_CARD_URI, scanData);
                handleIntentData(askAboutScanUri);
                PreferencesProvider.Application.removeScanQrOnStart(MainActivity.this);
            }
        }
    };
    
    /**
     * Only acts when the stored flag is set; if the activity is paused, the confirm URI waits in
     * the queue until onResume.
     */
    Runnable mAskLifiPinConfirmationRunnable = new Runnable() {
        public void run() {
            if (PreferencesProvider.Application.getAskLifeConfirmationCode(MainActivity.this)) {
                Uri uri = Uris.ASK_JOIN_LIFE_CONFIRMATION_URI;
                if (mPause) {
                    addToQueue(uri);
                } else {
                    handleIntentData(uri);
                }
            }
        }
    };
    
    private View mShowMenuBttn;
    private MenuPopupHelper mMainMenuMore;
    /**
     * The popup is built on the first open and reused afterwards, anchored to the "show more"
     * button.
     */
    private Runnable mOpenMainMenuRunnable = new Runnable() {
        public void run() {
            if (mMainMenuMore == null) {
                mMainMenuMore = UIUtils.initExtededMainMenu(MainActivity.this, MainActivity.this, mShowMenuBttn);
            }
            mMainMenuMore.show();
        }
    };
    
    private ViewGroup mMainViewContainer;
    
    /**
     * Local broadcasts with this action carry the URI to handle in a "data" Parcelable extra.
     */
    public static final String ACTION_ASK_USER = "com.talnevex.yocard.ACTION_ASK_USER";
    private BroadcastReceiver mMainReceiver;
    
    Runnable mSyncEventsRunable = new Runnable() {
        
        @Override
        public void run() {
            SyncService.syncEvents(MainActivity.this, true);
        }
    };
    
    /**
     * Starts as true so that dialog URIs handled before the first onResume are queued rather than
     * shown.
     */
    private boolean mPause = true;
    
    /**
     * Card details that came with an ASK_ABOUT_SCAN intent; kept across recreation through
     * onSaveInstanceState and used up by askAboutScan.
     */
    private GetRequestedCardRequest.RequestedCardData mRequestedCardData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(10L);
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main_tabs_pager);
        Utils.checkNativeHeap( "MainActivity.onCreate.start");

        mMainViewContainer = (ViewGroup) findViewById(R.id.container);
        
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mViewPager = (ViewPager) findViewById(R.id.pager);


        // The adapter links tab selection and pager position; setupTabs must run after this
        // because addTab goes through mTabsAdapter.
        mTabsAdapter = new MainTabsPagerAdapter(this, mTabHost, mViewPager);
        mTabsAdapter.setOnPageChangeListener(this);
        setupTabs();
        
        mShowMenuBttn = findViewById(R.id.show_more);
        mShowMenuBttn.setOnClickListener(this);
        
        // Created before delayedOperationsOnStart and handleIntent, both of which post to it.
        mHandler = new Handler();
        
        delayedOperationsOnStart();
        
        handleIntent(getIntent());
        
        mMainReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_ASK_USER.equals(action)) {
                    // Copies the extra into the intent's data so that broadcast URIs go through
                    // the same routing as launch intents.
                    Uri uri = intent.getParcelableExtra("data");
                    intent.setData(uri);
                    handleIntent(intent);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mMainReceiver, new IntentFilter(ACTION_ASK_USER));
        
        if (savedInstanceState != null) {
            mRequestedCardData = savedInstanceState.getParcelable(EXTRA_CARD_DATA);
        }
        
        // Clears any pause time left from an earlier run so the first onResume does not trigger a
        // sync.
        saveLastPausedTime(-1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mPause = true;
        saveLastPausedTime(System.currentTimeMillis());
    }
    
    private void saveLastPausedTime(long ms) {
        mPref.edit().putLong(KEY_LAST_PAUSED_TIME, ms).commit();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mPause = false;
        // Shows at most one queued URI here; the rest are drained one at a time by the dialog's
        // dismiss listener. An empty queue yields null, which handleIntentData ignores.
        handleIntentData(mUriQueue.poll());
        long time = mPref.getLong(KEY_LAST_PAUSED_TIME, -1);
        // Example: paused 12 minutes ago gives 720000 ms / 1000 / 60 = 12, which is at least 10,
        // so the sync is posted. A pause of 9 min 59 s gives 9 and no sync; -1 skips the check.
        if (time > 0) {            
            long diff = System.currentTimeMillis() - time;
            long minutes = diff / 1000 / 60;
            if (minutes >= MINUTES_WAIT_BEFORE_SYNC_ON_RESUME) {
                mHandler.postDelayed(mSyncEventsRunable, 100);
            }
        }
    }
    
    /**
     * Spreads the startup work over time: location at 1 s, version at 2 s, push id at 3 s, stored
     * scan at 5 s, life confirmation at 6 s, full sync at 7 s and the app-start count at 10 s.
     */
    private void delayedOperationsOnStart() {
        mHandler.postDelayed(mObtainLocationRunnable, 1000);
        mHandler.postDelayed(mCheckVersionRunnable, 2000);
        mHandler.postDelayed(mCheckPushRunnable, 3000);
        mHandler.postDelayed(mCheckScanQROnStarRunnable, 5000);
        mHandler.postDelayed(mAskLifiPinConfirmationRunnable, 6000);
        if (SYNC_ON_START) {
            mHandler.postDelayed(mSyncAllRunable, DELAY_APP_SYNC);
        }
        mHandler.postDelayed(mCheckAppStartRunnable, DELAY_APP_SYNC + 3000);
    }

    /**
     * Handles here the matches that need intent extras (notify bundle, filter text, card data) or
     * pager and fragment access; every other URI, including ones with no match, goes on to
     * handleIntentData.
     */
    private void handleIntent(Intent intent) {
        final Uri data = intent.getData();
        if (data != null) {
            final int matchedUri = sUriMatcher.match(data);
            switch (matchedUri) {
                case NOTIFY_ON_MAIN:{
                    showNotifyDialog(intent.getExtras());
                    break;
                }
                case CARDS_BY_SHOP:{
                    // The "#" pattern in the matcher makes this segment numeric, but it is passed
                    // on as a string client id.
                    final String shopId = data.getLastPathSegment();
                    
                    CardsFilterBuilder filterBuilder = CardsFilterBuilder.getInstance();
                    filterBuilder.setSearchType(CardsFilterBuilder.SearchType.client);
                    filterBuilder.setClientId(shopId);
                    filterBuilder.setSearchText(intent.getStringExtra(EXTRA_FILTER_TEXT));
                    
                    CardsSearchView searchBarView = (CardsSearchView) findViewById(R.id.cards_search_view);
                    if (searchBarView != null) {
                        searchBarView.setSearchByText(false);
                        searchBarView.setSearchText(intent.getStringExtra(EXTRA_FILTER_TEXT));
                        filterBuilder.setSearchType(CardsFilterBuilder.SearchType.client);
                        searchBarView.showSearch(true);
                        searchBarView.search();
                    }
                    
                    // Page 1 is the cards tab because of the order of tabs in setupTabs.
                    mViewPager.setCurrentItem(CARDS_TAB_PAGE, true);
                    break;
                }
                case COUPONS_BY_SHOP:{
                    long shopId = ContentUris.parseId(data);
                    mViewPager.setCurrentItem(COUPONS_TAB_PAGE, true);
                    // Item 0 is the coupons page, matching COUPONS_TAB_PAGE.
                    CouponListFragment fragment = (CouponListFragment) mTabsAdapter.instantiateItem(null, 0);
                    if (fragment != null) {
                        fragment.setSearchByShop(shopId);
                    }
                    break;
                }
                case ASK_ABOUT_SCAN: {
                    // Stored before routing so that askAboutScan uses these details instead of
                    // building them from the URI's hash segment.
                    mRequestedCardData = intent.getParcelableExtra(EXTRA_CARD_DATA);
                    handleIntentData(data);
                    break;
                }
                default:{
                    
                    handleIntentData(data);
                    break;
                }
            }
        }
    }
    
    /**
     * A null URI is ignored. Page URIs switch tabs at once, while dialog URIs are shown only when
     * the activity is resumed and no queued dialog is open; otherwise they are queued.
     */
    private void handleIntentData(Uri uri) {
        if (uri != null) {
            final int matchedUri = sUriMatcher.match(uri);
            switch (matchedUri) {
                case CARDS: {
                    changePage(CARDS_TAB_PAGE);
                    break;
                }
                case COUPONS:{
                    changePage(COUPONS_TAB_PAGE);
                    break;
                }
                case MESSAGES:{
                    changePage(MESSAGES_TAB_PAGE);                  
                    break;
                }
                case ASK_JOIN_LIFE:
                case ASK_JOIN_LIFE_CONFIRM:{
                    
                    
                    // One-shot static flag: while it is set, either life URI opens
                    // DialogHolderActivity with the plain join URI, and the flag is then cleared.
                    if (sShowLifeSubscription) {
                        Intent subscribeLifeIntent = new Intent(this, DialogHolderActivity.class);
                        subscribeLifeIntent.setData(Uris.ASK_JOIN_LIFE_URI);
                        subscribeLifeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(subscribeLifeIntent);
                        sShowLifeSubscription = false;
                    } else {
                        if (mPause || mQueueDialog != null) {
                            addToQueue(uri);
                        } else {
                            // Only the ".../confirm" form asks for the PIN.
                            boolean askPin = matchedUri == ASK_JOIN_LIFE_CONFIRM;
                            askToJoinLife(askPin);
                        }
                    }
                    break;
                }
                case ASK_ABOUT_SCAN: {
                    if (mPause || mQueueDialog != null) {
                        addToQueue(uri);
                    } else {
                        askAboutScan(uri.getLastPathSegment());
                    }
                }
                default:{
                    break;
                }
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_CARD_DATA, mRequestedCardData);
    }
    
    /**
     * Pending dialog URIs in FIFO order; addToQueue drops a URI equal to one already waiting.
     */
    private Queue<Uri> mUriQueue = new LinkedList<Uri>();
    
    DialogInterface.OnDismissListener mQueueDialogOnDismis = new DialogInterface.OnDismissListener() {
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Cleared before polling so the next URI is shown rather than queued again by the
            // mQueueDialog != null check.
            mQueueDialog = null;
            MainActivity.this.handleIntentData(mUriQueue.poll());
            
        }
    };
    
    private void addToQueue(Uri uri) {
        if (!mUriQueue.contains(uri)) {
            mUriQueue.add(uri);
            
        }
    }

    private QueueDialog mQueueDialog;
    
    /**
     * Shows the dialog on a later handler turn. Saved card data is preferred and cleared;
     * otherwise new data is built with tagHash set to the URI's last segment and type 1.
     */
    private void askAboutScan(final String data) {
        
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                GetRequestedCardRequest.RequestedCardData cardData;
                if (mRequestedCardData != null) {
                    cardData = mRequestedCardData;
                    mRequestedCardData = null;
                } else {
                    cardData = new GetRequestedCardRequest.RequestedCardData();
                    cardData.tagHash = data;
                    cardData.type = 1;
                }

                mQueueDialog = AskRequestedCardScanDialog.showDialog(getSupportFragmentManager(), cardData);
                mQueueDialog.setOnDismessListener(mQueueDialogOnDismis);
            }
        });
    }
    
    private void askToJoinLife(final boolean askPin) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQueueDialog = AskLifeNumberDialog.showDialog(getSupportFragmentManager(), askPin);
                mQueueDialog.setOnDismessListener(mQueueDialogOnDismis);
            }
        });
    }
    
    private void showNotifyDialog(Bundle bundle) {
        PushFragmentDialog f = PushFragmentDialog.newInstance(bundle);
        f.show(getSupportFragmentManager(), "NotifyFragmentDialog");
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Pressing the menu key opens the extended popup through the same delayed path as the
        // button.
        onClick(mShowMenuBttn);
        return true;
    }
    
    @Override
    public void finish() {
        // Drops startup callbacks that have not run yet; onDestroy later removes everything still
        // pending on the handler.
        mHandler.removeCallbacks(mObtainLocationRunnable);
        mHandler.removeCallbacks(mCheckAppStartRunnable);
        mHandler.removeCallbacks(mCheckPushRunnable);
        mHandler.removeCallbacks(mCheckVersionRunnable);
        mHandler.removeCallbacks(mSyncAllRunable);
        mHandler.removeCallbacks(mAskLifiPinConfirmationRunnable);
        
        mHandler.removeCallbacks(mSyncEventsRunable);
        
        super.finish();
    }
    
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Stores the current tab so that setupTabs can reopen it on the next create.
        mPref.edit().putString("last_tab_tag", mTabHost.getCurrentTabTag()).commit();
        User.dismiss();
        try {
            // Errors here are logged and not rethrown, so the rest of the teardown still runs.
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Utils.logError(TAG, e);
        }
        if (mLocationHelper != null) {
            mLocationHelper.stopUpdateLocation();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainReceiver);
        mHandler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        saveLastPausedTime(-1);
        super.onDestroy();
    }


    private void setupTabs() {
        
        // The order of addTab calls fixes the page indices: coupons 0, cards 1, inbox 2, add new
        // 3, matching the *_TAB_PAGE constants.
        addTab(COUPONS_TAB_TAG, R.drawable.ic_tab_coupon_white, CouponListFragment.class, null);

        addTab(CARDS_TAB_TAG, R.drawable.ic_tab_cards_white, CardsDragFragment.class, null);

        addTab(INBOX_TAB_TAG, R.drawable.ic_tab_inbox_white, InboxListFragment.class, null);
        
        addTab(QR_TAB_TAG, R.drawable.ic_tab_add_new_white, AddNewFragment.class, null);

        // Restores the last saved tab, defaulting to the cards tab.
        String tabtag = mPref.getString("last_tab_tag", CARDS_TAB_TAG);
        mTabHost.setCurrentTabByTag(tabtag);
    }
    
    public void addTab(String tag, int icon, Class<?> clazz, Bundle args){
        View iv = getLayoutInflater().inflate(R.layout.tabs_bg, null);
        ImageView iconHolder = ((ImageView) iv.findViewById(R.id.tab_bg_image));
        iconHolder.setImageResource(icon);

        // Each known tab gets the help tag and a help text as its content description.
        if (tag.equals(CARDS_TAB_TAG)) {
            iv.setTag(getString(R.string.tag_help_key));
            iv.setContentDescription(getString(R.string.help_main_all_cards));
        } else if (tag.equals(COUPONS_TAB_TAG)) {
            iv.setTag(getString(R.string.tag_help_key));
            iv.setContentDescription(getString(R.string.help_main_coupons));
        } else if (tag.equals(INBOX_TAB_TAG)) {
            iv.setTag(getString(R.string.tag_help_key));
            iv.setContentDescription(getString(R.string.help_main_inbox));
        } else if (tag.equals(QR_TAB_TAG)) {
            iv.setTag(getString(R.string.tag_help_key));
            iv.setContentDescription(getString(R.string.help_main_add_card));
        }

        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        spec.setIndicator(iv);
        mTabsAdapter.addTab(spec, clazz, args);
        
        if (tag.equals(MainActivity.CARDS_TAB_TAG) || tag.equals(MainActivity.INBOX_TAB_TAG) || tag.equals(MainActivity.COUPONS_TAB_TAG) || tag.equals(MainActivity.QR_TAB_TAG)) {
            Bundle bundle = new Bundle();
            bundle.putString("indicator", tag);
            // Every one of the four tags starts a count loader whose id is the tab's icon resource
            // id, with the tab's counter view as the loader callbacks.
            getSupportLoaderManager().initLoader(icon, bundle, (TabIndicatorView) iv.findViewById(R.id.count));
        }
    }

    @Override
    public void onOpenCategory(int parentId) {
        // Assumes the current page holds the cards fragment; onBackPressed passes -1 to return to
        // the top level.
        CardsDragFragment f = (CardsDragFragment)mTabsAdapter.instantiateItem(null, mViewPager.getCurrentItem());
        if (f != null) {
            f.setParentId(parentId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the scanned text from the "QrCode" extra to the search view.
        if (resultCode == RESULT_OK && requestCode == CardsSearchView.QR_CODE_REQUEST) {
            ((CardsSearchView) findViewById(R.id.cards_search_view)).onQrCodeScanned(data.getStringExtra("QrCode"));
        }
    }

    @Override
    public void onOpenFullCard(View view, int id) {
        // The numeric card id is turned into a string to build the card's provider URI.
        CardDetailActivity.show(this, view, ProviderContract.Cards.buildUri(Integer.toString(id)),
                CardDetailActivity.OpenCardFrom.CARDS);
    }

    @Override
    public void onOpenCardInfo(View view, Uri uri) {
        CardDetailActivity.show(this, view, uri, CardDetailActivity.OpenCardFrom.CARDS);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return UIUtils.onExtendedMenuItemClick(this, item.getItemId());
    }

    @Override
    public void onBackPressed() {
        boolean process = true;
        // On the cards tab, Back first leaves an open category (parent id other than -1 or 0) and
        // closes the activity only from the top level.
        if (mTabHost.getCurrentTabTag().equals(CARDS_TAB_TAG)) {
            CardsDragFragment f = (CardsDragFragment)mTabsAdapter.instantiateItem(null, mViewPager.getCurrentItem());
            if (f != null && f.getParentId() != -1 && f.getParentId() != 0) {
                process = false;
                onOpenCategory(-1);
            }
        }
        
        if (process) {
            super.onBackPressed();
        }
    }

    public void changePage(int page) {
        mViewPager.setCurrentItem(page, true);
    }

    /**
     * @return the currentItem
     */
    public int getPage() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public void onPageChanged(int page) {
        Utils.logError(TAG, "onPageChanged: " + page);
    }

    @Override
    public boolean onSearchRequested() {
        ((CardsSearchView)findViewById(R.id.cards_search_view)).focus();
        return true;
    }

    public static final String EXTRA_FILTER_TEXT = "EXTRA_FILTER_TEXT";
    
    public static final String REFRESH_DATA_ON_MAIN_INTENT = "refresh_data_on_main";

    public static class Uris {
        public final static Uri COMMON_CARDS_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CARDS).build();
        public final static Uri COMMON_COUPONS_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COUPONS).build();
        public final static Uri COMMON_MESSAGES_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES).build();
        public final static Uri CARD_BY_SHOP_URI = COMMON_CARDS_URI.buildUpon().appendPath("shop").build();
        public final static Uri COUPONS_BY_SHOP_URI = COMMON_COUPONS_URI.buildUpon().appendPath("shop").build();
        
        public final static Uri NOTIFY_URI = COMMON_CARDS_URI.buildUpon().appendPath(MainActivity.PATH_NOTIFY).build();
        
        public final static Uri ASK_JOIN_LIFE_URI = COMMON_CARDS_URI.buildUpon().appendPath(MainActivity.PATH_ASK_JOIN_LIFE).build();
        public final static Uri ASK_JOIN_LIFE_CONFIRMATION_URI = COMMON_CARDS_URI.buildUpon().appendPath(PATH_ASK_JOIN_LIFE).appendPath("confirm").build();
        
        public final static Uri ASK_ABOUT_SCANNED_CARD_URI = COMMON_CARDS_URI.buildUpon().appendPath(PATH_ASK_ABOUT_SCAN).build();

    }
    
    public static final String CONTENT_AUTHORITY = "com.talnevex.yocard.cards";
    
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    
    public static final String PATH_ASK_JOIN_LIFE = "ask_join_life";
    
    public static final String PATH_NOTIFY = "notify";
    
    public static final String PATH_ASK_ABOUT_SCAN = "ask_about_scan";
    
    private static final String PATH_CARDS = "cards";

    private static final String PATH_COUPONS = "coupons";
    
    private static final String PATH_MESSAGES = "messages";
    
    /**
     * Match codes returned by sUriMatcher and switched on in handleIntent and handleIntentData.
     */
    private static final int CARDS = 100;
    
    private static final int COUPONS = 105;
    
    private static final int MESSAGES = 106;
    /**
     * {@link MainActivity#PATH_CARDS}<br>/shop/#
     */
    private static final int CARDS_BY_SHOP = 110;
    
    /**
     * {@link MainActivity#PATH_COUPONS}<br>/shop/#
     */
    private static final int COUPONS_BY_SHOP = 120;
    
    /**
     * {@link MainActivity#PATH_CARDS}<br>/notify
     */
    private static final int NOTIFY_ON_MAIN = 200;
    
    /**
     * {@link MainActivity#PATH_CARDS}<br>/ask_join_life
     */
    public static final int ASK_JOIN_LIFE = 300;
    
    /**
     * Equals 310.
     */
    private static final int ASK_JOIN_LIFE_CONFIRM = ASK_JOIN_LIFE + 10;
    
    /**
     * {@link MainActivity#PATH_CARDS}<br>/{@link MainActivity#PATH_ASK_ABOUT_SCAN}<br>/*
     */
    public static final int ASK_ABOUT_SCAN = 400;
    
    /**
     * Built during class initialization; the strings and ints it reads are compile-time constants,
     * so declaring them further down does not matter.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    
    /**
     * Page indices follow the tab order set in setupTabs.
     */
    private static final int CARDS_TAB_PAGE = 1;
    
    private static final int COUPONS_TAB_PAGE = 0;
    
    private static final int MESSAGES_TAB_PAGE = 2;

    public static final String EXTRA_CARD_DATA = "card_data";

    
    /**
     * "#" matches only digits and "*" matches any single segment. For example, cards/shop/42 gives
     * 110 and cards/ask_about_scan/abc gives 400, while cards/shop/abc gives NO_MATCH and so falls
     * to the default branches.
     */
    public static UriMatcher buildUriMatcher(){
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_CARDS, CARDS);
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_COUPONS, COUPONS);
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_MESSAGES, MESSAGES);
        
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_CARDS+"/shop/#", CARDS_BY_SHOP);
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_COUPONS+"/shop/#", COUPONS_BY_SHOP);
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_CARDS + "/" + MainActivity.PATH_NOTIFY, NOTIFY_ON_MAIN);
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_CARDS + "/" + MainActivity.PATH_ASK_JOIN_LIFE, ASK_JOIN_LIFE);
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_CARDS + "/" + MainActivity.PATH_ASK_JOIN_LIFE +"/confirm", ASK_JOIN_LIFE_CONFIRM);
        matcher.addURI(MainActivity.CONTENT_AUTHORITY, PATH_CARDS + "/" + MainActivity.PATH_ASK_ABOUT_SCAN +"/*", ASK_ABOUT_SCAN);
        return matcher;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_more:{
                // Removing before posting merges rapid clicks into a single popup open 100 ms
                // later.
                mHandler.removeCallbacks(mOpenMainMenuRunnable);
                mHandler.postDelayed(mOpenMainMenuRunnable, 100);
                break;
            }
            default:
                break;
        }
        
    }
    
    public static boolean sShowLifeSubscription = false;
    
    
    /**
     * Queues its URI on every change, with no duplicate check, and shows it at once when no queued
     * dialog is open; changes made by itself are not delivered.
     */
    class UriObserver extends ContentObserver{
        private Uri mUri;
        
        public UriObserver(Handler handler, Uri uri) {
            super(handler);
            mUri = uri;
        }
        
        public Uri getUri() {
            return mUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            mUriQueue.add(mUri);
            if (mQueueDialog == null) {
                handleIntentData(mUriQueue.poll());
            }
            
        }
        
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }
    }

}
