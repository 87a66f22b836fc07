/*
 * Runs a two-step flow in one dialog. First the user enters a phone number, which must have at
 * least 9 characters and start with 093, 93, 063 or 63. The number is normalized with the code
 * shown in mCodeView and sent as a phone identifier through UpdateIdentifierRequest. On success
 * the dialog switches in place to a code-entry step and saves the phone and an ask flag to
 * preferences, so a later showDialog with askPin true opens straight at that step. The code is
 * sent with ConfirmIdentifierRequest; success clears the flag, syncs events, shows a happy toast
 * and dismisses. mAskPin decides what the single button does and whether dismissing shows a
 * reminder.
 */
package com.talnevex.yocard.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.pref.PreferencesProvider;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.customer.ConfirmIdentifierRequest;
import com.talnevex.yocard.remote.customer.UpdateIdentifierRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.tools.IdentifierUtils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class AskLifeNumberDialog extends QueueDialog implements View.OnClickListener
{
    private static final String EXTRA_ASK_PIN = "extra_ask_pin";
    /**
     * This is the raw input length before normalization: "931234567" has 9 characters and passes
     * the check.
     */
    private static final int MIN_NUMBER_LENGHT = 9;

    /**
     * False means the number-entry step and true means the code-entry step.
     */
    private boolean mAskPin;

    private TextView mDescriptionView;
    private TextView mTitleView;
    private TextView mDoneView;
    private EditText mIdentifierView;
    private TextView mCodeView;
    private EditText mConfirmationCodeView;
    private CheckBox mDoNotshowCheckbox;
    /**
     * This is loaded from preferences in onCreateView and replaced by the normalized phone after a
     * successful update.
     */
    private String mPhoneToConfirm;

    public static AskLifeNumberDialog showDialog(FragmentManager fragmentManager, boolean askPin)
    {
        final AskLifeNumberDialog frag = new AskLifeNumberDialog();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_ASK_PIN, askPin);
        frag.setArguments(args);
        frag.show(fragmentManager, "AskLifeNumberDialog");
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before onCreateDialog builds the dialog with it.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Setting the width on the attributes here, before the dialog is shown, makes it span the
        // screen width.
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_ask_life_number, container, false);
        mDescriptionView = (TextView) root.findViewById(R.id.description);
        mTitleView = (TextView) root.findViewById(R.id.title);

        mDoneView = (TextView) root.findViewById(R.id.done);
        mIdentifierView = (EditText) root.findViewById(R.id.identifier);
        mCodeView= (TextView) root.findViewById(R.id.phone_code);

        mConfirmationCodeView = (EditText) root.findViewById(R.id.confirmation_code);
        mDoNotshowCheckbox = (CheckBox) root.findViewById(R.id.do_not_show);
        mDoNotshowCheckbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // A checked box means do not ask again, so the stored flag is the inverse of
                // isChecked.
                PreferencesProvider.Application.setAskLifeConfirmationCode(getActivity(), !isChecked);
            }
        });

        mDoneView.setOnClickListener(this);

        // This has to be read before switchToPin, whose description text includes this phone.
        mPhoneToConfirm = PreferencesProvider.Application
                .AskLifeConfirmationPhone.get(getActivity());
        mAskPin = getArguments().getBoolean(EXTRA_ASK_PIN, false);
        if (mAskPin)
        {
            // No fade is used when the dialog opens directly at the code step.
            switchToPin(false);
        }
        else switchToIdentifier();

        return root;
    }

    @Override
    public void onClick(View v)
    {
        // One button serves both steps, and mAskPin picks the action.
        if (mAskPin) sendPin();
        else addLifeNumber();
    }

    private void addLifeNumber()
    {
        final String identifierTmp = mIdentifierView.getText().toString();
        if (TextUtils.isEmpty(identifierTmp))
        {
            mIdentifierView.setError(getString(R.string.err_user_identifier_not_valid));
        }
        else if (identifierTmp.length() < MIN_NUMBER_LENGHT) {
            mIdentifierView.setError(getString(R.string.err_user_identifier_not_valid));
        }
        else
        {
            // The prefixes are checked on the raw text. "0931234567" matches 093 and "631234567"
            // matches 63, but "0501234567" gets err_not_life_number.
            final boolean isLife = identifierTmp.startsWith("093") ||
                    identifierTmp.startsWith("93") || identifierTmp.startsWith("063")
                    || identifierTmp.startsWith("63");
            if (!isLife)
            {
                mIdentifierView.setError(getString(R.string.err_not_life_number));
            }
            else
            {
                final String phone = IdentifierUtils.normalizePhone(mCodeView.getText().toString(), identifierTmp);
                new ProgressAsyncTask<Boolean>(getActivity()) {


                    @Override
                    protected Boolean loadRemotely() throws RemoteException
                    {
                        final Identifier identifier = new Identifier(phone, Identifier.Type.Phone.code());
                        identifier.setConfirmationType(2);
                        return new UpdateIdentifierRequest(User.get(), identifier).execute();
                    }

                    @Override
                    protected void onResult(Boolean result)
                    {
                        // If the result is false, the dialog stays on the number step and mAskPin
                        // stays false.
                        if (result)
                        {
                            // mAskPin must flip before switchToPin, so the next tap sends the code
                            // and dismissing no longer shows the reminder.
                            mAskPin = true;
                            mPhoneToConfirm = phone;

                            // The stored phone and ask flag let a later dialog resume at the code
                            // step.
                            PreferencesProvider.Application.AskLifeConfirmationPhone.set(AskLifeNumberDialog.this.getActivity(), phone);
                            PreferencesProvider.Application.setAskLifeConfirmationCode(AskLifeNumberDialog.this.getActivity(), true);

                            switchToPin(true);
                        }
                    }
                }.execute();
            }
        }
    }

    private void switchToPin(boolean withAnimation)
    {
        mDescriptionView.setText(getString(R.string.life_confirmation_code_description, mPhoneToConfirm));
        mTitleView.setText(R.string.life_confirmation_code_title);
        mDoneView.setText(R.string.life_confirmation_code_button);
        mConfirmationCodeView.setVisibility(View.VISIBLE);
        mDoNotshowCheckbox.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps these views' space in the layout, so both steps have
        // the same size.
        mIdentifierView.setVisibility(View.INVISIBLE);
        mCodeView.setVisibility(View.INVISIBLE);

        if (withAnimation)
        {
            // Each playTogether call adds one animator with no ordering between them, so all four
            // fades start at once.
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(mConfirmationCodeView, "alpha", 0f, 1f));
            set.playTogether(ObjectAnimator.ofFloat(mDoNotshowCheckbox, "alpha", 0f, 1f));
            set.playTogether(ObjectAnimator.ofFloat(mIdentifierView, "alpha", 1f, 0f));
            set.playTogether(ObjectAnimator.ofFloat(mCodeView, "alpha", 1f, 0f));
            set.start();
        }
    }

    private void switchToIdentifier()
    {
        mDescriptionView.setText(R.string.life_add_identifier_description);
        mTitleView.setText(R.string.life_add_identifier_title);
        mDoneView.setText(R.string.life_add_identifier_button);
        mConfirmationCodeView.setVisibility(View.INVISIBLE);
        mDoNotshowCheckbox.setVisibility(View.INVISIBLE);
        mIdentifierView.setVisibility(View.VISIBLE);
        mCodeView.setVisibility(View.VISIBLE);
    }

    private void sendPin()
    {
        final String confirmCode = mConfirmationCodeView.getText().toString();
        // An empty code reuses the identifier error message.
        if (TextUtils.isEmpty(confirmCode)) mConfirmationCodeView.setError(getString(R.string.err_user_identifier_not_valid));
        else
        {
            // The phone is copied to a final local so the background task can use it.
            final String phone = mPhoneToConfirm;
            if (TextUtils.isEmpty(phone))
            {
                Toast.makeText(getActivity(), getString(R.string.err_general) + " Phone is empty!", Toast.LENGTH_LONG).show();
                return;
            }
            new ProgressAsyncTask<Boolean>(getActivity()) {

                @Override
                protected Boolean loadRemotely() throws RemoteException
                {
                    return new ConfirmIdentifierRequest(phone, confirmCode).execute();
                }

                @Override
                protected void onResult(Boolean result)
                {
                    if (result)
                    {
                        // Clearing the flag stops the code step from being offered again.
                        PreferencesProvider.Application.setAskLifeConfirmationCode(AskLifeNumberDialog.this.getActivity(), false);
                        SyncService.syncEvents(AskLifeNumberDialog.this.getActivity(), false);
                        EmoToast.makeText(AskLifeNumberDialog.this.getActivity(), EmoToast.EMOTION_HAPPY, R.string.life_success_join_message, Toast.LENGTH_LONG).show();
                        AskLifeNumberDialog.this.dismiss();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The reminder appears only when the user leaves during the number step. After a
        // successful update mAskPin is true, so it is skipped.
        if (!mAskPin)
            EmoToast.makeText(getActivity(), R.string.life_dismiss_dialog_message, Toast.LENGTH_LONG).show();
        super.onDismiss(dialog);
    }
}
