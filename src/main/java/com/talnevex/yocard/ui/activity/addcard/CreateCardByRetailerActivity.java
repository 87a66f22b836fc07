/*
 * Screen for starting a new card from a retailer. A chosen retailer, received through
 * RetailerSelectedListener, opens CreateCardByTemplateActivity with that client's id, while the
 * layout's button opens EditCardActivity directly. A help overlay with the retailer-list text is
 * shown when the screen is created.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.activity.help.HelpLayerActivity;
import com.talnevex.yocard.ui.activity.retailer.ClientsListFragment;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;

public class CreateCardByRetailerActivity extends BaseFragmentActivity implements ClientsListFragment.RetailerSelectedListener {

    private static final String TAG = "CreateCardByRetailerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_card_by_retailer);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CreateCardByRetailerActivity.this, EditCardActivity.class));
            }
        });

        HelpLayerActivity.show(this,
                getString(R.string.help_at_start_retailer_list),
                TAG, false);
    }

    @Override
    public void onRetailerSelected(int clientId, String clientName) {
        Intent intent = new Intent(this, CreateCardByTemplateActivity.class);
        intent.putExtra("extra_client_id", clientId);
        startActivity(intent);
    }
}
