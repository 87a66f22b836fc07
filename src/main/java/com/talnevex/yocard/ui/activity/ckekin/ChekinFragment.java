/*
 * Shows one shop's check-in details from a ContentValues argument and marks the shop on the map
 * owned by the activity's ChekInMapFragment. Tapping the check-in button runs a CheckinRequest
 * through a loader. The response leads to one of three outcomes: opening registration, an error
 * toast, or a success dialog or toast. After a success it may post to Facebook and then Twitter,
 * depending on two checkboxes, and finally pops the back stack. mValues, mMessageForPost,
 * mProgressDialog and the registration flag are shared across these callbacks.
 */
package com.talnevex.yocard.ui.activity.ckekin;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.CheckinRequest;
import com.talnevex.yocard.remote.GetCheckinListRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.restapi.utils.ServerCodes;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.social.Facebook;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.TwitterApp;
import com.talnevex.yocard.ui.activity.auth.RegistrationActivity;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.DateTools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.Date;

public class ChekinFragment extends SherlockFragment implements GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener {

	private static final String TAG = "ChekinFragment";
	/**
	 * Taken from the ChekInMapFragment in R.id.map; while it stays null, every map step is skipped
	 * but the text details are still filled.
	 */
	private GoogleMap mMap;

	private ContentValues mValues;
	/**
	 * Runnables posted here run after the current callback returns, which lets onLoadFinished
	 * defer fragment transactions it may not commit itself.
	 */
	Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog;
	private Checkable mFacebookCheckable;
	private Checkable mTwitterCheckable;
	/**
	 * The post template from the last successful check-in response; each "%@" in it is replaced by
	 * the shop name.
	 */
	private String mMessageForPost;
	private View mCheckinButton;
	private View mCheckinProgress;

