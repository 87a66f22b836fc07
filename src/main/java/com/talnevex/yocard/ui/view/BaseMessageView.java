/*
 * An inbox row that can be checked. update fills sender, subject, a received date and a type icon
 * from one row of the messages cursor, reading each column by name. Dates from the current year
 * omit the year; older ones include it. New messages get bold text, the selected subject style, a
 * leading icon and a highlighted status background. The checked flag is copied into the view's
 * selected state.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.ui.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BaseMessageView extends LinearLayout implements Checkable {

	private static final String TAG  = "BaseMessageView";

	/**
	 * Used for dates in the current year, for example "Tue, 5 Mar" in an English locale.
	 * GENERAL_FORMAT adds the year.
	 */
	private static final SimpleDateFormat WEEK_FORMAT = new SimpleDateFormat("EEE, d MMM");
	private static final SimpleDateFormat GENERAL_FORMAT = new SimpleDateFormat("E, d MMM yyyy");

	/**
	 * Set only by setMessage; update never touches it, so getMessage returns the last object
	 * passed to setMessage, or null.
	 */
	private BaseMessage message;
	private TextView mDateView;
	private TextView mSenderView;
	private TextView mSubjectView;
	private ImageView mIconView;
	private View mStatusView;
	
	private Context mContext;
	
	private boolean mIsChecked = false;

	public BaseMessageView(Context context) {
		super(context);
		init(context);
	}
	
	public BaseMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.item_base_message, this, true);
		mSenderView = (TextView) findViewById(R.id.sender);
		mSubjectView = (TextView) findViewById(R.id.subject);
		mDateView = (TextView) findViewById(R.id.date);
		mIconView = (ImageView) findViewById(R.id.mess_icon);
		mStatusView = findViewById(R.id.item_status);
	}

	public void update(Cursor cursor) {
		// The received column holds epoch milliseconds as text. If the value is missing or cannot
		// be parsed, the error is logged and receivedDate keeps the current time, so the row shows
		// today's date.
		SimpleDateFormat format = null;
		Calendar receivedDate = Calendar.getInstance();
		try {
            receivedDate.setTimeInMillis(Long.parseLong(cursor.getString(cursor.getColumnIndex(MessagesTable.received.name()))));
        } catch (Exception e) {
            Utils.logError(TAG, e);
        }
		format = GENERAL_FORMAT;
		// Only the year is compared. A message from last December shows its year even if it is
		// just days old.
		if (receivedDate.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			format = WEEK_FORMAT;
		}
		mDateView.setText(format.format(receivedDate.getTime()));

		mSenderView.setText(cursor.getString(cursor.getColumnIndex(MessagesTable.sender.name())));

		mSubjectView.setText(cursor.getString(cursor.getColumnIndex(MessagesTable.subject.name())));
		
		// Only the exact value 1 counts as new; 0 or any other value renders as read.
		boolean isNew = cursor.getInt(cursor.getColumnIndex(MessagesTable.is_new.name())) == 1;
		
		// Both branches set the same four properties, so a row reused for another message keeps no
		// styling from the previous one.
		if (isNew) {
			mDateView.setTypeface(Typeface.DEFAULT_BOLD);
			mSenderView.setTypeface(Typeface.DEFAULT_BOLD);
			mSubjectView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Subject_Selected);
			mSubjectView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inbox_new_message, 0, 0, 0);
		} else {
			mDateView.setTypeface(Typeface.DEFAULT);
			mSenderView.setTypeface(Typeface.DEFAULT);
			mSubjectView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Subject);
			mSubjectView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		mStatusView.setBackgroundResource(isNew?R.drawable.bg_list_item_selected:R.drawable.bg_list_item);

        // Falls back to the plain message icon for any type other than FREE, FRIEND or PERSONAL,
        // including a null from getByCode.
        int icon = R.drawable.ic_mess_message;
        BaseMessage.Type mType =  BaseMessage.Type.getByCode(cursor.getInt(cursor.getColumnIndex(MessagesTable.type.name())));
        if (BaseMessage.Type.FREE == mType) {
            icon = R.drawable.ic_mess_coupon;
        } else if ((BaseMessage.Type.FRIEND == mType) || (BaseMessage.Type.PERSONAL == mType)) {
            icon = R.drawable.ic_mess_card;
        }
        mIconView.setImageResource(icon);
	}

    @Deprecated
    public BaseMessage getMessage() {
		return message;
	}

    public void hideChecker() {
    }

    @Deprecated
    public void setMessage(BaseMessage message) {
		this.message = message;
		// Unlike update, this uses the message's Calendar directly. It switches date and sender
		// styles through text appearances instead of typefaces.
		SimpleDateFormat format = null;
		Calendar currentDate = Calendar.getInstance();
		format = GENERAL_FORMAT;
		if (message.getReceived().get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
			format = new SimpleDateFormat("EEE, d MMM");
		}
		if (format != null) {
			mDateView.setText(format.format(message.getReceived().getTime()));
		} else {
			mDateView.setText(message.getReceived().toString());
		}
		mSenderView.setText(message.getSender());
		mSubjectView.setText(message.getSubject());
		if (message.isNew()) {
			mDateView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Date_Selected);
			mSenderView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Sender_Selected);
			mSubjectView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Subject_Selected);
			mSubjectView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inbox_new_message, 0, 0, 0);
		} else {
			mDateView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Date);
			mSenderView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Sender);
			mSubjectView.setTextAppearance(mContext, R.style.Theme_TextAppearance_List_Inbox_Subject);
			mSubjectView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.mIsChecked = checked;
		updateChecked();
	}

	private void updateChecked() {
		// Putting the checked flag into the selected state lets selector backgrounds show which
		// rows are checked.
		setSelected(mIsChecked);
	}

	@Override
	public void toggle() {
		mIsChecked = !mIsChecked;
		updateChecked();
	}

}
