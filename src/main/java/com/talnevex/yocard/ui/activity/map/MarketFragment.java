/*
 * Fills the shop details screen from the shop's provider row and its image. onActivityCreated
 * reads the shop and card ids from the host activity's intent and starts two loaders. The cursor
 * loader is handled here: its result sets the title, the discount labels and one PropertyView row
 * per contact column. The image loader's callbacks are the ShopImageView itself, which takes the
 * image from a local cache or else downloads and caches it first. Each PropertyView stores its
 * title and value as a tag and acts as its own context-menu info, so a long press can share or
 * copy that value.
 */
package com.talnevex.yocard.ui.activity.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.Shop;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.GetImageRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;

public class MarketFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids: LOAD_SHOP_DATA is served by this fragment's onCreateLoader, and LOAD_SHOP_IMAGE
     * by ShopImageView.
     */
    private static final int LOAD_SHOP_DATA = 0x00;
    private static final int LOAD_SHOP_IMAGE = 0x01;
    private static final int LOAD_SHOP_DISCOUNT = 0x02;

    /**
     * Content container; onLoadFinished rebuilds its PropertyView children on each load.
     */
    private LinearLayout mRoot;
    private int mShopId;
    /**
     * Passed with the shop id to BranchesDbHelper to choose which discount labels appear.
     */
    private int mCardId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Ids come from the activity's intent, not from fragment arguments, so this fragment only
        // works inside an activity launched with MarketActivity's extras.
        mShopId = getActivity().getIntent().getIntExtra(MarketActivity.EXTRA_SHOP_ID, -1);
        mCardId = getActivity().getIntent().getIntExtra(MarketActivity.EXTRA_CARD_ID, -1);

        Bundle args = new Bundle();
        args.putInt(MarketActivity.EXTRA_SHOP_ID, mShopId);

        // forceLoad runs the query each time this executes, including after recreation, when
        // initLoader hands back the existing loader for this id.
        getLoaderManager().initLoader(LOAD_SHOP_DATA, args, this)
                .forceLoad();

        // getView() is non-null here because onCreateView has already returned; the layout must
        // contain a ShopImageView with id market_image or the cast fails.
        ShopImageView imageView = (ShopImageView) getView().findViewById(R.id.market_image);
        // The image view is passed as the callbacks, so its own onCreateLoader builds the
        // ImageLoader and this fragment's onCreateLoader never sees this id. ImageLoader does not
        // override onStartLoading, so forceLoad is what makes loadInBackground run.
        getLoaderManager().initLoader(LOAD_SHOP_IMAGE, args, imageView)
                .forceLoad();

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_market, null);

        mRoot = (LinearLayout) rootView.findViewById(R.id.content);

        return rootView;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getSherlockActivity().getMenuInflater().inflate(R.menu.branch_details_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // This works because PropertyView returns itself from getContextMenuInfo. Its tag is the
        // {title, value} pair set in its constructor, and only visible rows with a value carry
        // one.
        PropertyView info = (PropertyView) item.getMenuInfo();
        String[] shareValue = (String[]) info.getTag();
        String title = shareValue[0];
        String value = shareValue[1];

        switch (item.getItemId()) {
            case R.id.share:
                share(title, value);
                break;
            case R.id.copy_to_clipboard:
                copyToClipboard(value);
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Shows the top-discount tab when the row has a non-empty top_discount; the tab starts
     * retracted and each tap toggles it.
     */
    private void loadTopDiscount(Cursor data) {

        LinearLayout topDiscLay = (LinearLayout) getView().findViewById(R.id.top_discount_layout);

        String discount = data.getString(data.getColumnIndex(BranchesTable.top_discount.name()));
        if (isEmptyDiscount(discount)) return;

        // The slide distance equals the label-width dimension, so "closed" means shifted right by
        // that many pixels at half opacity.
        int trans = getResources().getDimensionPixelSize(R.dimen.market_discount_label_width);

        final Animation mOpenDiscount = new AnimationSet(true);
        ((AnimationSet) mOpenDiscount).addAnimation(new TranslateAnimation(trans, 0, 0, 0));
        ((AnimationSet) mOpenDiscount).addAnimation(new AlphaAnimation(0.5f, 1.f));
        mOpenDiscount.setDuration(500);
        // fillAfter keeps the drawing at the end state of the last animation; without it the label
        // would snap back after each slide.
        mOpenDiscount.setFillAfter(true);

        final Animation mCloseDiscount = new AnimationSet(true);
        ((AnimationSet) mCloseDiscount).addAnimation(new TranslateAnimation(0, trans, 0, 0));
        ((AnimationSet) mCloseDiscount).addAnimation(new AlphaAnimation(1.f, 0.5f));
        mCloseDiscount.setDuration(500);
        mCloseDiscount.setFillAfter(true);

        // For example "10" becomes "10%" and "10%" is left as it is. The text goes into the
        // layout's first child, which must be a TextView.
        if (!discount.contains("%")) discount = discount + "%";
        ((TextView) topDiscLay.getChildAt(0)).setText(discount);

        topDiscLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the open state as a Boolean. A click cannot arrive before the tag
                // is set at the end of this method, because both run on the UI thread.
                boolean open = (Boolean) v.getTag();
                if (open) {
                    v.startAnimation(mCloseDiscount);
                    v.setTag(false);
                } else {
                    v.startAnimation(mOpenDiscount);
                    v.setTag(true);
                }
            }
        });

        topDiscLay.setVisibility(View.VISIBLE);
        // Plays the close animation at once so the tab starts retracted; the tag records that
        // state for the first tap.
        topDiscLay.startAnimation(mCloseDiscount);
        topDiscLay.setTag(false);

    }

    /**
     * Same behaviour as loadTopDiscount, for regular_discount and its own layout.
     */
    private void loadRegularDiscount(Cursor data) {

        LinearLayout regularDiscLay = (LinearLayout) getView().findViewById(R.id.regular_discount_layout);

        String regularDiscount = data.getString(data.getColumnIndex(BranchesTable.regular_discount.name()));
        if (isEmptyDiscount(regularDiscount)) return;

        int trans = getResources().getDimensionPixelSize(R.dimen.market_discount_label_width);

        final Animation mOpenDiscount = new AnimationSet(true);
        ((AnimationSet) mOpenDiscount).addAnimation(new TranslateAnimation(trans, 0, 0, 0));
        ((AnimationSet) mOpenDiscount).addAnimation(new AlphaAnimation(0.5f, 1.f));
        mOpenDiscount.setDuration(500);
        mOpenDiscount.setFillAfter(true);

        final Animation mCloseDiscount = new AnimationSet(true);
        ((AnimationSet) mCloseDiscount).addAnimation(new TranslateAnimation(0, trans, 0, 0));
        ((AnimationSet) mCloseDiscount).addAnimation(new AlphaAnimation(1.f, 0.5f));
        mCloseDiscount.setDuration(500);
        mCloseDiscount.setFillAfter(true);

        if (!regularDiscount.contains("%")) regularDiscount = regularDiscount + "%";
        ((TextView) regularDiscLay.getChildAt(0)).setText(regularDiscount);

        regularDiscLay.setVisibility(View.VISIBLE);

        regularDiscLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean open = (Boolean) v.getTag();
                if (open) {
                    v.startAnimation(mCloseDiscount);
                    v.setTag(false);
                } else {
                    v.startAnimation(mOpenDiscount);
                    v.setTag(true);
                }
            }
        });

        regularDiscLay.startAnimation(mCloseDiscount);
        regularDiscLay.setTag(false);

    }

    /**
     * Treats null, empty and zero values as no discount. Parsed values are truncated to int, so
     * "0.5" becomes 0 and counts as empty while "1.5" does not. Text that fails to parse, such as
     * "10%", returns false and counts as a real discount.
     */
    public static boolean isEmptyDiscount(String discount) {
        if (TextUtils.isEmpty(discount)) return true;
        if (discount.equals("0") || discount.equals("0.0") || discount.equals("0.00")) return true;
        try {
            int i = (int) Double.parseDouble(discount);
            return (i == 0) ? true : false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Sends "title: value" as plain text through a chooser whose heading quotes the row title.
     */
    private void share(String title, String message) {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, title + ": " + message);

        startActivity(Intent.createChooser(intent, getString(R.string.branch_detail_share) + " \"" + title + "\""));

    }

    /**
     * Uses the android.text.ClipboardManager API, which holds plain text.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Turns the progress bar on for every loader created here; onLoadFinished turns it off
        // after a load that returns a row.
        getSherlockActivity().setSupportProgressBarVisibility(true);

        Loader<Cursor> loader = null;

        switch (id) {
            case LOAD_SHOP_DATA:

                int shopId = args.getInt(MarketActivity.EXTRA_SHOP_ID);

                // Selects the single shop row whose _id is the shop id. The null projection
                // returns all columns, which the discount labels and PropertyView rows read by
                // name.
                loader = new CursorLoader(getActivity(), ProviderContract.Shops.CONTENT_URI, null,
                        "_id" + "=?",
                        new String[]{Integer.toString(shopId)},
                        null);

                break;
        }

        // Any other id yields null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null or empty cursor leaves the screen unchanged.
        if (data == null || !data.moveToFirst()) return;

        getSherlockActivity().setTitle(data.getString(data.getColumnIndexOrThrow(BranchesTable.name.name())));

        // The discount type for this shop and card decides the labels: Top shows only the top
        // label, Regular only the regular one, and any other value shows both.
        Card.DiscountType type =
                BranchesDbHelper.getCardDiscountType(getActivity().getContentResolver(), mShopId, mCardId);

        switch (type) {
            case Top:
                loadTopDiscount(data);
                break;
            case Regular:
                loadRegularDiscount(data);
                break;
            default:
                loadTopDiscount(data);
                loadRegularDiscount(data);
                break;
        }

        String[] projection = {
                BranchesTable.name.name(),
                BranchesTable.notes.name(),
                BranchesTable.location.name(),
                BranchesTable.phone.name(),
                BranchesTable.email.name(),
                BranchesTable.facebook.name(),
                BranchesTable.twitter.name(),
                BranchesTable.vkontakte.name(),
                BranchesTable.web_site_url.name()
        };

        // Removes rows left from a previous load. It walks backwards so removals do not shift
        // indexes still to be visited; other children of the container stay.
        for (int i = mRoot.getChildCount() - 1; i >= 0; i--) {
            if (mRoot.getChildAt(i) instanceof PropertyView) mRoot.removeViewAt(i);
        }

        // Adds one row per projected column in this order; rows with an empty value hide
        // themselves. registerForContextMenu enables the long press.
        for (String column : projection) {
            PropertyView item = new PropertyView(getActivity(), data, column);
            mRoot.addView(item);
            registerForContextMenu(item);
        }

        getSherlockActivity().setSupportProgressBarVisibility(false);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Image view that also serves as the callbacks of the shop image loader, so the loaded image
     * is set directly on it.
     */
    public static class ShopImageView extends ImageView implements LoaderManager.LoaderCallbacks<FastBitmapDrawable> {

        public ShopImageView(Context context) {
            this(context, null);
        }

        public ShopImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public Loader<FastBitmapDrawable> onCreateLoader(int id, Bundle args) {
            // args carries the shop id put there by MarketFragment.onActivityCreated.
            return new ImageLoader(getContext(), args.getInt(MarketActivity.EXTRA_SHOP_ID));
        }

        @Override
        public void onLoadFinished(Loader<FastBitmapDrawable> loader,
                                   FastBitmapDrawable image) {
            // A null result (no shop, or no cached or downloaded image) leaves the current image
            // in place.
            if (image != null) {
                setImageBitmap(image.getBitmap());
            }
        }

        @Override
        public void onLoaderReset(Loader<FastBitmapDrawable> loader) {

        }

        /**
         * Background loader for the shop's image: it checks the cache first, then downloads from
         * the server with the screen width as both requested sides, then reads the cache again.
         */
        private static class ImageLoader extends AsyncTaskLoader<FastBitmapDrawable> {

            private int mShopId;

            public ImageLoader(Context context, int shopId) {
                super(context);
                mShopId = shopId;
            }

            @Override
            public FastBitmapDrawable loadInBackground() {

                Shop shop = BranchesDbHelper.getShop(getContext().getContentResolver(), mShopId);

                // An unknown shop id gives no image.
                if (shop == null) return null;

                FastBitmapDrawable drawable;

                // try get image from local cache
                drawable = ImageUtilities.getCacheImage(getContext(),
                        ImageUtilities.ImageType.shopCacheImage, shop.getId());

                // On a cache miss it downloads, saves, and then reads the saved copy back from the
                // cache, so the result is null when the download fails.
                if (drawable == null) {

                    Bitmap data = null;
                    // Requests a square image as wide as the screen.
                    int biggestSide = Config.get(getContext()).getScreenWidth();

                    // try get image from server
                    try {
                        GetImageRequest command = new GetImageRequest(User.get(),
                                shop.getBranchId(), GetImageRequest.ImageType.Branch, biggestSide, biggestSide);
                        data = command.execute();
                    } catch (RemoteException e) {
                        // A remote failure is logged and data stays null, so the second cache
                        // lookup decides the result.
                        Utils.logError("ImageLoader", "GetShopDetailsTask", e);
                    }

                    // save image to local cache
                    if (data != null) {
                        ImageUtilities.saveCacheImage(getContext(),
                                ImageUtilities.ImageType.shopCacheImage, shop.getId(), data);
                    }

                    // try use image from local cache
                    drawable = ImageUtilities.getCacheImage(getContext(),
                            ImageUtilities.ImageType.shopCacheImage, shop.getId());
                }

                return drawable;
            }

        }

    }

    /**
     * One title/value row for a shop column. It maps the column to a title and an icon, and for
     * some columns to a click action, and it serves as its own context-menu info.
     */
    public static class PropertyView extends LinearLayout implements ContextMenu.ContextMenuInfo {

        public PropertyView(Context context, Cursor data, String column) {

            super(context);

            // Inflates item_market_property into this view itself (attachToRoot is true), so the
            // findViewById calls below find its title, value and icon.
            LayoutInflater.from(context).inflate(R.layout.item_market_property, this, true);

            setBackgroundResource(R.drawable.menu_item_selector);

            TextView title = (TextView) findViewById(R.id.title);
            TextView value = (TextView) findViewById(R.id.value);

            // The raw column name stays as the title for any column not matched below.
            String TITLE = column;
            String VALUE = data.getString(data.getColumnIndexOrThrow(column));
            Intent intent = null;
            Drawable res = null;

            if (column.equals(BranchesTable.name.name())) {
                // An empty title makes this row show the name in the title slot with the value
                // view hidden (see below).
                TITLE = "";
                res = getResources().getDrawable(R.drawable.ic_map_name);
            } else if (column.equals(BranchesTable.regular_discount.name())) {
                TITLE = context.getString(R.string.market_regular_discount);
                res = getResources().getDrawable(R.drawable.ic_map_discount);
            } else if (column.equals(BranchesTable.top_discount.name())) {
                TITLE = context.getString(R.string.market_top_discount);
            } else if (column.equals(BranchesTable.notes.name())) {
                TITLE = context.getString(R.string.market_description);
            } else if (column.equals(BranchesTable.facebook.name())) {
                TITLE = context.getString(R.string.market_facebook);
                res = getResources().getDrawable(R.drawable.ic_map_facebook);

                // A click opens the Facebook like dialog with the stored value as "href". No
                // intent is built for this column, so this listener is not replaced later.
                final String share = VALUE;
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle params = new Bundle();
                        params.putString("href", share);
                        Social.get(getContext(), Social.SocialType.facebook.ordinal())
                                .showLikeDialog(params);
                    }
                });

            } else if (column.equals(BranchesTable.vkontakte.name())) {
                TITLE = context.getString(R.string.market_vkontakte);
                res = getResources().getDrawable(R.drawable.ic_map_vkontakte);

                // Same for the vkontakte social type, passing the value as "message".
                final String share = VALUE;
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle params = new Bundle();
                        params.putString("message", share);
                        Social.get(getContext(), Social.SocialType.vkontakte.ordinal())
                                .showLikeDialog(params);
                    }
                });

            } else if (column.equals(BranchesTable.location.name())) {
                TITLE = context.getString(R.string.market_adress);
                res = getResources().getDrawable(R.drawable.ic_map_location);
            } else if (column.equals(BranchesTable.web_site_url.name())) {
                TITLE = context.getString(R.string.market_website);
                res = getResources().getDrawable(R.drawable.ic_map_web);
                if (VALUE != null) intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse((VALUE.contains("http")) ? VALUE : "http://" + VALUE));
            } else if (column.equals(BranchesTable.email.name())) {
                TITLE = context.getString(R.string.market_email);
                res = getResources().getDrawable(R.drawable.ic_map_email);
                // The intent is built even for a null value; such a row is hidden below, so it
                // cannot be clicked.
                intent = new Intent(android.content.Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + VALUE));
            } else if (column.equals(BranchesTable.phone.name())) {
                TITLE = context.getString(R.string.market_phone);
                res = getResources().getDrawable(R.drawable.ic_map_phone);
                // Lets the value TextView turn phone numbers into tappable links instead of using
                // a row click.
                value.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            } else if (column.equals(BranchesTable.twitter.name())) {
                TITLE = context.getString(R.string.market_twitter);
                res = getResources().getDrawable(R.drawable.ic_map_twitter);

                String url = VALUE;
                // Rewrites "twitter.com" to "m.twitter.com" unless the value already contains
                // "m.twitter".
                if (url != null && !url.contains("m.twitter") && !url.contains("m.twitter")) {
                    url = url.replace("twitter.com", "m.twitter.com");
                }

                if (url != null) intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
            }

            // For example "5" becomes "5%", and "0.00" becomes null, which hides the row.
            if (column.equals(BranchesTable.regular_discount.name())
                    || column.equals(BranchesTable.top_discount.name())) {
                if (isEmptyDiscount(VALUE)) {
                    VALUE = null;
                } else if (!VALUE.contains("%")) {
                    VALUE = VALUE + "%";
                }
            }

            if (TextUtils.isEmpty(TITLE)) {
                title.setText(VALUE);
                value.setVisibility(View.GONE);
            } else {
                title.setText(TITLE);
                value.setText(VALUE);
            }

            // Rows with no value are hidden and get no tag, so the context-menu handler only sees
            // rows tagged with {title, value}.
            if (TextUtils.isEmpty(VALUE)) {
                setVisibility(View.GONE);
            } else {
                setTag(new String[]{TITLE, VALUE});
            }

            // Rows with an intent start the matching activity on click; a missing handler is
            // logged instead of crashing.
            if (intent != null) {

                final Intent clickIntent = intent;

                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getContext().startActivity(clickIntent);
                        } catch (ActivityNotFoundException e) {
                            Utils.LogMessage("PropertyView", e.getMessage());
                        }
                    }
                });
            }

            ImageView imageView = (ImageView) findViewById(R.id.icon);
            // Columns without an icon set a null drawable, which leaves the icon empty.
            imageView.setImageDrawable(res);

        }

        @Override
        public ContextMenu.ContextMenuInfo getContextMenuInfo() {
            // Returning itself lets onContextItemSelected read this row's tag through
            // item.getMenuInfo().
            return this;
        }

        /**
         * Same rules as MarketFragment.isEmptyDiscount; the constructor above uses this copy.
         */
        public static boolean isEmptyDiscount(String discount) {
            if (TextUtils.isEmpty(discount)) return true;
            if (discount.equals("0") || discount.equals("0.0") || discount.equals("0.00")) return true;
            try {
                int i = (int) Double.parseDouble(discount);
                return (i == 0) ? true : false;
            } catch (NumberFormatException e) {
                return false;
            }
        }

    }

}
