/*
 * Hosts an OffersFragment that receives the intent extras as arguments. On first creation, when
 * the intent names an offer, it also opens that offer's detail pager.
 */
package com.talnevex.yocard.ui.activity.offer;

import android.os.Bundle;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

public class OffersActivity extends BaseFragmentWraperActivity {

    public static final String EXTRA_OFFER_DB_ID = "extra_offer_db_id";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after recreation, so the fragment is not added again and the detail screen does
        // not open a second time.
        if (null == savedInstanceState) {
            OffersFragment offersFragment = new OffersFragment();
            offersFragment.setArguments(getIntent().getExtras());
            setFragment(offersFragment);
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(EXTRA_OFFER_DB_ID)) {
                String dbId = extras.getString(EXTRA_OFFER_DB_ID);
                // An empty filter means the detail pager holds all offers.
                OfferDetailActivity.show(this, ProviderContract.Offer.buildUri(dbId), "");
            }
        }
    }

}
