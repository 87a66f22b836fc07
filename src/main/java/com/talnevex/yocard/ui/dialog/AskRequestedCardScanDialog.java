/*
 * Asks what to do with a requested card's data, which arrives as a Parcelable argument. For type
 * 1, yes opens ScanTagResultActivity with the tag hash. For any other type, yes stores the
 * identifier locally as Email if it contains "@" and as Phone otherwise, requests a
 * SEND_USER_IDENTIFIERS sync and shows a happy toast. Type 2 also relabels the buttons, hides the
 * image and fills the description from the identifier and template name. Both buttons end by
 * dismissing.
 */
package com.talnevex.yocard.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.IdentifiersDbHelper;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.remote.GetRequestedCardRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.TextUtil;

public class AskRequestedCardScanDialog extends QueueDialog implements View.OnClickListener
{

    /**
     * This is the argument key under which showDialog stores the RequestedCardData.
     */
    public static final String EXTRA_CARD_DATA = "extra_card_hash";

    private GetRequestedCardRequest.RequestedCardData mScannedData;

    public static AskRequestedCardScanDialog showDialog(FragmentManager fragmentManager,
                                                        GetRequestedCardRequest.RequestedCardData data)
    {
        final AskRequestedCardScanDialog frag = new AskRequestedCardScanDialog();

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CARD_DATA, data);
        frag.setArguments(args);
        frag.show(fragmentManager, "AskRequestedCardScanDialog");

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_ask_requested_card_scan, container, false);
        final TextView noBtn = (TextView) root.findViewById(R.id.no);
        noBtn.setOnClickListener(this);
        final TextView yesBtn = (TextView) root.findViewById(R.id.yes);
        yesBtn.setOnClickListener(this);
        // The data is read back from the arguments on every view creation, so it is still
        // available after the fragment is recreated.
        mScannedData  = getArguments().getParcelable(EXTRA_CARD_DATA);
        // type 2: requested identifier
        if (mScannedData.type == 2)
        {
            noBtn.setText(R.string.cancel);
            yesBtn.setText(R.string.user_add_new_identifier);
            root.findViewById(R.id.image).setVisibility(View.GONE);
            final TextView descriptionView = (TextView) root.findViewById(R.id.description);
            // The placeholders {identifier} and {templateName} are paired in order with
            // mScannedData.identifier and mScannedData.templateName.
            descriptionView.setText(TextUtil.replaceAll(getString(R.string.ask_requested_card_identifier_text),
                    new String[]{"{identifier}", "{templateName}"}, new String[]{mScannedData.identifier, mScannedData.templateName}));
        }
        return root;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.no: dismiss(); break;
            case R.id.yes:
                // type 1: scanned tag hash
                if (mScannedData.type == 1)
                    ScanTagResultActivity.show(getActivity(), mScannedData.tagHash);
                else
                {
                    final Identifier identifier = new Identifier(mScannedData.identifier,
                            mScannedData.identifier.contains("@") ? Identifier.Type.Email.code() : Identifier.Type.Phone.code());
                    IdentifiersDbHelper.addIdentifier(getActivity().getContentResolver(), identifier);
                    // The identifier is saved locally first, and the sync action then sends the
                    // user's identifiers.
                    SyncService.syncActions(getActivity(), false,  SyncEvent.Action.SEND_USER_IDENTIFIERS);
                    EmoToast.makeText(getActivity(), EmoToast.EMOTION_HAPPY, getString(R.string.message_after_new_identifier_added, mScannedData.identifier), Toast.LENGTH_LONG).show();
                }
                // The dialog dismisses after either yes branch.
                dismiss();
                break;
        }
    }
}
