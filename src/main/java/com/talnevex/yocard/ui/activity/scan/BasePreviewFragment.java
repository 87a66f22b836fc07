/*
 * Previews a scanned tag's data template and submits it to claim the card or coupon behind it. The
 * host calls updateFragment with the template JSON and the scanned tag once the view exists. That
 * call fills the texts, shows the barcode, confirmation-code and points areas the template asks
 * for, and enables Accept only when CanGet allows. Accept validates the inputs, appends any
 * barcode to the tag and sends a CardByTagRequest in a ProgressAsyncTask. The result then either
 * records the card in the QR history and leaves through the subclass hook startMainActivity, hands
 * point data back to the host, or shows a support message. The host activity is cast to
 * ScanTagResultActivity, and a scan button fills the barcode field from CaptureActivity.
 */
package com.talnevex.yocard.ui.activity.scan;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.QRHistoryDbHelper;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.remote.CardByTagRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.addcard.BaseBarcodeFragment;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.activity.scan.ScanTagResultActivity.DataTemplate;
import com.talnevex.yocard.ui.activity.tab.CaptureActivity;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.nineoldandroids.view.ViewPropertyAnimator;

import org.json.JSONObject;

public class BasePreviewFragment extends SherlockFragment implements View.OnClickListener {

    public static final String TAG = BasePreviewFragment.class.getSimpleName();
    private static final boolean AUTO_ACCEPT_YOCARD_CODE = false;
    /**
     * Request code that pairs the barcode scan launched from onClick with its result in
     * onActivityResult.
     */
    protected static final int QR_COMPLETED_REQUEST_CODE = 1;
    /**
     * Tag passed to updateFragment; onClick builds the submitted tag from it, so Accept only works
     * after updateFragment has run with a non-null template.
     */
    private String mScannedTag;
    private View mBarcodeContainer;
    private EditText mBarcodeEditText;
    /**
     * Set from the template's RequiresConfirmationCode flag; it makes the confirmation field
     * mandatory in onClick and is sent with the request.
     */
    private boolean requiresConfirmationCode;
    private EditText mConfirmationCodeEditText;
    private View mConfirmationCodeContainer;
    private TextView mCantGetErrorView;
    private TextView mPointsToReceiveView;
    /**
     * Set from the template's CustomNumber flag; onResult shows an extra success toast when it is
     * true.
     */
    private boolean isCustomNumber = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_card_preview, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All optional areas start hidden; updateFragment reveals the ones the template asks for.
        mBarcodeContainer = view.findViewById(R.id.barcode_container);
        mBarcodeContainer.setVisibility(View.GONE);

        mConfirmationCodeContainer = view.findViewById(R.id.confirmation_code_container);
        mConfirmationCodeContainer.setVisibility(View.GONE);

        mPointsToReceiveView = (TextView) view.findViewById(R.id.points_to_receive);
        mPointsToReceiveView.setVisibility(View.GONE);

        mBarcodeEditText = (EditText) view.findViewById(R.id.barcode);
        mConfirmationCodeEditText = (EditText) view.findViewById(R.id.confirmation_code);
        mCantGetErrorView = (TextView) view.findViewById(R.id.cant_get_container);
        // The cant-get view doubles as a link to the feedback form when the template says the item
        // can't be taken.
        mCantGetErrorView.setOnClickListener(this);

        final View scanBarcode = view.findViewById(R.id.scann_barcode);
        scanBarcode.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View accept = getView().findViewById(R.id.accept);
        // Accept stays disabled until updateFragment receives a template whose CanGet is not
        // false.
        accept.setEnabled(false);

