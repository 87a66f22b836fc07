/*
 * Shows one shop's details screen by hosting MarketFragment in a container built in code, and adds
 * action-bar shortcuts to the shop's cards or coupons. The shop and card ids arrive as intent
 * extras, normally put there by show(). onCreate reads them and looks up the shop's client id.
 * onCreateOptionsMenu uses that id to decide which shortcuts exist, and onOptionsItemSelected uses
 * it to build the intent back into MainActivity. The fragment reads the same extras from this
 * activity's intent on its own.
 */
package com.talnevex.yocard.ui.activity.map;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;

public class MarketActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys shared with MarketFragment, which reads the same two values from this
     * activity's intent.
     */
    public static final String EXTRA_SHOP_ID = "shop_id";
    public static final String EXTRA_CARD_ID = "card_id";

    private int mShopId;
    private int mCardId;
    /**
     * The shop's client_id column, resolved once in onCreate; cards are matched to the shop by
     * comparing their merchant_id with this value.
     */
    private String mClientId;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FrameLayout frameLayout = new FrameLayout(this);
        // The container gets R.id.container so the fragment transaction below has a target id; no
        // XML layout is inflated.
        frameLayout.setId(R.id.container);
        setContentView(frameLayout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_maps_all);

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing MarketFragment, and adding another would stack a second copy in the container.
        if (bundle == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.container, new MarketFragment());
            trans.commit();
        }

        // A missing extra yields -1, which then goes into the shop URI below as row id -1.
        mShopId = getIntent().getIntExtra(EXTRA_SHOP_ID, -1);
        mCardId = getIntent().getIntExtra(EXTRA_CARD_ID, -1);

        // Reads client_id from the shop row at Shops.CONTENT_URI with the shop id appended.
        mClientId = ProviderHelper.getFirst(getContentResolver(),
                        ContentUris.withAppendedId(ProviderContract.Shops.CONTENT_URI, mShopId),
                        BranchesTable.client_id, null);

        // The progress indicator is shown and hidden by MarketFragment's loader callbacks.
        setSupportProgressBarIndeterminate(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Checks for not-deleted cards whose merchant_id matches the client id and whose template
        // is a discount or loyalty card; the client id is the only selection argument, bound to
        // the ?.
        boolean shopHaveCards = ProviderHelper.hasData(getContentResolver(),
                        ProviderContract.Cards.CONTENT_URI,
                        CardsDbHelper.getNotDeletedCardsCondition() + " AND "
                        + CardsTable.merchant_id + "=? AND " + CardsTable.card_template_type
                        + " IN (" + BaseCard.CardTemplateType.DiscountCard.code() + ", "
                        + BaseCard.CardTemplateType.LoyaltyCard.code() + ")", mClientId);

        // Same filter, but for regular coupons only.
        boolean shopHaveCoupons = ProviderHelper.hasData(getContentResolver(),
                        ProviderContract.Cards.CONTENT_URI,
                        CardsDbHelper.getNotDeletedCardsCondition() + " AND "
                        + CardsTable.merchant_id + "=? AND " + CardsTable.card_template_type
                        + " = " + BaseCard.CardTemplateType.RegularCoupon.code(), mClientId);

        // Each action is added only when matching rows exist, so a shop with neither gets no extra
        // actions.
        if (shopHaveCards) {
            menu.add(Menu.NONE, R.id.card, Menu.NONE, R.string.branch_show_cards_action)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (shopHaveCoupons) {
            menu.add(Menu.NONE, R.id.coupons, Menu.NONE, R.string.branch_show_coupons_action)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
            case R.id.card: {
                    Intent intent;
                    // The shop name becomes the filter text passed to MainActivity's card list.
                    String shopName = ProviderHelper.getFirst(getContentResolver(),
                            ContentUris.withAppendedId(ProviderContract.Shops.CONTENT_URI, mShopId),
                            BranchesTable.name, null);
                    intent = new Intent(this, MainActivity.class);
                    // Cards are addressed by the client id string appended as a path segment,
                    // while coupons below use the numeric shop id appended as an id.
                    intent.setData(Uri.withAppendedPath(MainActivity.Uris.CARD_BY_SHOP_URI, mClientId));
                    intent.putExtra("EXTRA_FILTER_TEXT", shopName);
                    // CLEAR_TOP returns to an existing MainActivity in the task and drops the
                    // activities above it, including this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case R.id.coupons: {
                Intent intent;
                intent = new Intent(this, MainActivity.class);
                intent.setData(ContentUris.withAppendedId(MainActivity.Uris.COUPONS_BY_SHOP_URI, mShopId));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Entry point for opening this screen; the two ids become the extras read in onCreate and by
     * MarketFragment.
     */
    public static void show(Context context, int shopId, int cardId) {

        Intent intent = new Intent(context, MarketActivity.class);
        intent.putExtra(EXTRA_SHOP_ID, shopId);
        intent.putExtra(EXTRA_CARD_ID, cardId);
        context.startActivity(intent);

    }

}
