/*
 * Shows the result of a points tag. updateFragment takes the DataPoint JSON object from
 * ScanTagResultActivity, sets the action-bar title and the points text, and then branches on
 * CanGet. When points may not be granted, it shows the support message as a toast and in a view
 * that opens the feedback form when clicked. Otherwise it adds the points to the locally stored
 * card balance through the content resolver and asks SyncService to sync messages and cards. The
 * fragment's view must already exist when updateFragment runs, since it reads getView().
 */
package com.talnevex.yocard.ui.activity.scan;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.view.EmoToast;

import org.json.JSONObject;

public class PointsReceivedFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_points_received, container);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * A null object is ignored. A missing LoyaltyProgramId gives -1 and a missing NumberOfPoints
     * gives 0, and either value makes addPointsByLoyaltyProgram skip its write. The text shows the
     * raw NumberOfPoints string, which is empty when the key is absent.
     */
    public void updateFragment(JSONObject data) {
        if (data != null) {
            int loyalty_program_id = data.optInt(ScanTagResultActivity.DataPoint.LoyaltyProgramId.name(), -1);
            int points_number = data.optInt(ScanTagResultActivity.DataPoint.NumberOfPoints.name(), 0);
            getSherlockActivity().getSupportActionBar().setTitle(R.string.received_points_title);
            
            View v = getView();
            
            TextView text = (TextView) v.findViewById(R.id.received_points_text);
            text.setText(getString(R.string.scan_tag_points_received_text, data.optString(ScanTagResultActivity.DataPoint.NumberOfPoints.name(), "")));
            
            // CanGet defaults to true, so an object without the key is treated as grantable.
            boolean can_get = data.optBoolean(ScanTagResultActivity.DataTemplate.CanGet.name(), true);
            String support_msg = data.optString(ScanTagResultActivity.DataTemplate.SupportMessage.name());
            
            if (!can_get) {
                EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, support_msg, Toast.LENGTH_LONG).show();
                TextView cantGetErrorView = (TextView) v.findViewById(R.id.cant_get_container);
                cantGetErrorView.setText(support_msg);
                cantGetErrorView.setOnClickListener(mCallFeedbackListeber);
                // The bottom button bar is made visible only on this refused path; the granted
                // path leaves it as the layout set it.
                v.findViewById(R.id.bottom_button_bar).setVisibility(View.VISIBLE);
            } else {
                addPointsByLoyaltyProgram(loyalty_program_id, points_number);
                SyncService.syncMessagesAndCards(getActivity());
            }

        }
    }

    View.OnClickListener mCallFeedbackListeber = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UIUtils.showDefaultFeedbackForm(PointsReceivedFragment.this.getActivity());
        }
    };
    
    /**
     * Skips the write when the program id is -1 or the count is 0. Otherwise it reads
     * point_balance through ProviderHelper.getMax over the cards with that loyalty_program_id,
     * adds the count, and writes the sum to every matching row. For example, a read value of 40
     * plus 15 points stores 55.
     */
    private void addPointsByLoyaltyProgram(int loyalty_program_id, int points_number) {
        if (loyalty_program_id != -1 && points_number != 0) {
            int point_balance = ProviderHelper.getMax(getActivity().getContentResolver(), ProviderContract.Cards.CONTENT_URI, 
                    CardsTable.point_balance, CardsTable.loyalty_program_id + "=?", Integer.toString(loyalty_program_id));
            ContentValues cv = new ContentValues();
            cv.put(CardsTable.point_balance.name(), point_balance + points_number);
            getActivity().getContentResolver().update(ProviderContract.Cards.CONTENT_URI, cv, 
                    CardsTable.loyalty_program_id + "=?", new String[] {Integer.toString(loyalty_program_id)});
        }
    }

    
}
