/*
 * Shows the result of a withdrawal: the amount from its arguments as a plural string, the
 * transaction code, and the device's current time. Both Done and Close finish the host activity.
 */
package com.talnevex.yocard.ui.activity.point;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnevex.yocard.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WithdrawnFinishFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys that the host fills; a missing amount defaults to 0.
     */
    public static final String POINTS_TO_WITHDRAWN = "points_to_withdrawn";
    public static final String TRANSACTION_CODE = "transaction_code";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_points_final, null, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().findViewById(R.id.done).setOnClickListener(this);

        int pointsToWithdrawn = getArguments().getInt(POINTS_TO_WITHDRAWN, 0);
        String transactionCode = getArguments().getString(TRANSACTION_CODE);

        TextView tw = (TextView) getActivity().findViewById(R.id.points_withdrawn_result);
        // The count picks the plural form and also fills the number, e.g. 1 and 5 can use
        // different wording.
        tw.setText(getResources().getQuantityString(R.plurals.points_withdrawn_result, pointsToWithdrawn, pointsToWithdrawn));

        TextView transactionCodeView = (TextView) getActivity().findViewById(R.id.transaction_code);
        // Concatenating with "" shows a missing code as the text "null".
        transactionCodeView.setText(transactionCode + "");

        TextView transactionTimeView = (TextView) getActivity().findViewById(R.id.transaction_time);
        // The time is the local clock when this screen is built, in 24-hour form, e.g. 14:05:09.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        transactionTimeView.setText(sdf.format(new Date()));

        getActivity().findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Done and Close share this listener, and either one ends the whole activity.
        getActivity().finish();
    }
}
