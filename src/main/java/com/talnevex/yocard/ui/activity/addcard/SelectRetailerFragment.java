/*
 * Runs the step of adding a card where the user picks the retailer, types a description and
 * chooses whether to upload the card. It reads and writes the UserCard held by AddCardActivity.
 * The description and the upload checkbox write back on every change. Picking a retailer from
 * ClientsListActivity stores the client id and name, and for ids other than 0 and -1 also the
 * barcode format, then tells the host through ClientChangedListener. The host activity must be an
 * AddCardActivity that implements that interface. newInstance sets the step number, which the
 * saved state keeps across recreation and the header shows.
 */
package com.talnevex.yocard.ui.activity.addcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ClientsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.ui.activity.retailer.ClientsListActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;

public class SelectRetailerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SelectRetailerFragment.class.getSimpleName();

    private static final String DATA_CLIENT_ID = "client_id";
    private static final String STATE_STEP = "step";

    /**
     * Set in onAttach to the host activity, and used to report a newly chosen client.
     */
    private ClientChangedListener mClientChangeListener;

    /**
     * Kept in a field rather than in arguments, so after recreation it comes back only from the
     * saved state read in onActivityCreated.
     */
    private int mStep;

    /**
     * This is a Button, not a text field: tapping it opens the retailer list, and it shows the
     * chosen retailer's name and logo.
     */
    private Button mBranchEditText;
    private EditText mDescEditText;

    interface ClientChangedListener {
        void onClientChanged(int clientId);
    }

    void setStep(int stepOrder) {
        this.mStep = stepOrder;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STEP, mStep);
    }

    public static Fragment newInstance(int stepOrder, boolean isEditMode) {
        SelectRetailerFragment f = new SelectRetailerFragment();
        f.setStep(stepOrder);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_add_card_retailer_fragment, null, false);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here at attach time with a clear
            // message, rather than later when a client is picked.
            mClientChangeListener = (ClientChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity should implement ClientChangedListener!");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // mStep is passed as the default, so a missing key keeps the value already set.
            mStep = savedInstanceState.getInt(STATE_STEP, mStep);
        }

        UserCard userCard = ((AddCardActivity) getActivity()).getUserCard();
        // Looks up the client for the card's stored id. With no match, the branch button keeps its
        // layout text and gets no logo.
        BaseClient cardClient = ClientsDbHelper.getClient(getActivity().getContentResolver(), userCard.getClientId());

        View view = getView();

        mDescEditText = (EditText) view.findViewById(R.id.description);
        mDescEditText.setText(userCard.getDescription());
        // The watcher is added after setText, so filling in the saved description does not write
        // it back into the card.
        mDescEditText.addTextChangedListener(mTextWatcher);

        mBranchEditText = (Button) view.findViewById(R.id.branch);
        mBranchEditText.setOnClickListener(this);
        if (cardClient != null) {
            mBranchEditText.setText(cardClient.getName());
            setRetailerImage(cardClient.logoHash);
        }

        CheckBox uploadToServerCheckbox = (CheckBox) view.findViewById(R.id.upload_to_server);
        uploadToServerCheckbox.setChecked(userCard.isUploadToServer());
        // Toggling the checkbox updates the card's upload flag straight away.
        uploadToServerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserCard userCard = ((AddCardActivity) getActivity()).getUserCard();
                userCard.setUploadToServer(isChecked);
            }
        });

        initStepTitle(view);
    }

    private void initStepTitle(View view) {
        TextView stepOrderView = (TextView) view.findViewById(R.id.step_order);
        stepOrderView.setText(getString(R.string.add_card_screen_step, mStep));

        TextView stepTitle = (TextView) view.findViewById(R.id.step_title);
        stepTitle.setText(R.string.add_card_screen_retailer_title);

        Button nextButton = (Button) view.findViewById(R.id.step_button);
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(this);
    }

    private void getBranch(){
        Intent intent = new Intent(getActivity(), ClientsListActivity.class);
        // The result comes back through onActivityResult under GET_BRANCH, which is request code
        // 1.
        startActivityForResult(intent, GET_BRANCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_BRANCH:
                    // The picked client's name and id arrive in the "client" and "client_id"
                    // extras; getInt gives 0 if the id is absent.
                    String clientName = data.getExtras().getString("client");
                    int clientId = data.getExtras().getInt("client_id");

                    UserCard userCard = ((AddCardActivity) getActivity()).getUserCard();
                    mBranchEditText.setText(clientName);
                    // Reads the logo hash from the clients table by id, then swaps the button
                    // icon, or clears it when there is no hash.
                    String logoHash = ProviderHelper.getField(getActivity().getContentResolver(),
                            ProviderContract.Clients.CONTENT_URI, ClientsTable.logoHash, Integer.toString(clientId));
                    setRetailerImage(logoHash);

                    userCard.setClientId(clientId);
                    userCard.setCardName(clientName);

                    // Ids 0 and -1 skip the barcode lookup and leave the card's format unchanged.
                    // For any other id, the client's barcode type code is read by _id and mapped
                    // to a format through BaseCard.BarcodeType.
                    if (clientId != 0 && clientId != -1) {
                        int barcodeType = ProviderHelper.getMax(getActivity().getContentResolver(), ProviderContract.Clients.CONTENT_URI,
                                ClientsTable.barcodeTypeId, ClientsTable._id + "=?", Integer.toString(clientId));
                        userCard.barcodeFormat = BaseCard.BarcodeType.byCode(barcodeType).format();
                    }

                    // The host is told only after the card is updated, so it already sees the new
                    // id, name and format.
                    if (mClientChangeListener != null) {
                        mClientChangeListener.onClientChanged(clientId);
                    }
                    break;
            }
        }
    }

    private void setRetailerImage(String logoHash) {
        // Only the left drawable at index 0 is replaced; the top, right and bottom drawables are
        // read here and set back unchanged.
        Drawable[] compoundDrawables = mBranchEditText.getCompoundDrawables();
        if (TextUtils.isEmpty(logoHash)) {
            compoundDrawables[0] = null;
        } else {
            // A logo missing from the image cache clears the icon, the same as an empty hash.
            FastBitmapDrawable cacheImage = ImageUtilities.getCacheImage(getActivity(), logoHash);
            if (cacheImage != null) {
                Bitmap bitmap = cacheImage.getBitmap();
                int dstHeight = Utils.fromDipToPx(getActivity(), 35);
                // The width keeps the logo's aspect ratio at the fixed height. For example, a
                // 200x100 logo with a 70 px target height becomes 200*70/100 = 140 px wide;
                // multiplying before dividing keeps integer division from losing precision.
                int dstWidth = bitmap.getWidth() * dstHeight / bitmap.getHeight();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
                compoundDrawables[0] = new BitmapDrawable(scaledBitmap);
            } else {
                compoundDrawables[0] = null;
            }
        }

        mBranchEditText.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1],
                compoundDrawables[2], compoundDrawables[3]);
    }

    @Override
    public void onClick(View v) {
        // The next button and the branch button share this handler and are told apart by view id.
        switch (v.getId()) {
            case R.id.step_button:
                ((AddCardActivity) getActivity()).nextStep();
                break;
            case R.id.branch:
                getBranch();
                break;
        }
    }

    /**
     * Request code for the retailer list. As a final int set to a constant, it can serve as a
     * switch case label.
     */
    private final int GET_BRANCH = 1;

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            UserCard userCard = ((AddCardActivity) getActivity()).getUserCard();
            // Every edit writes the whole current text into the card, so the card always holds the
            // latest description.
            userCard.setDescription(s.toString());
        }
    };
}
