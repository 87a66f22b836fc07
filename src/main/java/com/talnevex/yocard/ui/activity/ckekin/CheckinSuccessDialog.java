/*
 * Dialog shown after a check-in that awards points. It displays the bonus, the shop name and a
 * wheel that counts down for 60 seconds before dismissing itself. It reads a ContentValues under
 * "extra_data" that must hold the Points field and a "name" entry. onActivityCreated creates the
 * timer and starts an event sync. onStart and onStop then restart and cancel the timer, so both
 * rely on onActivityCreated having run first. The Done button dismisses it early.
 */
package com.talnevex.yocard.ui.activity.ckekin;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.CheckinRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.ProgressWheel;

public class CheckinSuccessDialog extends SherlockDialogFragment {

	private CountDownTimer mCountDownTimer;
	private ProgressWheel mCustomProgress;
	private ContentValues mCheckinValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE,
				R.style.Theme_Dialog_NoTitleBar_Transparent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_checkin_success, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCheckinValues = getArguments()
				.<ContentValues> getParcelable("extra_data");
		TextView checkinBonus = (TextView) view
				.findViewById(R.id.checkin_bonus);
		// The bonus is shown with a leading plus, for example Points 25 becomes "+25".
		checkinBonus.setText("+"
				+ mCheckinValues
						.getAsString(CheckinRequest.RequestFields.Points.name()));
		TextView checkinFrom = (TextView) view
				.findViewById(R.id.checkin_points_from);
		// "name" is not a server field; ChekinFragment adds it to the response before showing this
		// dialog.
		checkinFrom.setText(getString(R.string.checkin_points_from, mCheckinValues
				.getAsString("name")));
		TextView view1 = (TextView) view.findViewById(R.id.total_points);
		mCustomProgress = (ProgressWheel) view
				.findViewById(R.id.custom_progress);
		// The starting label matches the 60 seconds the timer runs.
		mCustomProgress.setText("60");
		view.findViewById(R.id.done).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}

	@Override
	public void onStop() {
		// The timer is cancelled when the dialog leaves the screen, so onFinish cannot dismiss a
		// stopped fragment.
		mCountDownTimer.cancel();
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts the countdown whenever the dialog comes back on screen.
		mCountDownTimer.cancel();
		mCountDownTimer.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The timer runs 60000 ms and ticks every 160 ms, which gives about 375 wheel increments
		// over the full run.
		mCountDownTimer = new CountDownTimer(60 * 1000, 160) {

			@Override
			public void onTick(long millisUntilFinished) {
				Utils.logError(getTag(), "millisUntilFinished: " + millisUntilFinished + ", " + mCustomProgress.getProgress());
				// The wheel label shows whole seconds left; for example, 59840 ms remaining is
				// shown as "59".
				mCustomProgress.incrementProgress(""
						+ (int) (millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				CheckinSuccessDialog.this.dismiss();
			}
		};
		// onStart runs right after this, cancels this run and starts the timer again from 60
		// seconds.
		mCountDownTimer.start();
		SyncService.syncEvents(getActivity(), false);
	}

	/**
	 * checkinData must carry the ContentValues under "extra_data" that onViewCreated reads.
	 */
	public static void show(FragmentManager fragmentManager, Bundle checkinData) {
		CheckinSuccessDialog d = new CheckinSuccessDialog();
		d.setArguments(checkinData);
		d.show(fragmentManager, "CheckinSuccessDialog");
	}
}
