/*
 * Provides a custom map action bar: it inflates its layout, sends button taps to one
 * OnActionBarListener, and keeps the list of chosen shop categories. A category popup holds five
 * items, with the "all" item first, and every item starts selected. When the user picks items in
 * the popup, the chosen items become a list of BaseShop.Categories ordinals, and that list is
 * passed to onCategorySelected. The "more" button opens a one-item overflow menu, built on first
 * use, that starts ChekInActivity. Every listener call is skipped while no listener is set.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseShop;
import com.talnevex.yocard.ui.activity.ckekin.ChekInActivity;
import com.talnevex.yocard.ui.activity.map.utils.MapActionItem;
import com.talnevex.yocard.ui.quickaction.MapCategoriesQuickAction;

import java.util.ArrayList;
import java.util.List;

public class MapActionBarView extends FrameLayout implements View.OnClickListener
{
    public static final String TAG = "MapActionBarView";
    private OnActionBarListener mListener;
    private MapCategoriesQuickAction mQuickAction;
    /**
     * Ordinals of the selected BaseShop.Categories. The same list instance is handed to the
     * listener every time and is cleared and refilled later, so a listener that keeps the
     * reference sees later changes.
     */
    private List<Integer> mCategoriesList;
    private TextView mTitleView;
    private Context mContext;
    /**
     * Built on the first "more" tap, anchored to that button, and reused for later taps.
     */
    private MenuPopupHelper mOverflowMenu;

    public MapActionBarView(Context context)
    {
        this(context, null);
    }

    public MapActionBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // In the layout editor init is skipped, so every view field and the popup stay null.
        if (!isInEditMode())
            init(context);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_bar_map, this, true);

        findViewById(R.id.select_category).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.my_location).setOnClickListener(this);
        findViewById(R.id.show_all_markets).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setOnClickListener(this);

        // The list starts with every category, which matches the popup items all starting
        // selected.
        mCategoriesList = new ArrayList<Integer>();
        addAllCategoriesToList();
        initQuickActions();
    }

    /**
     * Clears first so repeated calls do not duplicate entries; with N enum constants the list ends
     * as 0 through N-1.
     */
    private void addAllCategoriesToList() {
        mCategoriesList.clear();
        BaseShop.Categories[] list = BaseShop.Categories.values();
        for (int i = 0; i < list.length; i++) {
            mCategoriesList.add(list[i].ordinal());
        }
    }

    public void setListener(OnActionBarListener listener)
    {
        mListener = listener;
    }

    /**
     * The item order matters: the click callback reads index 0 as "all" and never asks it for a
     * category, which it does not have; items 1 to 4 each carry one category.
     */
    private void initQuickActions() {
        MapActionItem allItem = new MapActionItem(getResources().getDrawable(R.drawable.ic_maps_all));
        allItem.setTitle(mContext.getString(R.string.map_category_all));
        allItem.setSelected(true);

        MapActionItem entertainmentItem = new MapActionItem(getResources().getDrawable(R.drawable.ic_maps_entertaiment));
        entertainmentItem.setTitle(mContext.getString(R.string.map_category_entertaiments));
        entertainmentItem.setCategory(BaseShop.Categories.Entertaiment);
        entertainmentItem.setSelected(true);

        MapActionItem businessItem = new MapActionItem(getResources().getDrawable(R.drawable.ic_maps_business));
        businessItem.setTitle(mContext.getString(R.string.map_category_bussines));
        businessItem.setCategory(BaseShop.Categories.Business);
        businessItem.setSelected(true);

        MapActionItem shoppingItem = new MapActionItem(getResources().getDrawable(R.drawable.ic_maps_shopping));
        shoppingItem.setTitle(mContext.getString(R.string.map_category_shopping));
        shoppingItem.setCategory(BaseShop.Categories.Shopping);
        shoppingItem.setSelected(true);

        MapActionItem otherItem = new MapActionItem(getResources().getDrawable(R.drawable.ic_maps_other));
        otherItem.setTitle(mContext.getString(R.string.map_category_other));
        otherItem.setCategory(BaseShop.Categories.Others);
        otherItem.setSelected(true);

        mQuickAction = new MapCategoriesQuickAction(mContext);
        mQuickAction.addActionItem(allItem);
        mQuickAction.addActionItem(entertainmentItem);
        mQuickAction.addActionItem(businessItem);
        mQuickAction.addActionItem(shoppingItem);
        mQuickAction.addActionItem(otherItem);

        mQuickAction.setOnActionItemClickListener(new MapCategoriesQuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(List<MapActionItem> mapActionItems) {
                // If "all" is selected, every category is used whatever the other items say.
                // Otherwise only the selected items from index 1 count; for example, with Business
                // and Shopping selected the list holds their two ordinals, and with none selected
                // an empty list is sent.
                if (mapActionItems.get(0).isSelected()) {
                    addAllCategoriesToList();
                }else {
                    mCategoriesList.clear();
                    for (int i = 1; i < mapActionItems.size(); i++)
                        if (mapActionItems.get(i).isSelected())
                            mCategoriesList.add(mapActionItems.get(i).getCategory().ordinal());
                }


                if (mListener != null)
                    mListener.onCategorySelected(mCategoriesList);
            }
        });
    }

    /**
     * Each button forwards to the matching listener method when a listener is set; the category
     * button instead shows the popup anchored to the tapped view.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.select_category:
                mQuickAction.show(v);
                break;
            case R.id.search:
                if (mListener != null)
                    mListener.onSearch();
                break;
            case R.id.my_location:
                if (mListener != null)
                    mListener.onMyLocation();
                break;
            case R.id.show_all_markets:
                if (mListener != null)
                    mListener.onFitAllToScreen();
                break;
            case R.id.title:
                if (mListener != null)
                    mListener.onClearFilter();
                break;
            case R.id.more:
                if (mOverflowMenu == null) {
                    final MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(getContext());
                    menu.add(R.string.checkIn)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    mContext.startActivity(new Intent(mContext, ChekInActivity.class));
                                    return true;
                                }
                            });
                    mOverflowMenu = new MenuPopupHelper(getContext(), menu, v);
                }
                mOverflowMenu.show();
                break;
            default: break;
        }
    }



    /**
     * Changes only the popup's selection flags, leaving just the "all" item selected; it neither
     * rebuilds mCategoriesList nor notifies the listener.
     */
    public void setSelectedAllBranchCategories() {
        List<MapActionItem> items = mQuickAction.getActions();
        for(int i = 0; i < items.size(); i++)
            items.get(i).setSelected(i == 0);
    }

    /**
     * When clossable is true, the platform delete icon is drawn at the end of the title, and
     * tapping the title reaches onClearFilter through onClick.
     */
    public void setCurentFilterText(String text, boolean clossable) {
        mTitleView.setText(text);
        if (clossable)
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
        else
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public static interface OnActionBarListener
    {
        public abstract void onCategorySelected(List<Integer> selectedCategories);
        public abstract void onSearch();
        public abstract void onMyLocation();
        public abstract void onFitAllToScreen();
        public abstract void onClearFilter();
    }

}
