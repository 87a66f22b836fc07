/*
 * Confirms a points withdrawal, as one step inside WithdrawPointsFragmentActivity. It reads the
 * amount from its arguments and shows it; Done runs a blocking task that makes a transaction code
 * and, if the device is online, sends the withdrawal to the server. The result decides whether the
 * card balance is lowered locally and whether a pending redeem is stored for later. After every
 * attempt the host is asked to show the final fragment with the code.
 */
package com.talnevex.yocard.ui.activity.point;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.PointsDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.WithdrawPointsRequest;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.Utils;

import java.security.SecureRandom;

public class ConfirmationFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key for the amount; when it is absent the amount defaults to 0.
     */
    public static final String POINTS_TO_WITHDRAWN = "points_to_withdrawn";

    private int mPointsToWithdrawn = 0;
    private int mVerificationCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_points_confirmation, null, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up on the host activity, not on this fragment's own view.
        getActivity().findViewById(R.id.cancel).setOnClickListener(this);
        getActivity().findViewById(R.id.done).setOnClickListener(this);

        mPointsToWithdrawn = getArguments().getInt(POINTS_TO_WITHDRAWN, 0);

        TextView pointsView = (TextView) getActivity().findViewById(R.id.points_to_withdrawn);
        pointsView.setText(mPointsToWithdrawn + "");

        getActivity().findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                ((WithdrawPointsFragmentActivity) getActivity()).goBach(this);
                break;

            case R.id.done:
                new WithdrawPointsTask(getActivity()).execute();
                break;

            case R.id.close:
                getActivity().finish();
                break;

            default:
        }
    }

    /**
     * The host builds the final screen from the amount and this transaction code.
     */
    private void withdrawnPoints(String transactionCode) {
        ((WithdrawPointsFragmentActivity) getActivity()).loadFinalFragment(mPointsToWithdrawn, transactionCode);
    }

    class PinWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() != 0) {
                int pin = Integer.parseInt(s.toString());
                if (pin == mVerificationCode) {
                } else {
                }
            }
        }
    }

    /**
     * Captures the online state and the transaction code in loadRemotely so that onResult can act
     * on them.
     */
    class WithdrawPointsTask extends UiBlockingAsyncTask<Boolean> {
        private boolean mInternerConnected;
        private Context mContext;
        private String mTransactionCode;

        public WithdrawPointsTask(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected Boolean loadRemotely() throws RemoteException {
            SecureRandom rand = new SecureRandom();
            // nextInt(8999) gives 0..8998, so the code is always four digits, 1000..9998.
            mTransactionCode = Integer.toString(rand.nextInt(8999) + 1000);

            // When offline, no request is sent and the task returns false.
            mInternerConnected = Utils.checkInternet(mContext, Constants.ConnectionType.all.ordinal());
            if (mInternerConnected) {
                int loyaltyProgramId = ((WithdrawPointsFragmentActivity) getActivity()).getCard().loyaltyProgramId;
                return new WithdrawPointsRequest(loyaltyProgramId, mPointsToWithdrawn, "", mTransactionCode).execute();
            }

            return false;
        }

        @Override
        protected void onResult(Boolean aBoolean) {
            // The balance is lowered when the server accepted the withdrawal or when the device
            // was offline; e.g. a balance of 500 with 120 withdrawn becomes 380 on the card and in
            // the database. A connected but rejected request leaves the balance unchanged.
            if(aBoolean || !mInternerConnected){
                Card card = ((WithdrawPointsFragmentActivity) getActivity()).getCard();
                int newPointsBalance = card.getPointsBalance() - mPointsToWithdrawn;
                card.setPointsBalance(newPointsBalance);

                CardsDbHelper.updateCardPointsBalance(ConfirmationFragment.this.getActivity().getContentResolver(),
                        card.getId(), newPointsBalance);
            }

            // Any false result, offline or rejected, stores a pending redeem with the same amount
            // and code and tells the user it will be redeemed once online.
            if(!aBoolean){
                PointsDbHelper.addPointsToRedeem(ConfirmationFragment.this.getActivity().getContentResolver(),
                        ((WithdrawPointsFragmentActivity) getActivity()).getCard().loyaltyProgramId,
                        mPointsToWithdrawn, "", mTransactionCode);

                Toast.makeText(mContext, R.string.points_redeem_when_online, Toast.LENGTH_SHORT).show();
            }
            // Reached in every case, so the final screen always shows the generated code.
            withdrawnPoints(mTransactionCode);
        }
    }
}
