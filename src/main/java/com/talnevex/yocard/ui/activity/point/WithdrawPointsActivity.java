/*
 * A single-screen withdrawal for one card. It loads the card by an id extra, shows a random
 * four-digit code, and enables Accept only while the typed code equals it. Accept asks for
 * confirmation and then runs a blocking task that sends the typed amount and typed code to the
 * server; on success it shows a toast and starts a sync of messages and cards.
 */
package com.talnevex.yocard.ui.activity.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.WithdrawPointsRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;

import java.security.SecureRandom;

public class WithdrawPointsActivity extends Activity {

    /**
     * Launch with show(), which sets this extra; without it the activity closes.
     */
    private static final String EXTRA_CARD_ID = "card_id";
    private int mPointBalance;

    private int mPointsToWithdraw;
    private int mVerificationCode;
    private Card mCard;

    private EditText mVerificationPinEdit;
    private TextView mVerificationPinView;
    private TextView mPointsAmountView;
    private EditText mWithdrawPointsView;
    private Button mAcceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_withdraw_points);

        Intent intent = getIntent();
        // -1 marks a missing extra. The return stops the rest of onCreate, which needs the card.
        int cardId = intent.getIntExtra(EXTRA_CARD_ID, -1);
        if(cardId == -1){
            finish();
            return;
        }

        mCard = CardsDbHelper.getCard(getContentResolver(), cardId);
        mPointBalance = mCard.getPointsBalance();
        mPointsToWithdraw = 0;

        SecureRandom rand = new SecureRandom();
        // The code falls in 1000..9998 and is shown in the transaction code view.
        mVerificationCode = rand.nextInt(8999) + 1000;

        mVerificationPinView = (TextView) findViewById(R.id.transaction_code);
        mVerificationPinView.setText(mVerificationCode + "");

        mVerificationPinEdit = (EditText) findViewById(R.id.verification_code);
        mVerificationPinEdit.addTextChangedListener(new PinWatcher());

        mPointsAmountView = (TextView) findViewById(R.id.curent_point_amount);
        mPointsAmountView.setText(mCard.getPointsBalance() + "");

        mWithdrawPointsView = (EditText) findViewById(R.id.withdraw_points);
        mWithdrawPointsView.addTextChangedListener(new WithdrawWatcher());

        mAcceptButton = (Button) findViewById(R.id.accept);
        // Stays disabled until PinWatcher sees the matching code.
        mAcceptButton.setEnabled(false);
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
            // Empty text disables the accept button. Any non-empty value is compared as a
            // number against the code shown.
            if (s.length() != 0) {
                int pin = Integer.parseInt(s.toString());
                // The comparison is numeric, so with 4821 shown, "482" keeps Accept disabled,
                // while "4821" or "04821" enables it.
                if (pin == mVerificationCode) {
                    mAcceptButton.setEnabled(true);
                } else {
                    mAcceptButton.setEnabled(false);
                }
                checkAccessToAccept();
            } else {
                mAcceptButton.setEnabled(false);
            }
        }
    }

    class WithdrawWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() != 0) {
                int withdrawPoints = Integer.parseInt(s.toString());

                // A value above the balance only sets an error; e.g. with a balance of 300, typing
                // 350 shows "Not enough!". The field and Accept stay as they are.
                if (withdrawPoints > mPointBalance) {
                    mWithdrawPointsView.setError("Not enough!");
                }
            }
        }
    }

    public void onClick(View v){
        switch (v.getId()) {
            case R.id.accept:
                // An empty amount shows an error and skips the confirmation dialog.
                if (mWithdrawPointsView.getText().length() == 0) {
                    mWithdrawPointsView.setError("Enter amount");
                    break;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Withdraw " + mWithdrawPointsView.getText().toString() + " points?");
                // The request starts only from OK; the cancel button has no listener, so it just
                // closes the dialog.
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WithdrawPointsTask(WithdrawPointsActivity.this).execute();
                    }
                });
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                alertDialogBuilder.create().show();
                break;
            case R.id.decline:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Static launcher that puts the card id under the key onCreate reads.
     */
    public static void show(Context context, int cardId){
        Intent intent = new Intent(context, WithdrawPointsActivity.class);
        intent.putExtra(EXTRA_CARD_ID, cardId);
        context.startActivity(intent);
    }

    public void checkAccessToAccept(){
    }


    class WithdrawPointsTask extends UiBlockingAsyncTask<Boolean> {

        private Context mContext;
        public WithdrawPointsTask(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected Boolean loadRemotely() throws RemoteException {
            // The amount and code are read from the fields when the task runs, not when OK was
            // tapped; the typed code is sent as the transaction code.
            int pointValue = Integer.parseInt(mWithdrawPointsView.getText().toString());
            String transactionCode = mVerificationPinEdit.getText().toString();

            return new WithdrawPointsRequest(mCard.loyaltyProgramId, pointValue, "", transactionCode).execute();
        }

        @Override
        protected void onResult(Boolean aBoolean) {
            // A false result produces no message and no sync.
            if(aBoolean){
                Toast.makeText(mContext, "Withdraw success!", Toast.LENGTH_SHORT).show();
                SyncService.syncMessagesAndCards(mContext);
            }
        }
    }
}
