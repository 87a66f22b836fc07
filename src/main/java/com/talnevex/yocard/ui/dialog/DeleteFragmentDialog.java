/*
 * Asks the user to confirm removal of a card, category or coupon, and runs the deletion through
 * TaskManager. The card id comes from the arguments set by show. onCreateView loads the card row
 * from the content provider and builds the title, icon and button text from the card's type,
 * template and loyalty link. The fragment is itself the task listener: cancel and the task results
 * go through onSuccess or onError, which notify the caller's listener and then dismiss.
 */
package com.talnevex.yocard.ui.dialog;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseCard.CardTemplateType;
import com.talnevex.yocard.entries.BaseCard.Type;
import com.talnevex.yocard.ui.loading.RemoteTaskListener;
import com.talnevex.yocard.ui.loading.TaskManager;
import com.talnevex.yocard.ui.tools.Utils;

/**
 * Dialog to confirm card removing
 * 
 */
public class DeleteFragmentDialog extends DialogFragment implements
        View.OnClickListener, RemoteTaskListener<Boolean> {

    private static final String EXTRA_CARD_ID = "extra_card_id";

    private RemoteTaskListener<Boolean> mListener;

    private int mCardId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_delete_card, container,
                false);

        Button confirmBttn = (Button) root.findViewById(R.id.ok);
        confirmBttn.setOnClickListener(this);
        root.findViewById(R.id.cancel).setOnClickListener(this);

        mCardId = getArguments().getInt(EXTRA_CARD_ID, -1);

        Uri uri = ContentUris.withAppendedId(ProviderContract.Cards.CONTENT_URI,
                mCardId);
        
        // The row is read on the calling thread while the view is built, and its columns decide
        // the wording below.
        ContentValues values = ProviderHelper.getRow(getActivity().getContentResolver(),
                uri, null, null);

        Type cardType = Type.byCode(values.getAsInteger(CardsTable.card_type.name()));
        CardTemplateType templateType = CardTemplateType.byCode(values.getAsInteger(CardsTable.card_template_type.name()));
        String name = values.getAsString(CardsTable.name.name());
        Integer loyaltyId = values.getAsInteger(CardsTable.loyalty_program_id.name());
        
        Integer cardTemplateType = values.getAsInteger(CardsTable.card_template_type.name());
        
        // For a card linked to a loyalty program, unless it is a regular coupon, the displayed
        // name becomes the program's name. The program is found by matching its server_id to the
        // card's loyalty_program_id.
        if (loyaltyId != null && loyaltyId > 0 && cardTemplateType != CardTemplateType.RegularCoupon.code()) {
            name = ProviderHelper.getFirst(getActivity().getContentResolver(), ProviderContract.Loyalties.CONTENT_URI, LoyaltyProgramTable.name, LoyaltyProgramTable.server_id + "=?", values.getAsString(CardsTable.loyalty_program_id.name()));
        }
        
        String title = null;
        
        TextView titleView = (TextView) root.findViewById(R.id.title);
        // Examples of the title choice: a category named Food gives delete_category_title with
        // Food. A regular coupon with no name gives the plain delete text followed by a question
        // mark. A non-coupon card with loyalty id 5 gives delete_loyalty_title, the offer icon and
        // the leave label on the confirm button.
        switch (cardType) {
        case CATEGORY:
            if (TextUtils.isEmpty(name)) {
                title = getString(R.string.delete) + "?";
            } else {
                title = getString(R.string.delete_category_title, name);
            }
            break;

        default:
            
            if (templateType == CardTemplateType.RegularCoupon) {
                if (TextUtils.isEmpty(name)) {
                    title = getString(R.string.delete) + "?";
                } else {
                    title = getString(R.string.delete_coupon_title, name);
                }
            } else {
                loyaltyId = values.getAsInteger(CardsTable.loyalty_program_id.name());
                if (loyaltyId != null && loyaltyId > 0) {
                    // If the name is empty, the literal word card is used inside the loyalty
                    // title.
                    title = getString(R.string.delete_loyalty_title, TextUtils.isEmpty(name) ? "card" : name);
                    ((ImageView) root.findViewById(R.id.icon)).setImageResource(R.drawable.ic_offer_big);
                    
                    confirmBttn.setText(R.string.leave);
                } else {
                    if (TextUtils.isEmpty(name)) {
                        title = getString(R.string.delete) + "?";
                    } else {
                        title = getString(R.string.delete_card_title, name);
                    }
                }
            }
            break;
        }

        titleView.setText(title);

        return root;
    }

    public void setListener(RemoteTaskListener<Boolean> l) {
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel reuses onSuccess with false, so the listener hears a negative result and
                // the dialog is dismissed along the same path.
                onSuccess(false);
                break;

            case R.id.ok:
                // The dialog stays open while the deletion runs. TaskManager reports back to this
                // fragment through onSuccess or onError.
                TaskManager.getInstance(getActivity()).deleteCard(mCardId, this);
                break;
        }
    }

    public static void show(FragmentActivity activity, int cardId,
            RemoteTaskListener<Boolean> l) {
        DeleteFragmentDialog d = new DeleteFragmentDialog();

        Bundle args = new Bundle();
        args.putInt(EXTRA_CARD_ID, cardId);

        d.setArguments(args);
        d.setListener(l);

        // If the fragment manager refuses to show the dialog, for example after the activity has
        // saved its state, the exception message is logged and no dialog appears.
        try {
            d.show(activity.getSupportFragmentManager(),
                    "DeleteFragmentDialog");
        } catch (IllegalStateException sse) {
            Utils.appendLog(activity, sse.getMessage());
        }
    }

    @Override
    public void onSuccess(Boolean result) {
        if (mListener != null) {
            mListener.onSuccess(result);
        }

        dismiss();
    }

    @Override
    public void onError(Exception error) {
        // Errors are passed on unchanged, and the dialog closes just as it does on success.
        if (mListener != null) {
            mListener.onError(error);
        }

        dismiss();
    }


}
