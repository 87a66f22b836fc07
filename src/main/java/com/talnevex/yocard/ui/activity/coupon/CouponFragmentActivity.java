/*
 * Opens a single coupon in a detail screen, with the coupon URI carried as the intent data. show()
 * builds and starts that intent. onCreate loads the detail layout with an indeterminate window
 * progress bar, and the up button closes the activity.
 */
package com.talnevex.yocard.ui.activity.coupon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;

public class CouponFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);
        setSupportProgressBarIndeterminate(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            //Home (Actionbar, up navigation) button. Do as "back" key pressed
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The fragments in the detail layout read the coupon from the intent's data URI, so the caller
     * passes it here rather than as an extra.
     */
    public static void show(Context ctx, Uri couponUri) {
        Intent intent = new Intent(ctx, CouponFragmentActivity.class);
        intent.setData(couponUri);
        ctx.startActivity(intent);
    }
}