	/**
	 * Same key that CheckinSuccessDialog reads, so the response can be passed straight through.
	 */
	public static final String EXTRA_CHECKIN_DATA = "extra_data";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_chekin, null);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mFacebookCheckable = (Checkable) view.findViewById(R.id.chekin_facebook);
		mTwitterCheckable = (Checkable) view.findViewById(R.id.chekin_twitter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mValues = getArguments().<ContentValues> getParcelable(EXTRA_CHECKIN_DATA);

		// The map is looked up first so that fillDataAndMap can place the marker.
		setUpMapIfNeeded();
		fillDataAndMap();
	}

	private void fillDataAndMap() {
		if (mMap != null) {
			// Earlier markers are cleared so that only this shop is marked.
			mMap.clear();
		}
		if (mValues != null) {
			Double latitude = mValues.getAsDouble(GetCheckinListRequest.RequestFields.Latitude.name());
			Double longitude = mValues.getAsDouble(GetCheckinListRequest.RequestFields.Longitude.name());
			String title = mValues.getAsString(GetCheckinListRequest.RequestFields.Name.name());
			String snippet = mValues.getAsString(GetCheckinListRequest.RequestFields.Location.name());
			// Latitude and longitude must both be present, since a missing Double throws when
			// unboxed here.
			final LatLng point = new LatLng(latitude, longitude);
			if (mMap != null) {
				mMap.addMarker(new MarkerOptions().position(point).title(title).snippet(snippet));
				mMap.animateCamera(CameraUpdateFactory.newLatLng(point));
			}
			final View v = getView();
			final TextView shopNameView = (TextView) v.findViewById(R.id.shop_name);
			shopNameView.setText(mValues.getAsString(GetCheckinListRequest.RequestFields.Name.name()));
			final TextView lastCheckinView = (TextView) v.findViewById(R.id.last_checkin);

			Date checkinDate = DateTools.parseDateFromJson(
					mValues.getAsString(GetCheckinListRequest.RequestFields.LastCheckinDate.name()), null);
			// A missing or unparseable last check-in date is shown as a first check-in.
			if (checkinDate == null) {
				lastCheckinView.setText(getString(R.string.checkin_first_info_label));
			} else {
				lastCheckinView.setText(dataDistincsFromCurrent(checkinDate));
			}
			final TextView checckinCountView = (TextView) v.findViewById(R.id.checkin_count);
			// CheckinCount must be present, for the same unboxing reason; a count of 0 hides the
			// line.
			final int checkinCounts = mValues.getAsInteger(GetCheckinListRequest.RequestFields.CheckinCount.name());
			if (checkinCounts == 0) {
				checckinCountView.setVisibility(View.GONE);
			} else {
				checckinCountView.setText(getString(R.string.checkin_count_info_label, checkinCounts));
			}

			final TextView pointsBonusView = (TextView) v.findViewById(R.id.point_balance);
			final int pointsBonus = mValues.getAsInteger(GetCheckinListRequest.RequestFields.PointBonus.name());
			// PointBonus and CanReceivePoints must be present. The plural form is chosen by
			// pointsBonus, for example the "one" form for 1.
			if (mValues.getAsBoolean(GetCheckinListRequest.RequestFields.CanReceivePoints.name())) {
				pointsBonusView.setText(getResources().getQuantityString(R.plurals.checkin_points_label, pointsBonus, pointsBonus));
			} else {
				pointsBonusView.setVisibility(View.GONE);
			}

			final TextView descriptionView = (TextView) v.findViewById(R.id.description);
			descriptionView.setText(mValues.getAsString(GetCheckinListRequest.RequestFields.Description.name()));

			// Kept in fields so the loader callbacks can re-enable the button and hide its
			// progress.
			mCheckinButton = v.findViewById(R.id.checkin);
			mCheckinButton.setOnClickListener(mCheckinClickListener);
			mCheckinProgress = v.findViewById(R.id.checkin_progress);

		}

	}

	/**
	 * Compares calendar fields from the year down to the minute. It returns the info label
	 * followed by "just now", "N minutes ago", today with a time, or a plain date. For example, at
	 * 14:35 a 14:20 check-in gives 15 minutes ago, a 13:50 one gives today with its time, and
	 * yesterday gives the date.
	 */
	private String dataDistincsFromCurrent(Date checkinDate) {
		Calendar currentCalendar = Calendar.getInstance();
		Calendar checkinCalendar = Calendar.getInstance();
		checkinCalendar.setTime(checkinDate);

		boolean isInSameDay = (currentCalendar.get(Calendar.YEAR) == checkinCalendar.get(Calendar.YEAR))
				&& (currentCalendar.get(Calendar.DAY_OF_YEAR) == checkinCalendar.get(Calendar.DAY_OF_YEAR));
		boolean isInSameHour = isInSameDay
				&& (currentCalendar.get(Calendar.HOUR_OF_DAY) == checkinCalendar.get(Calendar.HOUR_OF_DAY));
		boolean isInSameMunute = isInSameHour
				&& (currentCalendar.get(Calendar.MINUTE) == checkinCalendar.get(Calendar.MINUTE));
		// Used only in the same-hour case, where the difference is non-negative for a past
		// check-in.
		final int minutes = currentCalendar.get(Calendar.MINUTE) - checkinCalendar.get(Calendar.MINUTE);
		String lastCheckinText = getString(R.string.checkin_info_label) + " ";
		if (isInSameMunute) {
			lastCheckinText += getString(R.string.checkin_justnow);
		} else if (isInSameHour) {
			lastCheckinText += getResources().getQuantityString(R.plurals.checkin_minutes_ago, minutes, minutes);
		} else if (isInSameDay) {
			lastCheckinText += getString(R.string.checkin_today, DateFormat.getTimeFormat(getActivity())
					.format(checkinDate));
		} else {
			lastCheckinText += DateFormat.getDateFormat(getActivity()).format(checkinDate);
		}
		return lastCheckinText;
	}

	View.OnClickListener mCheckinClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cleared on each tap so that a registration-required response can open registration
			// again.
			isRegistrationActivityStarted = false;
			// Disabled until onLoadFinished re-enables it, which prevents repeated requests. The
			// progress view is looked up inside the clicked view, so it must be a descendant of
			// that view.
			v.setEnabled(false);
			v.findViewById(R.id.checkin_progress).setVisibility(View.VISIBLE);
			// restartLoader drops any earlier result so each tap sends a new request.
			// CheckinReqyestLoader does not override onStartLoading, so forceLoad is needed to
			// start it.
			getLoaderManager().restartLoader(0, null, mCheckinRequestLoader).forceLoad();
		}
	};

	/**
	 * The post needs mValues, because the shop name fills either the default message or the "%@"
	 * template. The progress dialog shown here stays up until the Twitter step hides it.
	 */
	public void facebookCheckin(final Social.DialogListener listener) {
		final Facebook facebook = new Facebook(getActivity(), "", "");
		final Bundle parameters = new Bundle();
		parameters.putString("link", Config.YOCARD_MAIN_URL);
		parameters.putString("picture", "http://loyalty.example/Images/install-tag.jpg");
		String message;

		if (TextUtils.isEmpty(mMessageForPost)) {
			message = getString(R.string.checkin_social_message,
					mValues.getAsString(GetCheckinListRequest.RequestFields.Name.name()));
		} else {
			message = mMessageForPost.replace("%@", mValues.getAsString(GetCheckinListRequest.RequestFields.Name.name()));
		}
		parameters.putString("message", message);
		showProgressDialog();
		facebook.postWithGraph(parameters, listener);
	}

	private void showProgressDialog() {
		// Any dialog still open is dismissed first, so the Facebook-then-Twitter chain never
		// stacks two dialogs.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Indeterminate and not cancelable, so it stays until hideProgressDialog runs.
		mProgressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.remote_data_loading), true, false);
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Builds the message by the same template rule as facebookCheckin, then posts it silently.
	 */
	private void twitterCheckin(final Social.DialogListener listener) {
		TwitterApp twitter = new TwitterApp(getActivity(), "", "");
		String message;
		if (TextUtils.isEmpty(mMessageForPost)) {
			message = getString(R.string.checkin_social_message,
					mValues.getAsString(GetCheckinListRequest.RequestFields.Name.name()));
		} else {
			message = mMessageForPost.replace("%@", mValues.getAsString(GetCheckinListRequest.RequestFields.Name.name()));
		}
		showProgressDialog();
		twitter.silentTwit(message, listener);
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the map fragment.
			final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
			if (fragment != null && fragment instanceof ChekInMapFragment) {
				mMap = ((ChekInMapFragment) fragment).getMap();
			}
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// Shows the user's own location on the map alongside the shop marker.
		mMap.setMyLocationEnabled(true);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker behaviour of centring the marker and
		// opening its info window.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	/**
	 * Stops a registration-required response from opening registration more than once per tap.
	 */
	private boolean isRegistrationActivityStarted = false;

	LoaderManager.LoaderCallbacks<ContentValues> mCheckinRequestLoader = new LoaderManager.LoaderCallbacks<ContentValues>() {

		@Override
		public void onLoaderReset(Loader<ContentValues> loader) {
		}

		@Override
		public void onLoadFinished(Loader<ContentValues> loader, final ContentValues responce) {
			// A null result is ignored, which leaves the button disabled and its progress visible.
			if (responce != null) {
				// When the server asks for registration, the server's error is toasted and
				// registration opens without its skip option, then the button is re-enabled.
				if (responce.containsKey("code") && responce.getAsInteger("code") == ServerCodes.NEED_REGISTRATION_ERROR_CODE) {
					if (!isRegistrationActivityStarted) {
						EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD,
								responce.getAsString("error"), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(getActivity(), RegistrationActivity.class);
						intent.putExtra("is_need_show_skip_extra", false);
						getActivity().startActivity(intent);
						isRegistrationActivityStarted = true;
						mCheckinButton.setEnabled(true);
						mCheckinProgress.setVisibility(View.GONE);
					}
				} else if (responce.getAsInteger(CheckinRequest.RequestFields.Points.name()) == null) {
					EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD,
							responce.getAsString("error"), Toast.LENGTH_LONG).show();
					mCheckinButton.setEnabled(true);
					mCheckinProgress.setVisibility(View.GONE);
				} else {
					mMessageForPost = responce.getAsString(CheckinRequest.RequestFields.MessageForPost.name());
					// The shop name is added under "name" for CheckinSuccessDialog.
					responce.put("name", mValues.getAsString(GetCheckinListRequest.RequestFields.Name.name()));
					final int pointsBonus = responce.getAsInteger(CheckinRequest.RequestFields.Points.name());
					Runnable run = new Runnable() {

						@Override
						public void run() {
							// A bonus of 0 or -1 gets only a toast; any other value opens the
							// points dialog and syncs events.
							if (pointsBonus != 0 && pointsBonus != -1) {
								Bundle shopValues = new Bundle();
								shopValues.putParcelable(EXTRA_CHECKIN_DATA, responce);
								CheckinSuccessDialog.show(getFragmentManager(), shopValues);
								SyncService.syncEvents(getActivity(), false);
							} else {
								EmoToast.makeText(getActivity(), EmoToast.EMOTION_HAPPY,
										R.string.checkin_success, Toast.LENGTH_LONG).show();
							}
						}
					};

					// Posted because showing a dialog commits a fragment transaction, and that
					// cannot be done inside onLoadFinished.
					mHandler.post(run);
					mCheckinButton.setEnabled(true);
					mCheckinProgress.setVisibility(View.GONE);
					// Posted after the success runnable on the same handler, so the success UI
					// comes before any social posting.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							postFacebookCheckin();
						}
					});
				}
			}
		}

		@Override
		public Loader<ContentValues> onCreateLoader(int id, Bundle args) {
			// The request is built from the current shop values, so mValues must already be set.
			return new CheckinReqyestLoader(getActivity(), mValues);
		}
	};

	/**
	 * Runs the social chain. Facebook posts only when its box is checked, and Twitter follows
	 * whatever the Facebook outcome is. The Twitter step then hides the dialog and pops the back
	 * stack. Each step stops if the fragment is no longer visible.
	 */
	private void postFacebookCheckin() {
		if (!isVisible()) {
			return;
		}
		if (!mFacebookCheckable.isChecked()) {
			postTwitterCheckin();
		} else {
			facebookCheckin(new Social.DialogListener() {

				@Override
				public void onError(String e) {
					EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, e, Toast.LENGTH_LONG).show();
					postTwitterCheckin();
				}

				@Override
				public void onComplete(Bundle values) {
					postTwitterCheckin();
				}

				@Override
				public void onCancel() {
					postTwitterCheckin();
				}
			});
		}
	}

	private void postTwitterCheckin() {
		if (!isVisible()) {
			return;
		}
		if (!mTwitterCheckable.isChecked()) {
			hideProgressDialog();
			// With neither post pending, the progress dialog is hidden and the last back-stack
			// entry is popped.
			getFragmentManager().popBackStack();
		} else {
			twitterCheckin(new Social.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					hideProgressDialog();
					getFragmentManager().popBackStack();
				}

				@Override
				public void onError(String e) {
					EmoToast.makeText(getActivity(), EmoToast.EMOTION_SAD, e, Toast.LENGTH_LONG).show();
					hideProgressDialog();
					getFragmentManager().popBackStack();
				}

				@Override
				public void onCancel() {
					hideProgressDialog();
					getFragmentManager().popBackStack();
				}
			});
		}
	}

	/**
	 * Sends the check-in for the shop's PlaceId and coordinates, and returns the server response.
	 * On failure it returns a ContentValues holding "error" and "code" instead, which
	 * onLoadFinished checks for the registration code.
	 */
	static class CheckinReqyestLoader extends AsyncTaskLoader<ContentValues> {

		private ContentValues mShopValues;

		public CheckinReqyestLoader(Context context, ContentValues shopValues) {
			super(context);
			mShopValues = shopValues;
		}

		@Override
		public ContentValues loadInBackground() {
			ContentValues errVal;
			try {
				final CheckinRequest request = new CheckinRequest(
						mShopValues.getAsInteger(GetCheckinListRequest.RequestFields.PlaceId.name()),
						mShopValues.getAsDouble(GetCheckinListRequest.RequestFields.Latitude.name()),
						mShopValues.getAsDouble(GetCheckinListRequest.RequestFields.Longitude.name()));
				errVal = request.execute();
			} catch (RemoteException e) {
				Utils.logError(TAG, e);
				errVal = new ContentValues();
				errVal.put("error", e.getMessage());
				errVal.put("code", e.code);
			}
			return errVal;
		}

	}
}
