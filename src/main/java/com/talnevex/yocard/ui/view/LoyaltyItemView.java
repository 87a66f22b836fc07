/*
 * Renders one loyalty program row and lets the user join the program. bindView copies the cursor
 * row into mValues and shows the name, description and balance. It counts the user's non-coupon
 * cards for the program to choose between showing the balance, the join button or a progress bar.
 * Tapping join records the row id in mJoiningList and runs JoinProgramTask with mValues. On
 * success, a content change on the loyalty URI and an event sync lead to a rebind that finds a
 * card and clears the joining state. On failure the button comes back if the view still shows that
 * row.
 */
package com.talnevex.yocard.ui.view;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.remote.JoinLoyaltyProgramRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.tools.Utils;

public class LoyaltyItemView extends FrameLayout {
	public static final String TAG = "LoyaltyItemView";

	private View mJoinProgram;
	private View mJoinProgramProgress;
	private ContentResolver mResolver;
	private HashImageView mIconView;
	private TextView mSubjectView;
	private TextView mBodyView;
	private TextView mTimerView;
	private TextView mPointBalance;
	private ContentValues mValues;

	/** store loyalties that in join progress state */
	private SparseIntArray mJoiningList = new SparseIntArray();

	public LoyaltyItemView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_loyalty, this, true);

		mValues = new ContentValues();
		mIconView = (HashImageView) findViewById(R.id.icon);
		mIconView.setImageRequestWidth(getResources().getDisplayMetrics().widthPixels);
		int imageWidth = getResources().getDimensionPixelSize(R.dimen.coupon_preview_image_width);
		mIconView.setImageSize(imageWidth, imageWidth);
		mSubjectView = (TextView) findViewById(R.id.subject);
		mBodyView = (TextView) findViewById(R.id.body);
		mTimerView = (TextView) findViewById(R.id.timer);
		mJoinProgram = findViewById(R.id.join_program_btn);
		mJoinProgram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mJoinProgram.setVisibility(View.GONE);
				mJoinProgramProgress.setVisibility(View.VISIBLE);
				// The id is stored as both key and value because bindView tests membership by a
				// non-zero get result, and SparseIntArray returns 0 for a missing key.
				mJoiningList.put(mValues.getAsInteger(BaseColumns._ID),
						mValues.getAsInteger(BaseColumns._ID));
				// Captured now, because mValues is rebound if the view is recycled before the task
				// finishes.
				final int joiningId = mValues.getAsInteger(BaseColumns._ID);
				JoinProgramTask task = new JoinProgramTask(getContext()) {
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (!Boolean.TRUE.equals(result)) {
							mJoiningList.delete(joiningId);
							Integer boundId = mValues.getAsInteger(BaseColumns._ID);
							// Restores the button only if this view still shows the row that
							// failed; otherwise the next bindView works the state out from
							// mJoiningList.
							if (boundId != null && boundId == joiningId) {
								mJoinProgramProgress.setVisibility(View.GONE);
								mJoinProgram.setVisibility(View.VISIBLE);
							}
						}
					}
				};
				task.execute(mValues);
			}
		});

		// Assigned after the click listener is set; the listener reads it only on a click, which
		// comes after construction ends.
		mJoinProgramProgress = findViewById(R.id.progress_bar);
		mPointBalance = (TextView) findViewById(R.id.point_balance);
		mResolver = context.getContentResolver();

	}

	public void bindView(Cursor cursor) {
		mValues.clear();
		DatabaseUtils.cursorRowToContentValues(cursor, mValues);
		final int _id = mValues.getAsInteger(BaseColumns._ID);
		mSubjectView.setText(cursor.getString(cursor.getColumnIndex(LoyaltyProgramTable.name.name())));
		mBodyView.setText(cursor.getString(cursor.getColumnIndex(LoyaltyProgramTable.description.name())));
		mPointBalance.setText(cursor.getString(cursor.getColumnIndex(LoyaltyProgramTable.current_balance.name())));

		// Reset on each bind because the view may be reused for another row; the branches below
		// show it again only for a pending join.
		mJoinProgramProgress.setVisibility(View.GONE);

		final String programId =
				cursor.getString(cursor.getColumnIndex(LoyaltyProgramTable.server_id.name()));

		// Counts cards linked to this program's server id, excluding the regular coupon template
		// type; one or more means the user has joined.
		final int cardsCount = ProviderHelper.getCount(mResolver
				, ProviderContract.Cards.CONTENT_URI,
				CardsTable.loyalty_program_id + "=?"
						+ " AND " +
						CardsTable.card_template_type + "<>" + BaseCard.CardTemplateType.RegularCoupon.code(), programId);

		// Once a card exists the join has finished, so the pending entry is dropped.
		if (cardsCount > 0) {
			mJoiningList.delete(_id);
		}

		boolean isJoining = mJoiningList.get(_id) != 0;


		if (isJoining) {
			mJoinProgram.setVisibility(View.GONE);
			mJoinProgramProgress.setVisibility(View.VISIBLE);
		} else if (cardsCount > 0) {
			mPointBalance.setVisibility(View.VISIBLE);
			mJoinProgram.setVisibility(View.GONE);
		} else {
			mPointBalance.setVisibility(View.GONE);
			mJoinProgram.setVisibility(View.VISIBLE);
		}

		final String imageHash = cursor.getString(cursor.getColumnIndex(LoyaltyProgramTable.image_hash.name()));
		mIconView.update(imageHash);
	}

	static class JoinProgramTask extends AsyncTask<ContentValues, Void, Boolean> {

		private RemoteException mErr;
		private Context mContext;

		public JoinProgramTask(Context context) {
			super();
			this.mContext = context.getApplicationContext();
		}

		@Override
		protected Boolean doInBackground(ContentValues... params) {

			final ContentValues values = params[0];
			Boolean joined = false;

			try {

				joined = new JoinLoyaltyProgramRequest(
						values.getAsInteger(LoyaltyProgramTable.server_id
								.name())).execute();

			} catch (RemoteException err) {
				mErr = err;

				Utils.logError(TAG, err);
			}

			return joined;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Error code 2007 is not treated as an error here: no toast is shown,
			// MainActivity.sShowLifeSubscription is set, and the change notification still fires.
			// Any other remote error shows its message and skips the notification. An event sync
			// runs in every case.
			boolean isErr = ((mErr != null) && (mErr.code != 2007));

			if (mErr != null && isErr) {
				Toast toast = Toast.makeText(mContext, mErr.getMessage(),
						Toast.LENGTH_LONG);
				toast.show();
			}

			if (mErr != null && mErr.code == 2007) {
				MainActivity.sShowLifeSubscription = true;
			}

			if (!isErr) {
				mContext.getContentResolver().notifyChange(
						ProviderContract.Loyalties.CONTENT_URI, null);
			}

			SyncService.syncEvents(mContext, false);
		}
	}

}
