/*
 * Runs a points withdrawal for one card, whose id comes in the intent that show builds. onCreate
 * loads the card and stacks the amount step over an empty fragment container. It also draws a
 * random code that the user must type back before accept is enabled. onClick checks the amount and
 * swaps ConfirmationFragment into the container. From there the fragments call back into goBach,
 * getCard and loadFinalFragment, all of which work on the same container and mAmountStep.
 */
package com.talnevex.yocard.ui.activity.point;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;

import java.security.SecureRandom;

/**
 * Points withdrawal in steps: the amount (with the code shown on screen typed back, as in
 * WithdrawPointsActivity), then ConfirmationFragment, which sends it, then WithdrawnFinishFragment.
 * The fragments look their views up through the activity, so the fragment container comes first
 * in the hierarchy and the amount step is hidden while a fragment is shown.
 */
public class WithdrawPointsFragmentActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Key of the card id extra; show writes it and onCreate reads it.
     */
    private static final String EXTRA_CARD_ID = "card_id";

    private Card mCard;
    /**
     * Code shown on screen that must be typed back; drawn once per onCreate.
     */
    private int mVerificationCode;

    private View mAmountStep;
    private EditText mWithdrawPointsView;
    private EditText mVerificationPinEdit;
    private Button mAcceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, -1 comes back and the activity closes without loading any card.
        int cardId = getIntent().getIntExtra(EXTRA_CARD_ID, -1);
        if (cardId == -1) {
            finish();
            return;
        }
        mCard = CardsDbHelper.getCard(getContentResolver(), cardId);

        // The container is added before the amount step, so FrameLayout draws the amount step
        // above it, and a lookup through the activity reaches the container's views first.
        FrameLayout root = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        root.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mAmountStep = getLayoutInflater().inflate(R.layout.activity_withdraw_points, root, false);
        root.addView(mAmountStep);
        // After recreation, super.onCreate has already restored any fragment in the container, so
        // the amount step starts hidden instead of covering it.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            mAmountStep.setVisibility(View.GONE);
        }
        setContentView(root);

        // nextInt(8999) gives 0 to 8998, so the code is always four digits, from 1000 to 9998.
        mVerificationCode = new SecureRandom().nextInt(8999) + 1000;
        ((TextView) mAmountStep.findViewById(R.id.transaction_code)).setText(mVerificationCode + "");
        ((TextView) mAmountStep.findViewById(R.id.curent_point_amount)).setText(mCard.getPointsBalance() + "");

        mWithdrawPointsView = (EditText) mAmountStep.findViewById(R.id.withdraw_points);
        mVerificationPinEdit = (EditText) mAmountStep.findViewById(R.id.verification_code);
        // mAcceptButton is assigned further down; the watcher only runs on later edits, by which
        // time it is set.
        mVerificationPinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The typed text is compared as a number, so accept is enabled only when the value
                // equals mVerificationCode, and stays disabled while the field is empty.
                mAcceptButton.setEnabled(s.length() != 0 && Integer.parseInt(s.toString()) == mVerificationCode);
            }
        });

        mAcceptButton = (Button) mAmountStep.findViewById(R.id.accept);
        mAcceptButton.setEnabled(false);
        mAcceptButton.setOnClickListener(this);
        mAmountStep.findViewById(R.id.decline).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                String text = mWithdrawPointsView.getText().toString();
                // An empty field counts as 0, which the check below rejects. With a balance of
                // 500, entering 600 or 0 shows the error and nothing is sent.
                int points = text.length() == 0 ? 0 : Integer.parseInt(text);
                if (points <= 0 || points > mCard.getPointsBalance()) {
                    mWithdrawPointsView.setError("Not enough!");
                    break;
                }
                ConfirmationFragment fragment = new ConfirmationFragment();
                Bundle args = new Bundle();
                args.putInt(ConfirmationFragment.POINTS_TO_WITHDRAWN, points);
                fragment.setArguments(args);
                // The amount step is hidden by hand because it is not a fragment and a replace
                // transaction would not touch it.
                mAmountStep.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                break;
            case R.id.decline:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the confirmation step and shows the amount step again.
     */
    public void goBach(Fragment fragment) {
        // The amount step's fields keep what was typed, so going back shows the same amount and
        // code.
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        mAmountStep.setVisibility(View.VISIBLE);
    }

    public void loadFinalFragment(int points, String transactionCode) {
        WithdrawnFinishFragment fragment = new WithdrawnFinishFragment();
        Bundle args = new Bundle();
        args.putInt(WithdrawnFinishFragment.POINTS_TO_WITHDRAWN, points);
        args.putString(WithdrawnFinishFragment.TRANSACTION_CODE, transactionCode);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the final step go in even after the activity's state has
        // been saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    public Card getCard() {
        return mCard;
    }

    public static void show(Context context, int cardId) {
        Intent intent = new Intent(context, WithdrawPointsFragmentActivity.class);
        intent.putExtra(EXTRA_CARD_ID, cardId);
        context.startActivity(intent);
    }
}
