/*
 * Asks whether a card should be given as a gift. The message and both button labels depend on a
 * card template code passed in the arguments. show builds the dialog, stores the code and attaches
 * the listener. The close button reports onShareCard and the done button reports onGiftCard, and
 * either one then dismisses.
 */
package com.talnevex.yocard.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseCard;

/******************************************************************************
 * Dialog, that asks about present or - donate card.                           *
 * 																			  *
 ******************************************************************************/
public class AskAboutGiftFragmentDialog extends BaseFragmentDialog {
	/**
	 * This is the argument key for the integer template code that show stores and onViewCreated
	 * reads.
	 */
	private static final String EXATRA_CARD_TYPE = "exatra_card_type";
	private OnGiftCardListener mListener;

	public AskAboutGiftFragmentDialog() {
		super();

	}

	@Override
	public int getViewResId() {
		return R.layout.fragment_ask_about_gift_dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final TextView negativeButton = (TextView) view.findViewById(R.id.close);
		negativeButton.setOnClickListener(this);
		final TextView positiveButton = (TextView) view.findViewById(R.id.done);
		positiveButton.setOnClickListener(this);

		final TextView messageView = (TextView) view.findViewById(R.id.attention_summary);

		// If the argument is missing, -1 is passed to byCode.
		int templateTypeCode = getArguments().getInt(EXATRA_CARD_TYPE, -1);
		final BaseCard.CardTemplateType templateType = BaseCard.CardTemplateType.byCode(templateTypeCode);
		// Template types other than the three handled here keep whatever text the layout defines.
		switch (templateType) {
			case DiscountCard:
				messageView.setText(R.string.gift_discount_card_ask);
				negativeButton.setText(R.string.no_gift_discount_card_btn);
				positiveButton.setText(R.string.yes_gift_discount_card_btn);
				break;
			case LoyaltyCard:
				messageView.setText(R.string.gift_card_ask);
				negativeButton.setText(R.string.no_gift_card_btn);
				positiveButton.setText(R.string.yes_gift_card_btn);
				break;
			case RegularCoupon:
				messageView.setText(R.string.gift_coupon_ask);
				negativeButton.setText(R.string.no_gift_coupon_btn);
				positiveButton.setText(R.string.yes_gift_coupon_btn);
				break;
		}
	}

	public void setListener(OnGiftCardListener listener) {
		mListener = listener;
	}

	public static void show(FragmentManager fragmentManager, OnGiftCardListener listener, int cardType) {
		AskAboutGiftFragmentDialog dialog = new AskAboutGiftFragmentDialog();
		Bundle args = new Bundle();
		args.putInt(EXATRA_CARD_TYPE, cardType);
		dialog.setArguments(args);
		// The listener is held only in mListener and not in the arguments. A fragment recreated by
		// the system therefore has none, and both buttons then only dismiss.
		dialog.setListener(listener);
		dialog.show(fragmentManager, "AskAboutGiftFragmentDialog");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// The close (negative) button maps to onShareCard, not to a plain cancel.
			case R.id.close:
				if (mListener != null) {
					mListener.onShareCard();
				}
				dismiss();
				break;
			case R.id.done:
				if (mListener != null) {
					mListener.onGiftCard();
				}
				dismiss();
				break;
		}
	}

	/**
	 * The callbacks are called before the dialog dismisses itself.
	 */
	public interface OnGiftCardListener {
		void onGiftCard();

		void onShareCard();
	}
}
