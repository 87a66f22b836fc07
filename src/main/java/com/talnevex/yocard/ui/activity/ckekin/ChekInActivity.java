/*
 * Check-in screen that hosts a map fragment and a list fragment in two containers of one layout.
 * It requests an indeterminate window progress bar, and the Up button closes it. show starts it
 * without extras.
 */
package com.talnevex.yocard.ui.activity.ckekin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;

public class ChekInActivity extends BaseFragmentActivity {

	private static final String TAG = "ChekInActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// window progress feature
		requestWindowFeature(2L);
		// The window feature is requested before super.onCreate and setContentView, because
		// features cannot be requested once content is set.
		setSupportProgressBarIndeterminate(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chekin);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.add(R.id.map, new ChekInMapFragment(), "ChekInMapFragment");
		transaction.add(R.id.checkin_container, new ChekinListFragment(), "ChekinListFragment");

		// The transaction is built on every create but committed only the first time. On
		// recreation the fragment manager restores the fragments already added, so committing
		// again would add duplicates.
		if (savedInstanceState == null) {
			transaction.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		case android.R.id.home: {
			// Up simply finishes this activity instead of navigating to a parent.
			finish();
			result = true;
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public static void show(Context context, Uri cardUri) {
		final Intent intent = new Intent(context, ChekInActivity.class);
		// Only the activity class is set on the intent, so nothing about the card reaches the new
		// screen.
		context.startActivity(intent);
	}
}
