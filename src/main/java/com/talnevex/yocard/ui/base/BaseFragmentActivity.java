/*
 * Base activity that turns on the action bar up arrow and finishes on it, and reports start and
 * stop to EasyTracker and to App's open flag. It also tracks whether instance state has been
 * saved. The flag starts true, is cleared in onResume and set again in onSaveInstanceState, so
 * callers can test isSaveInstanceState before committing fragment changes.
 */
package com.talnevex.yocard.ui.base;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.App;
import com.google.android.apps.analytics.easytracking.EasyTracker;

public class BaseFragmentActivity extends SherlockFragmentActivity {

    /**
     * This is true until the first onResume, so it reads as saved before the activity has ever
     * resumed.
     */
    private boolean isSaveInstanceState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
        EasyTracker.getTracker().setContext(this);
    }

    /** action bar up button support */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// The open flag is set here and cleared in onStop, which pairs it with the visible part of
		// the lifecycle.
		App.get().setAppOpen(true);
		EasyTracker.getTracker().trackActivityStart(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		isSaveInstanceState = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		isSaveInstanceState = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		App.get().setAppOpen(false);
		EasyTracker.getTracker().trackActivityStop(this);
	}
	
	public boolean isSaveInstanceState(){
		return isSaveInstanceState;
	}

}
