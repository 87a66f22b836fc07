/*
 * Row view for one inbox category. It inflates item_category_inbox and exposes its icon, name and
 * count views for the caller to fill. Clicks are reported to an OnCategorySelected listener as the
 * stored category id.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.tools.Utils;

public class InboxCategoryView extends FrameLayout implements View.OnClickListener {

	private int categoryId;

	public ImageView categoryIconView;
	public TextView categoryTextView;
	public TextView categoryCountView;

	public interface OnCategorySelected {
		void onSelected(int id);
	}

	public OnCategorySelected mListener;

	public InboxCategoryView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Inflated without a parent, so the sizes passed to addView below set its layout: full
		// width and content height.
		View categoryView = LayoutInflater.from(getContext()).inflate(
				R.layout.item_category_inbox, null);
		categoryView.setOnClickListener(this);

		addView(categoryView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// A 10dp bottom padding spaces consecutive rows.
		setPadding(0, 0, 0, Utils.fromDipToPx(getContext(), 10));

		categoryId = 0;

		categoryTextView = (TextView) findViewById(R.id.category_name);
		categoryIconView = (ImageView) findViewById(R.id.category_icon);
		categoryCountView = (TextView) findViewById(R.id.category_count);
	}

	public void setCategoryId(int id) {
		this.categoryId = id;
	}

	public void setCategoryListener(OnCategorySelected listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Reports categoryId, which stays 0 until setCategoryId is called; a click with no
		// listener set is ignored.
		if (mListener != null) {
			mListener.onSelected(categoryId);
		}
	}
}
