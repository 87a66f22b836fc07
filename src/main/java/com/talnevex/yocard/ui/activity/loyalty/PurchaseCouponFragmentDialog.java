/*
 * Shows a confirmation dialog for buying one loyalty coupon, decides from the point balance
 * whether the purchase is allowed, and sends the purchase request. newInstance stores the coupon's
 * local _id. onActivityCreated reads that coupon row, keeps the loyalty and coupon server ids for
 * PurchaseCouponTask, sets the title and summary, and starts LoadImage. On a true result the task
 * sets the program's card to OPEN, starts an event sync, shows a toast and closes the dialog.
 */
package com.talnevex.yocard.ui.activity.loyalty;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.remote.PurchaseCouponRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.view.EmoToast;

public class PurchaseCouponFragmentDialog extends DialogFragment implements View.OnClickListener {
	private static final String COUPON_ID = "couponId";

	private ImageView mIconView;

	/**
	 * Last image hash requested; LoadImage reads this field rather than its execute parameter.
	 */
	private String mImageHash;
	/**
	 * Both server ids come from the coupon row and are sent in PurchaseCouponRequest; the loyalty
	 * id also locates the card after purchase.
	 */
	private Integer mLoyaltyServerId;
	private Integer mCouponServerId;

	public static PurchaseCouponFragmentDialog newInstance(long couponId) {
		PurchaseCouponFragmentDialog f = new PurchaseCouponFragmentDialog();

		Bundle args = new Bundle();
		// The id is narrowed to int, so it must fit in int range to round-trip.
		args.putInt(COUPON_ID, (int) couponId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_purchase_coupon, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Gives -1 when the argument is absent.
		int couponId = getArguments().getInt(COUPON_ID, -1);

		View v = getView();
		v.findViewById(R.id.close).setOnClickListener(this);
		v.findViewById(R.id.done).setOnClickListener(this);

		mIconView = (ImageView) v.findViewById(R.id.icon);

		TextView titleView = (TextView) v.findViewById(R.id.title);
		TextView summaryView = (TextView) v.findViewById(R.id.attention_summary);

		ContentResolver resolver = getActivity().getContentResolver();
		ContentValues couponData = ProviderHelper.getRow(resolver,
				ProviderContract.LoyaltyCoupons.CONTENT_URI, new TableField[] {
						LoyaltyProgramCouponsTable.name,
						LoyaltyProgramCouponsTable.price,
						LoyaltyProgramCouponsTable.image_hash,
						LoyaltyProgramCouponsTable.loyalty_server_id,
						LoyaltyProgramCouponsTable.threshould,
						LoyaltyProgramCouponsTable.server_id
				}, BaseColumns._ID + "=?", Integer.toString(couponId));
		
		mLoyaltyServerId = couponData.getAsInteger(LoyaltyProgramCouponsTable.loyalty_server_id.name());
		mCouponServerId = couponData.getAsInteger(LoyaltyProgramCouponsTable.server_id.name());
		
		// Price and threshold are unboxed, so the coupon row must hold non-null values for both.
		int price = couponData.getAsInteger(LoyaltyProgramCouponsTable.price.name());
		int threshold = couponData.getAsInteger(LoyaltyProgramCouponsTable.threshould.name());
		
		// The balance is the highest point_balance among cards whose loyalty_program_id equals the
		// coupon's loyalty server id.
		int balance = ProviderHelper.getMax(resolver, ProviderContract.Cards.CONTENT_URI,
				CardsTable.point_balance, CardsTable.loyalty_program_id + "=?", couponData.getAsString(LoyaltyProgramCouponsTable.loyalty_server_id.name()));

		// Example: balance 120, threshold 100, price 150 is refused. Since 120 is not below 100,
		// the message shows price 150 and balance 120. With balance 50, threshold 100, price 30,
		// the threshold 100 is shown.
		boolean canPurchase = balance >= threshold && balance >= price;
		if(canPurchase) {
			titleView.setText(R.string.purchase_coupon_allowed_title);
			summaryView.setText(getString(R.string.purchase_coupon_summary,
					couponData.getAsString(LoyaltyProgramCouponsTable.name.name()), price));
		} else {
			titleView.setText(R.string.purchase_coupon_disallowed_title);
			if(threshold != 0 && balance < threshold) {
				summaryView.setText(getString(R.string.purchase_coupon_threshold_error, threshold, balance));
			} else {
				summaryView.setText(getString(R.string.purchase_coupon_threshold_error, price, balance));
			}
			// Disabling done keeps purchaseCoupon from running when the balance is short.
			v.findViewById(R.id.done).setEnabled(false);
		}

		String imageHash = couponData.getAsString(LoyaltyProgramCouponsTable.image_hash.name());
		// The image is reloaded only when the hash is non-empty and differs from the last one; the
		// old drawable is cleared first.
		if(!TextUtils.isEmpty(imageHash) && !imageHash.equals(mImageHash)) {
			mImageHash = imageHash;
			mIconView.setImageDrawable(null);
			new LoadImage().execute(mImageHash);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.close:
			dismiss();
			break;
		case R.id.done:
			purchaseCoupon();
			break;
		}
	}
	
	private void purchaseCoupon() {
		new PurchaseCouponTask(getActivity()).execute();
	}
	
	class PurchaseCouponTask extends UiBlockingAsyncTask<Boolean> {

		public PurchaseCouponTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean loadRemotely() throws RemoteException {
			// The boolean returned by the request decides whether onResult does anything.
			return new PurchaseCouponRequest(mLoyaltyServerId, mCouponServerId).execute();
		}

		@Override
		protected void onResult(Boolean result) {
			if(result) {
				ContentResolver resolver = getContext().getContentResolver();
				// cardId stays -1 when no card id comes back, since Integer.parseInt throws
				// NumberFormatException on null or non-numeric text.
				int cardId = -1;
				try {
					cardId = Integer.parseInt(ProviderHelper.getFirst(resolver,
							ProviderContract.Cards.CONTENT_URI, CardsTable._id, CardsTable.loyalty_program_id + "=?",
							Integer.toString(mLoyaltyServerId)));
				} catch (NumberFormatException e) {
					// no card joined to this loyalty program
				}
				// Both 0 and -1 are treated as no card, so the status update is skipped.
				if(cardId != 0 && cardId != -1) {
					CardsDbHelper.updateCardStatus(resolver, cardId, Card.State.OPEN);
				}
				
				// Starts an event sync so local data reflects the purchase.
				SyncService.syncEvents(getContext(), false);
				
                EmoToast.makeText(getContext(), 1,
                        R.string.coupon_purchased_message,
                        Toast.LENGTH_LONG).show();
				PurchaseCouponFragmentDialog.this.dismiss();
			}
		}
		
	}
	
	private class LoadImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// The cache is tried first. If it misses and SyncHelper reports a successful download,
			// the cache is read again; a null result leads onPostExecute to show the empty-coupon
			// placeholder.
			Bitmap couponImage = ImageUtilities.getCachedCouponImage(getActivity(), mImageHash);
			if(couponImage == null && SyncHelper.loadCouponImage(getActivity(), mImageHash)) {
				couponImage = ImageUtilities.getCachedCouponImage(getActivity(), mImageHash);
			}

			return couponImage;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result == null) {
				mIconView.setImageResource(R.drawable.img_empty_coupon);
			} else {
				mIconView.setImageBitmap(result);
			}
		}

	}
}
