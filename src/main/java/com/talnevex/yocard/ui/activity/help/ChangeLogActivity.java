/*
 * Shows release notes as HTML in a transparent WebView once a background preconfiguration request
 * has finished, with three buttons that close the screen and move on to the tutorial, the help
 * overlay or the Facebook page. onCreate wires the buttons and forces loader 0. On the loader
 * thread, GetPreConfigurationRequest executes, and a RemoteException is only printed.
 * onLoadFinished then runs on the UI thread, hides the progress bar, reads the notes from Config
 * and renders them. The loader's String result carries nothing; the notes reach the screen only
 * through Config.
 */
package com.talnevex.yocard.ui.activity.help;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.ReleaseNote;
import com.talnevex.yocard.remote.GetPreConfigurationRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.List;

public class ChangeLogActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<String> {
	/**
	 * Boolean extra; when true, the OK button only closes this screen instead of continuing to
	 * TutorialActivity.
	 */
	public static final String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";

	/** The Constant TAG. */
	private static final String TAG = ChangeLogActivity.class.getSimpleName();

	/** The mWebView. */
	private WebView mWebView;

	private Button btnOk;

	private Button btnShare;

	private Button btnTutorial;

	private TextView changeLog;

	private LinearLayout changeLogConteiner;

	private Button facebookLike;

	private int preferredSocialIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelog);
		mWebView = (WebView)this.findViewById(R.id.change_log);
		UIUtils.makeWebViewTransparent(mWebView);

		btnOk = (Button)this.findViewById(R.id.hide_changelog);
		btnOk.setOnClickListener(this);

		btnShare = (Button)this.findViewById(R.id.share);
		btnShare.setOnClickListener(this);

		btnTutorial = (Button)this.findViewById(R.id.show_tutorial);
		btnTutorial.setOnClickListener(this);

		// AsyncTaskLoader does not start loading by itself when the loader starts, so forceLoad is
		// what actually runs loadInBackground here.
		this.getSupportLoaderManager().initLoader(0, null, this).forceLoad();
	}

	private void chekUpdateCount() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		String postOnWall = pref.getString(this.getString(R.string.social_ask_post_on_wall), "0");
		preferredSocialIndex = Integer.parseInt(pref.getString(getString(R.string.social_preferred_network), "0"));
		final String preferredNet = getResources().getStringArray(R.array.social_networks)[preferredSocialIndex];

		if (postOnWall.equals("0") && askUserToShare()) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChangeLogActivity.this);

			alertBuilder.setMessage(getString(R.string.social_like_yocard_message, preferredNet));

			alertBuilder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertBuilder.setPositiveButton((R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					shareYoCard();
				}
			});
			alertBuilder.create().show();
		}
	}

	private boolean askUserToShare() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangeLogActivity.this);
		int updateCount = prefs.getInt("app_updated_count", 0);
		return (updateCount != 0 && updateCount % 5 == 0) ? true : false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.hide_changelog:
				SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);
				mPref.getInt(this.getString(R.string.pk_app_start_count), 0);
				// finish only schedules the close, so the startActivity calls that follow it in
				// each branch still open the next screen.
				finish();

				// Launches from anywhere except settings chain on into the tutorial; with the
				// extra set to true, OK just closes.
				if (!getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
					startActivity(new Intent(this, TutorialActivity.class));
				}
				break;
			case R.id.show_tutorial:
				finish();
				startActivity(new Intent(this, HelpActivity.class));
				break;
			case R.id.share:
				finish();
				// Disables the tapped share button for 500 ms so a fast double tap does not open
				// the page twice.
				Utils.setNotClicableViewDelay(v, 500);
				shareYoCard();
				break;
		}
	}

	private void shareYoCard() {
		// Prefer the native Facebook app, fall back to the web page
		try {
			// startActivity throws ActivityNotFoundException synchronously when nothing handles
			// the fb scheme, which sends control to the browser URL below.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/100000000000000")));
		}
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		// The loader is anonymous and bound to this activity; it does network work off the UI
		// thread and hands back no data of its own.
		return new AsyncTaskLoader<String>(ChangeLogActivity.this) {
			@Override
			public String loadInBackground() {
				try {
					new GetPreConfigurationRequest(ChangeLogActivity.this, null).execute();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Always null, whether the request succeeded or threw; onLoadFinished ignores the
				// data argument.
				return null;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		ChangeLogActivity.this.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		// Reached after the request returns or fails, so Config is read in both cases.
		List<ReleaseNote> releaseNotes = Config.get(getApplicationContext()).getReleaseNotes();

		// A null or empty list from Config falls back to the default notes, so the page is never
		// built from an empty list.
		if (releaseNotes == null || releaseNotes.size() == 0) {
			releaseNotes = Config.get(getApplicationContext()).initDefaultReleaseNotes();
		}

		String html = "<html><style>html{ color: white;}</style>";

		for (int i = 0; i < releaseNotes.size(); i++) {
			ReleaseNote note = releaseNotes.get(i);
			String noteText = note.getNote();
			// Each note may be a full HTML document; renaming its tags nests it inside the single
			// outer page, e.g. "<html><p>Fixes</p></html>" becomes "<div><p>Fixes</p></div>". The
			// replace is plain text, so any "html" in the wording changes too.
			noteText = noteText.replace("html", "div");
			// Each note renders as its version in bold, then its text, then two line breaks before
			// the next note.
			html += "<b>" + note.getVersion() + "</b><br/>";
			html += (noteText);
			html += ("<br/><br/>");
		}

		html += "</html>";

		mWebView.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
		// The WebView becomes visible only after its content has been handed to it.
		mWebView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
	}

}
