/*
 * Confirmation screen for redeeming a coupon. onActivityCreated reads the coupon row from the
 * "uri" argument and shows its code and name. It also writes the row's QR reference and card id
 * back into the arguments bundle, which is the state it shares with the redeem task. It then
 * starts a 180-second countdown that closes the activity with RESULT_OK, starts a loader that
 * draws the code as a QR or barcode image, and runs UseCouponTask to redeem the coupon and mark
 * the row for deletion. The Facebook and Twitter buttons post a message naming the coupon and,
 * when one is found, the client.
 */
package com.talnevex.yocard.ui.activity.coupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.remote.RedeemCouponRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.social.Facebook;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.TwitterApp;
import com.talnevex.yocard.ui.loading.ProgressAsyncTask;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.ui.view.ProgressWheel;
import com.talnevex.yocard.util.QrUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class UseCouponConfirmFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "UseCouponConfirmFragment";
    /**
     * Keys written into the arguments bundle in onActivityCreated and read back when UseCouponTask
     * is built.
     */
    public static final String REDEEM_QR_CODE = "redeem_qr_code";
    public static final String REDEEM_COUPON_ID = "coupon_id";
    public static final String REDEEM_CODE = "redeem_code";
    private Uri mCouponUri;
    private ContentResolver mResolver;
    private static final int QR_CODE_LOAD = 1;
    private CountDownTimer mCountDownTimer;
    private ProgressWheel mCustomProgress;
    private String mCouponName;
    private String mClientName;
    /**
     * Read from the row's merchant_id column; it stays 0 if the row is missing, and both share
     * methods skip the client lookup unless it is above 0.
     */
    private int mServerClientId;

    public static Fragment newInstance(Uri uri) {

        Fragment f = new UseCouponConfirmFragment();

        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent, so the view gets no layout params from a container; the next
        // line sets them explicitly.
        View v = inflater.inflate(R.layout.fragment_use_coupon_confirmation, null, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        View v = getView();
        v.findViewById(R.id.share_facebook).setOnClickListener(this);
        v.findViewById(R.id.share_twitter).setOnClickListener(this);

        mCouponUri = null;
        if (getArguments() != null) {
            mCouponUri = getArguments().getParcelable("uri");
        }

        // Without a URI the activity finishes, and no timer, loader or task is started.
        if (mCouponUri == null) {
            getActivity().finish();
        } else {

            mResolver = getActivity().getContentResolver();
            Cursor cursor = mResolver.query(mCouponUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if merchant_id is absent; the other columns use
                    // getColumnIndex, which returns -1 instead.
                    mServerClientId = cursor.getInt(cursor.getColumnIndexOrThrow(CardsTable.merchant_id.name()));
                    String couponCode = cursor.getString(cursor
                            .getColumnIndex(CardsTable.number.name()));
                    TextView codeView = (TextView) v.findViewById(R.id.redeem_coupon_code);
                    codeView.setText(couponCode);
                    String qrCode = cursor.getString(cursor.getColumnIndex(CardsTable.qr_code_ref.name()));
                    // If the cursor has no row, these keys are never put, so UseCouponTask is
                    // built with id 0 and a null hash.
                    getArguments().putString(REDEEM_QR_CODE, qrCode);
                    getArguments().putInt(REDEEM_COUPON_ID, cursor.getInt(cursor.getColumnIndex(CardsTable.card_id.name())));
                    mCouponName = cursor.getString(cursor.getColumnIndex(CardsTable.name.name()));
                    mClientName = cursor.getString(cursor.getColumnIndex(CardsTable.client_name.name()));
                    TextView nameView = (TextView) v.findViewById(R.id.coupon_name);
                    nameView.setText(mCouponName);
                }
                cursor.close();
            }
            mCustomProgress = (ProgressWheel) v.findViewById(R.id.custom_progress);
            mCustomProgress.setTextColor(Color.BLACK);
            mCustomProgress.setTextSize(getResources().getDimensionPixelSize(
                    R.dimen.coupon_countdown_text_size));
            // The starting label matches the 180-second countdown below.
            mCustomProgress.setText("" + 180);

            // 180 * 1000 = 180000 ms, ticking every 500 ms. Each tick labels the wheel with whole
            // seconds left: 179600 ms truncates to "179". Each tick also advances the wheel once.
            mCountDownTimer = new CountDownTimer(180 * 1000, 500) {

                @Override
                public void onTick(long millisUntilFinished) {

                    Utils.logError(getTag(),
                            "millisUntilFinished: " + millisUntilFinished
                                    + ", "
                                    + mCustomProgress.getProgress());

                    mCustomProgress.incrementProgress(""
                            + (int) (millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {

                    // When time runs out, the activity closes with RESULT_OK.
                    close();
                }
            };
            mCountDownTimer.start();

            initQrCodeLoader();
            new UseCouponTask(getActivity(), getArguments().getInt(REDEEM_COUPON_ID),
                    getArguments().getString(REDEEM_QR_CODE)).execute();
        }
    }

    private void close() {

        FragmentActivity activity = getActivity();
        // Sets the same OK result that the host activity sets on back press, so the caller sees OK
        // either way.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void onStop() {

        // the timer is only created when a coupon uri was supplied
        if (mCountDownTimer != null) {
            // Cancelling stops the ticks and keeps onFinish from closing the activity after the
            // fragment stops; nothing in this class restarts the timer.
            mCountDownTimer.cancel();
        }
        super.onStop();
    }

    private void initQrCodeLoader() {

        getLoaderManager().initLoader(QR_CODE_LOAD, getArguments(),
                new LoaderManager.LoaderCallbacks<Bitmap>() {

                    @Override
                    public Loader<Bitmap> onCreateLoader(int loader, Bundle args) {

                        // Reads the code settings from the same row again on the calling thread.
                        ContentValues values = ProviderHelper.getRow(getActivity()
                                        .getContentResolver(), mCouponUri,
                                new TableField[]{
                                        CardsTable.qr_code_ref,
                                        CardsTable.code_type,
                                        CardsTable.barcode_format,
                                        CardsTable.number,
                                        CardsTable.full_number
                                },
                                null);

                        BaseCard.CodeType codeType = BaseCard.CodeType.byCode(values
                                .getAsInteger(CardsTable.code_type.toString()));

                        // Enum valueOf throws if the stored format name matches no BarcodeFormat
                        // constant.
                        BarcodeFormat format = BarcodeFormat.valueOf(values
                                .getAsString(CardsTable.barcode_format.toString()));

                        String fullNumber = values
                                .getAsString(CardsTable.full_number.toString());

                        // The image encodes full_number, while the text view shows number.
                        return new QrCodeLoader(getActivity(), codeType, format, fullNumber);
                    }

                    @Override
                    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {

                        ImageView qrCodeImageView = (ImageView) getView().findViewById(
                                R.id.redeem_qr_code);
                        // The bitmap is null when barcode encoding failed, which leaves the image
                        // empty; the spinner is hidden in both cases.
                        qrCodeImageView.setImageBitmap(bitmap);
                        getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);

                    }

                    @Override
                    public void onLoaderReset(Loader<Bitmap> loader) {

                    }
                }).forceLoad();
    }

    private static class QrCodeLoader extends AsyncTaskLoader<Bitmap> {

        private String mCode;
        private final BaseCard.CodeType mCodeType;
        private final BarcodeFormat mBarcodeFormat;

        public QrCodeLoader(Context context, BaseCard.CodeType codeType, BarcodeFormat barcodeFormat,
                String code) {

            super(context);
            mCode = code;
            mCodeType = codeType;
            mBarcodeFormat = barcodeFormat;
        }

        @Override
        public Bitmap loadInBackground() {

            Resources res = getContext().getResources();
            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            // Screen width in pixels sizes the image. A QR code is square, while a barcode is half
            // as tall: 1080 gives 1080x1080 or 1080x540.
            int imageWigth = displayMetrics.widthPixels;

            Bitmap bitmap = null;
            switch (mCodeType) {
                case QR_CODE:
                    bitmap = QrUtils.createYoTag(getContext(), mCode, imageWigth, imageWigth);
                    break;
                default:
                    try {
                        bitmap = QrUtils.createYoBarcode(getContext(), mBarcodeFormat, mCode,
                                imageWigth, imageWigth / 2, false);
                    } catch (WriterException e) {
                        // On a WriterException the failure is logged and null is returned.
                        Utils.logError(TAG, e);
                    }
                    break;
            }

            return bitmap;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.share_facebook:
                facebookPost();
                break;
            case R.id.share_twitter:
                twitterPost();
                break;

            default:
                break;
        }
    }

    public void facebookPost() {

        Facebook facebook = new Facebook(getActivity(), "", "");
        Bundle params = new Bundle();
        params.putString("link", Config.YOCARD_MAIN_URL);
        params.putString("picture", "http://coupons.example/Images/install-tag.jpg");
        String clientName = null;
        // The client name is looked up by server id, with the id concatenated into the selection.
        // Unlike twitterPost, mClientName is not consulted here.
        if (mServerClientId > 0) {
            clientName = ProviderHelper.getFirst(mResolver, ProviderContract.Clients.CONTENT_URI,
                    ClientsTable.name,
                    ClientsTable.server_id + "=" + mServerClientId);
        }
        String message = null;
        // With no client name, a different message string that takes only the coupon name is used.
        if (TextUtils.isEmpty(clientName)) {
            message = getString(R.string.redeem_coupon_post_without_client, mCouponName);
        } else {
            message = getString(R.string.redeem_coupon_post, mCouponName, clientName);
        }
        params.putString("message", message);
        // An indeterminate, non-cancelable dialog; each of the three listener callbacks dismisses
        // it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                null, getString(R.string.remote_data_loading), true, false);
        facebook.postWithGraph(params, new Social.DialogListener() {

            @Override
            public void onError(String message) {

                progressDialog.dismiss();
                // The toast uses the application context from App.get() rather than the activity.
                EmoToast.makeText(App.get(), EmoToast.EMOTION_SAD, message, Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onComplete(Bundle values) {

                progressDialog.dismiss();
                EmoToast.makeText(App.get(), EmoToast.EMOTION_HAPPY,
                        getString(R.string.thank_you), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onCancel() {

                progressDialog.dismiss();

            }
        });
    }

    private void twitterPost() {

        TwitterApp twitter = new TwitterApp(getActivity(), "", "");
        // Uses the client name read from the row first and falls back to a lookup only when it is
        // empty and a server id is known; the lookup passes the id as a selection argument.
        String clientName = mClientName;
        if (TextUtils.isEmpty(clientName) && mServerClientId > 0) {
            clientName = ProviderHelper.getFirst(mResolver,
                    ProviderContract.Clients.CONTENT_URI,
                    ClientsTable.name,
                    ClientsTable.server_id + "=?", Integer.toString(mServerClientId));
        }
        String message = null;
        if (TextUtils.isEmpty(clientName)) {
            message = getString(R.string.redeem_coupon_twitter_post_without_client,
                    mCouponName);
        } else {
            message = getString(R.string.redeem_coupon_twitter_post, mCouponName, clientName);
        }
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                null, getString(R.string.remote_data_loading), true, false);
        twitter.silentTwit(message, new Social.DialogListener() {

            @Override
            public void onError(String message) {

                progressDialog.dismiss();
                EmoToast.makeText(App.get(), EmoToast.EMOTION_SAD, message, Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onComplete(Bundle values) {

                progressDialog.dismiss();
                // Unlike the Facebook success toast, no emotion argument is given.
                EmoToast.makeText(App.get(), getString(R.string.thank_you), Toast.LENGTH_LONG)
                        .show();

            }

            @Override
            public void onCancel() {

                progressDialog.dismiss();

            }
        });
    }

    /**
     * Non-static, because onResult updates the fragment's mCouponUri.
     */
    class UseCouponTask extends ProgressAsyncTask<Boolean> {

        private Context mContext;
        private int mCouponId;
        private String mCouponHash;
        private boolean mInternerConnected;

        public UseCouponTask(Context context, int couponId, String couponHash) {

            super(context);
            mContext = context;
            mCouponId = couponId;
            mCouponHash = couponHash;
        }

        @Override
        protected Boolean loadRemotely() throws RemoteException {

            // Connectivity is checked first; when offline, the result is false and no request is
            // sent.
            mInternerConnected = Utils.checkInternet(mContext,
                    Constants.ConnectionType.all.ordinal());
            return mInternerConnected ? new RedeemCouponRequest(mCouponId, mCouponHash)
                    .execute()
                    : Boolean.valueOf(false);
        }

        @Override
        protected void onResult(Boolean result) {

            // The row is marked redeemed and pending deletion when the server confirms or the
            // device is offline. Online with a false result leaves it unchanged. Traced: online
            // true updates and shows no toast; offline updates and shows a toast; online false
            // shows a toast only.
            if (result || !mInternerConnected) {
                ContentResolver resolver = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CardsTable.Status.name(),
                        Card.State.PENDING_TO_DELETE.code());
                values.put(CardsTable.redeemed.name(), true);
                resolver.update(mCouponUri, values, null, null);
            }

            if (!result) {
                EmoToast.makeText(mContext, EmoToast.EMOTION_HAPPY,
                        R.string.coupon_will_be_redeemed_soon,
                        Toast.LENGTH_SHORT).show();
            }

            // Sync is requested in every case, so a pending row can be sent later.
            SyncService.syncEvents(mContext, false);

        }

    }
}