        accept.setOnClickListener(this);
    }


    /**
     * Applies a template, and a null template leaves the view untouched. It must run after
     * onViewCreated, since it reads the views found there. Calling it again only reveals areas and
     * never hides ones an earlier template showed, except the barcode area when CanGet is false.
     */
    public void updateFragment(JSONObject dataTemplate, String tag) {

        if (dataTemplate != null) {
            mScannedTag = tag;
            final View fragmentView = getView();
            final TextView cardNameView = (TextView) fragmentView.findViewById(
                    R.id.card_name);
            cardNameView.setText(dataTemplate.optString(DataTemplate.Name.name(), ""));
            cardNameView.setVisibility(View.VISIBLE);
            cardNameView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

            final TextView cardDescriptionView = (TextView) fragmentView.findViewById(
                    R.id.card_description);
            cardDescriptionView
                    .setText(dataTemplate.optString(DataTemplate.Description.name(), ""));
            cardDescriptionView.setVisibility(View.VISIBLE);
            cardDescriptionView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

            // A missing CanGet counts as true, so only an explicit false blocks the claim.
            final boolean canGet = dataTemplate.optBoolean(DataTemplate.CanGet.name(), true);
            String supportMessage = dataTemplate.optString(DataTemplate.SupportMessage.name());
            BaseCard.CardTemplateType.byCode(dataTemplate.optInt(DataTemplate.TypeId.name(), 2));

            // A custom number means the user must enter a barcode; its type picks the input rules
            // and defaults to CODE_39 when CustomNumberType is missing.
            isCustomNumber = dataTemplate.optBoolean(DataTemplate.CustomNumber.name(), false);
            if(isCustomNumber){
                BaseCard.BarcodeType barcodeType = BaseCard.BarcodeType.byCode(dataTemplate.optInt(DataTemplate.CustomNumberType.name(), BaseCard.BarcodeType.CODE_39.code()));
                // CODE_39 allows up to 80 upper-cased characters passed through the barcode
                // filter, while EAN_13 switches to numeric input and caps the length at 13. Any
                // other type keeps the field's current input rules, but the area is still shown.
                switch (barcodeType) {
                    case CODE_39:
                        mBarcodeEditText.setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(80),
                                    new InputFilter.AllCaps(),
                                    new BaseBarcodeFragment.BarcodeFiler()
                            });
                        break;
                    case EAN_13:
                        mBarcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        mBarcodeEditText.setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(13)
                            });
                }

                mBarcodeContainer.setVisibility(View.VISIBLE);
            }

            requiresConfirmationCode = dataTemplate.optBoolean(DataTemplate.RequiresConfirmationCode.name(), false);
            if (requiresConfirmationCode) {
                mConfirmationCodeContainer.setVisibility(View.VISIBLE);
            }

            // Points default to 0 and only a positive count is shown; for example, 50 is formatted
            // into the scan_tag_points_to_receive string as "50".
            int numberOfPoints = dataTemplate.optInt(DataTemplate.NumberOfPoints.name(), 0);
            if (numberOfPoints > 0) {
                mPointsToReceiveView.setText(getString(R.string.scan_tag_points_to_receive, Integer.toString(numberOfPoints)));
                mPointsToReceiveView.setVisibility(View.VISIBLE);
            }

            final View accept = fragmentView.findViewById(R.id.accept);

            // When the item can't be taken, the support message appears both as a toast and in the
            // clickable cant-get view. The button panel and barcode area are hidden so nothing can
            // be submitted.
            if (!canGet) {
                EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, supportMessage, Toast.LENGTH_LONG)
                        .show();

                mCantGetErrorView.setText(supportMessage);
                mCantGetErrorView.setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.button_panel).setVisibility(View.GONE);
                mBarcodeContainer.setVisibility(View.GONE);
            } else {
                accept.setEnabled(true);
                ViewPropertyAnimator.animate(accept).alphaBy(0).alpha(1);
            }
            // Once the bottom button bar is laid out, the padding view under the scroll content
            // gets the bar's height so the last content isn't covered. The listener then removes
            // itself so this runs on the first layout pass only; removal is skipped on an observer
            // that is no longer alive, because using a dead observer throws.
            final View scrollBottomPadding = fragmentView.findViewById(R.id.bottom_padding_view);
            final View bottomButtonBar = fragmentView.findViewById(R.id.bottom_button_bar);
            bottomButtonBar.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            scrollBottomPadding.getLayoutParams().height = bottomButtonBar
                                    .getHeight();
                            scrollBottomPadding.requestLayout();

                            // Remove listener for onGlobalLayout
                            ViewTreeObserver obs = bottomButtonBar.getViewTreeObserver();
                            if (obs.isAlive()) {
                                obs.removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept: {
                String barcode = mBarcodeEditText.getText().toString();

                // The barcode is required only while its area is visible, that is, for
                // custom-number templates that can be taken; setting an error on the field stops
                // the submission.
                if ((mBarcodeContainer.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(barcode)) {
                    mBarcodeEditText.setError(getString(R.string.err_scan_tag_barcode_empty));
                    break;
                }

                final String confirmationCode = mConfirmationCodeEditText.getText().toString();

                // The confirmation code is required only when the template asked for it.
                if(requiresConfirmationCode && TextUtils.isEmpty(confirmationCode)){
                    mConfirmationCodeEditText.setError(getString(R.string.err_scan_tag_confirmation_code_empty));
                    break;
                }

                // Any non-empty barcode text is appended as a path segment, and a slash is added
                // only if missing: tag abc plus barcode 123 gives abc/123, and abc/ plus 123 gives
                // abc/123 as well.
                String tempTag = mScannedTag;
                if(!TextUtils.isEmpty(barcode)){
                    if(!tempTag.endsWith("/")){
                        tempTag += "/";
                    }
                    tempTag += barcode;
                }

                // Copied to a final local so the anonymous task can read it.
                final String yoTag = tempTag;

                // loadRemotely makes the network call off the main thread, and its outcome arrives
                // in onError or onResult.
                new ProgressAsyncTask<JSONObject>(getActivity()) {
                    @Override
                    protected JSONObject loadRemotely() throws RemoteException {

                        return new CardByTagRequest(yoTag, requiresConfirmationCode, confirmationCode).execute();

                    }

                    @Override
                    public void onError(RemoteException e) {
                        // Events are synced on every error before the code is examined.
                        SyncService.syncEvents(BasePreviewFragment.this.getActivity(), false);

                        boolean isSubscriptonOnlyError;
                        // Code 2007 is the only code routed away from the toast path.
                        switch(e.code){
                            case 2007:
                                isSubscriptonOnlyError = true;
                                break;
                            default:
                                isSubscriptonOnlyError = false;

                        }

                        // Other codes show the server message; 1004 also opens registration with
                        // its skip option turned off.
                        if(!isSubscriptonOnlyError){
                            EmoToast.makeText(getContext(), 2, e.getMessage(), 1).show();
                            switch(e.code){
                                case 1004:
                                    final Intent authIntent = new Intent(BasePreviewFragment.this.getActivity(), RegistrationActivity.class);
                                    authIntent.putExtra("is_need_show_skip_extra", false);
                                    BasePreviewFragment.this.getActivity().startActivity(authIntent);
                                    break;
                            }
                        } else {
                            // For 2007 the main screen's card list is brought forward with the
                            // stack above it cleared, and this activity is finished.
                            final Intent i = new Intent(BasePreviewFragment.this.getActivity(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    |Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                            i.setData(MainActivity.Uris.COMMON_CARDS_URI);
                            BasePreviewFragment.this.startActivity(i);
                            BasePreviewFragment.this.getActivity().finish();
                        }
                    }

                    @Override
                    protected void onResult(JSONObject result) {
                        final Activity activity = BasePreviewFragment.this.getActivity();
                        // ResultType defaults to 1 when absent. Case 1 takes the success path, 2
                        // passes the DataPoint object to the host, 3 shows a support message, and
                        // any other value does nothing.
                        int resultType = result.optInt(CardByTagRequest.CardByTagFields.ResultType.name(), 1);
                        switch (resultType) {
                            case 1:
                                // The host's mQrHistoryUri ends in the history row id; that row is
                                // updated with the returned CardId, then events, messages, cards
                                // and deletions are synced.
                                QRHistoryDbHelper.updateQrCodeCardId(activity.getContentResolver(), (int) ContentUris.parseId(((ScanTagResultActivity) activity).mQrHistoryUri),
                                        result.optInt(CardByTagRequest.CardByTagFields.CardId.name()));
                                SyncService.syncActions(activity, false, SyncEvent.Action.GET_EVENTS, SyncEvent.Action.SYNC_MESSAGES, SyncEvent.Action.SYNC_CARDS, SyncEvent.Action.SEND_DELETE_CARDS);
                                EmoToast.makeText(activity, EmoToast.EMOTION_HAPPY, BasePreviewFragment.this.getString(R.string.qr_code_on_result), Toast.LENGTH_LONG).show();
                                if(isCustomNumber){
                                    EmoToast.makeText(activity, EmoToast.EMOTION_HAPPY, R.string.qr_code_on_result_custom, Toast.LENGTH_LONG).show();
                                }

                                // The host reports RESULT_OK and is finished before
                                // startMainActivity runs with it as context.
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                                startMainActivity(activity);
                                break;
                            case 2:
                                // The keyboard is hidden before the host switches to its points
                                // fragment.
                                hideKeyboard();
                                ((ScanTagResultActivity)activity).switchToPointsFragment(result.optJSONObject(CardByTagRequest.CardByTagFields.DataPoint.name()));
                                break;
                            case 3:
                                final JSONObject dataTemplate = result.optJSONObject(CardByTagRequest.CardByTagFields.DataTemplate.name());
                                // A missing DataTemplate or an empty message shows nothing, and
                                // the screen stays open either way.
                                final String message = dataTemplate == null ? null : dataTemplate.optString(DataTemplate.SupportMessage.name());
                                if (!TextUtils.isEmpty(message)) {
                                    EmoToast.makeText(activity, EmoToast.EMOTION_SAD, message, Toast.LENGTH_LONG).show();
                                }

                                break;

                        }
                    }
                }.execute();
                break;
            }
            case R.id.scann_barcode:{
                final Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // The scan result comes back to onActivityResult under QR_COMPLETED_REQUEST_CODE.
                startActivityForResult(intent, QR_COMPLETED_REQUEST_CODE);
                break;
            }
            case R.id.cant_get_container:{
                UIUtils.showDefaultFeedbackForm(getActivity());
                break;
            }
        }
    }

    /**
     * Hides the soft keyboard only when one of the two fields has focus, checking the confirmation
     * field first; otherwise nothing happens.
     */
    protected void hideKeyboard() {
        if (mConfirmationCodeEditText.hasFocus()) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mConfirmationCodeEditText.getWindowToken(), 0);
        } else if(mBarcodeEditText.hasFocus()){
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mBarcodeEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan for this request code updates the field. Its QrCode extra
        // replaces the barcode text, which onClick will later append to the tag.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case QR_COMPLETED_REQUEST_CODE:{
                    final String barCode = data.getStringExtra("QrCode");
                    data.getStringExtra("extra_format");
                    mBarcodeEditText.setText(barCode);
                    break;
                }
            }
        }
    }
    /**
     * Hook that onResult calls after a successful claim, with the finishing host activity as
     * context; the base version does nothing.
     */
    public void startMainActivity(Context context){
        // Subclasses open the matching main screen
    }
}
