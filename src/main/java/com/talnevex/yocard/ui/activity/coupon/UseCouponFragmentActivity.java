/*
 * Activity that shows UseCouponConfirmFragment filling the window. Callers use showForResult,
 * which turns a card id into a provider URI, puts it in the intent data and starts this activity
 * for a result. onCreate passes that URI to the fragment. The caller receives RESULT_OK on back
 * press and when the fragment's countdown closes the activity.
 */
package com.talnevex.yocard.ui.activity.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.base.BaseFragmentWraperActivity;

public class UseCouponFragmentActivity extends BaseFragmentWraperActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Stretches the window to full size; setPadding takes raw pixels.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        findViewById(R.id.container).setPadding(20, 20, 20, 20);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);

            ft.add(R.id.container,
                    UseCouponConfirmFragment.newInstance(getIntent().getData()));

            ft.commit();
        }
    }

    public void loadFinalFragment() {

    }

    public void goBach(Fragment from) {

        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    public static void showForResult(Activity activity, int cardId, int code) {
        Intent i = new Intent(activity, UseCouponFragmentActivity.class);
        i.setData(ProviderContract.Cards.buildUri(Integer.toString(cardId)));
        activity.startActivityForResult(i, code);
    }
    
    /**
     * The fragment overload starts from the fragment, so the result reaches the fragment's
     * onActivityResult.
     */
    public static void showForResult(Fragment fragment, int cardId, int code) {
        Intent i = new Intent(fragment.getActivity(), UseCouponFragmentActivity.class);
        i.setData(ProviderContract.Cards.buildUri(Integer.toString(cardId)));
        fragment.startActivityForResult(i, code);
    }
}
