/*
 * Hosts fragments in a FrameLayout that is built in code, has the id container and fills the
 * screen. setFragment must be called after onCreate has set that view as the content. It adds the
 * fragment to the container under its simple class name as the tag, and getFragment returns the
 * last fragment passed in.
 */
package com.talnevex.yocard.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;

/******************************************************************************
 * Activity that wraps a single Fragment.                                     *
 * 																							  *
 ******************************************************************************/
public class BaseFragmentWraperActivity extends BaseFragmentActivity {

	/**
	 * This is null until setFragment runs, and it holds only the most recent fragment.
	 */
	protected Fragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar ab = getSupportActionBar();
		if(ab != null){
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		// The container is created in code rather than inflated. Its id must match the
		// R.id.container that setFragment targets.
		final FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setId(R.id.container);
		setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/******************************************************************************
	 * Process Fragment to wrap.      											  *
	 * 																			  *
	 ******************************************************************************/
	public void setFragment(Fragment fragment){
		mFragment = fragment;
		// Each call adds another fragment and does not replace the previous one. commit is
		// asynchronous, so the fragment's view is not ready when this method returns.
		FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.add(R.id.container, mFragment, fragment.getClass().getSimpleName());
        mFragmentTransaction.commit();
	}

	public Fragment getFragment(){
		return mFragment;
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
}
