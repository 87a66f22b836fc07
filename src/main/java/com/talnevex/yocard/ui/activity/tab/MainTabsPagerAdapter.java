/*
 * Pages are held as TabInfo entries, which record a fragment class and its arguments. addTab
 * appends them in the same order as the TabHost's tabs, so a tab index and a page index always
 * refer to the same entry. The constructor registers the adapter as the pager's adapter and as the
 * listener of both widgets. From then on, onTabChanged moves the pager and onPageSelected moves
 * the tab. getItem builds each fragment from its class name. instantiateItem with a null container
 * looks up one the pager has already made.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * Pages of the main screen, one fragment per tab of the TabHost. Selecting a tab turns the pager
 * and swiping the pager selects the tab. The tab contents are empty views: the pages show the
 * fragments.
 */
public class MainTabsPagerAdapter extends FragmentPagerAdapter implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    public interface OnPageChangedListener {
        void onPageChanged(int page);
    }

    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    /**
     * Index i holds page i and tab i, because addTab appends to both at once.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    /**
     * Only one listener is kept; a second call replaces the first.
     */
    private OnPageChangedListener mListener;

    private static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A zero-size view fills the tab content the TabHost requires, so the tab itself shows
            // nothing.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public MainTabsPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mFragmentManager = activity.getSupportFragmentManager();
        mTabHost = tabHost;
        mViewPager = pager;
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void setOnPageChangeListener(OnPageChangedListener listener) {
        mListener = listener;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(mContext));
        mTabs.add(new TabInfo(clss, args));
        // The page count is updated before the tab is added. Adding the first tab makes the
        // TabHost select it and call onTabChanged, which moves the pager to that page.
        notifyDataSetChanged();
        mTabHost.addTab(tabSpec);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // Fragment.instantiate creates the class by reflection and attaches args, so each class
        // needs a public no-argument constructor.
        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
    }

    /**
     * With a null container this returns the fragment already shown at that page (null if the
     * pager has not made it yet) without touching the pager.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (container == null) {
            // The tag follows FragmentPagerAdapter's naming. For a pager with id 5 and page 1 (the
            // item id is the position), it reads "android:switcher:5:1".
            return mFragmentManager.findFragmentByTag(
                    "android:switcher:" + mViewPager.getId() + ":" + getItemId(position));
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Uses the tab index rather than tabId, which lines up with mTabs by position.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keep the tab widget from taking focus when the pager changes the tab.
        TabWidget widget = mTabHost.getTabWidget();
        // The old focusability is restored right after the tab changes, so blocking applies only
        // to this one selection.
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        if (mListener != null) {
            mListener.onPageChanged(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
