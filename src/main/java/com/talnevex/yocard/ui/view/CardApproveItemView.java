/*
 * Shows whether a card could work. setPositive switches the text, its colour and the rounded
 * background together between a green positive look and a red negative look. Both colours are
 * parsed once, at construction.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;

public class CardApproveItemView extends LinearLayout {

    private TextView mTextView;

    private int mPositiveColor;
    private int mNegativeColor;

	public CardApproveItemView(Context context) {
		this(context, null);
	}

	public CardApproveItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

    private void init(Context context){
        // With a non-null root, this inflate call attaches the layout's views to this view.
        LayoutInflater.from(context).inflate(R.layout.item_card_approve, this);
        mTextView = (TextView) findViewById(R.id.text);

        mPositiveColor = Color.parseColor("#017d01");
        mNegativeColor = Color.parseColor("#f83030");
    }

    /**
     * Text, colour and background come only from this call; until it runs, the row shows the
     * layout's defaults.
     */
    public void setPositive(boolean positive){
        if(positive){
            mTextView.setText(R.string.card_could_work);
            mTextView.setTextColor(mPositiveColor);
            setBackgroundResource(R.drawable.bg_rounded_positive);
        }else{
            mTextView.setText(R.string.card_could_not_work);
            mTextView.setTextColor(mNegativeColor);
            setBackgroundResource(R.drawable.bg_rounded_negative);
        }
    }
}
