/*
 * Shows a no-title dialog fragment that reports a coupon's activation period and closes when its
 * done button is pressed. Callers build it through newInstance, which packs the name and the start
 * and end times (epoch milliseconds) into the fragment arguments. onCreateView reads them back and
 * picks one of three formatted messages, depending on which times are non-zero.
 */
package com.talnevex.yocard.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnevex.yocard.R;

import java.text.DateFormat;
import java.util.Date;

public class ExpireCouponFragmentDialog extends DialogFragment {

    public static final String COUPON_NAME = "coupon_name";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";

    /**
     * Values travel in the arguments Bundle rather than in fields, so the framework can restore
     * them when it re-creates the fragment.
     */
    public static ExpireCouponFragmentDialog newInstance(String copuonName, long start, long end) {
        ExpireCouponFragmentDialog newFragment = new ExpireCouponFragmentDialog();
        Bundle args = new Bundle();
        args.putString(COUPON_NAME, copuonName);
        args.putLong(START_TIME, start);
        args.putLong(END_TIME, end);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog and its view are built, or it has no
        // effect.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_coupon_expired, container, false);
        // Zero means "no bound", both when arguments are missing and when the caller passed 0.
        long start = 0;
        long end = 0;
        Bundle args = getArguments();
        if (args != null) {
            args.getString(COUPON_NAME);
            start = args.getLong(START_TIME);
            end = args.getLong(END_TIME);
        }
        // The format uses the default locale and date style.
        DateFormat df = DateFormat.getDateInstance();
        String activationText = "";
        // For example, start=0 and end>0 yields "to <end date>"; if both are zero, none of the
        // branches runs and the text stays empty.
        if (start != 0 && end != 0) {
            activationText = getActivity().getString(R.string.coupon_activation_from_to,
                    df.format(new Date(start)), df.format(new Date(end)));
        } else if (start == 0 && end != 0) {
            activationText = getActivity().getString(R.string.coupon_activation_to,
                    df.format(new Date(end)));
        } else if (start != 0 && end == 0) {
            activationText = getActivity().getString(R.string.coupon_activation_from,
                    df.format(new Date(start)));
        }
        TextView activationTextView = (TextView) v
                .findViewById(R.id.activation_text);
        activationTextView.setText(activationText);
        v.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

}
