/*
 * Hosts a search bar and two instances of the same card fragment in one container: a root list and
 * a child list for one opened category. Opening a category hides the root and adds or shows the
 * child with its parent id set. Back, or the bar's back action, hides the child again and resets
 * the bar's category to 0. Searches reload whichever fragment is visible, and a successful return
 * from the card details screen reloads the root.
 */
package com.talnevex.yocard.ui.activity.dev.a3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.base.BaseFragmentActivity;
import com.talnevex.yocard.ui.view.CardsSearchView;

public class CardsDragActivity extends BaseFragmentActivity implements OnCardClickListener,CardsSearchView.OnSearchListener
{
    /**
     * The root and child fragments are created with these two distinct loader ids.
     */
    public static final int ROOT_LOADER_ID  = 100;
    public static final int CHILD_LOADER_ID = 101;

    /**
     * The tags let onCreate find both fragments again after the activity is recreated.
     */
    private static final String TAG_ROOT  = "cards_root";
    private static final String TAG_CHILD = "cards_child";

    private CardsSearchView  mSearchBarView;
    private CardsDragFragment mRootFragment;
    private CardsDragFragment mChildFragment;

    @Override
    protected void onCreate(Bundle savedInstantState)
    {
        super.onCreate(savedInstantState);

        setContentView(R.layout.activity_drag_cards);

        mSearchBarView = (CardsSearchView)findViewById(R.id.cards_search_view);
        mSearchBarView.setSearchListener(this);

        if (savedInstantState != null)
        {
            FragmentManager fm = getSupportFragmentManager();
            mRootFragment = (CardsDragFragment)fm.findFragmentByTag(TAG_ROOT);
            mChildFragment = (CardsDragFragment)fm.findFragmentByTag(TAG_CHILD);
        }

        // A root fragment is added only when none was restored, so recreation does not put a
        // second one in the container.
        if (mRootFragment == null)
        {
            mRootFragment = CardsDragFragment.newInstance(ROOT_LOADER_ID);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.add(R.id.container, mRootFragment, TAG_ROOT);

            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        mSearchBarView.focus();
        // Returning true reports the search key as handled after focusing the bar.
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the keyboard so it does not stay up once the activity leaves the screen.
        mSearchBarView.hideSoftInput();
    }

    @Override
    public void onOpenCategory(int categoryId)
    {
        // The child fragment is created once and reused for every category; only its parent id
        // changes.
        if (mChildFragment == null)
        {
            mChildFragment = CardsDragFragment.newInstance(CHILD_LOADER_ID);
        }

        mChildFragment.setParentId(categoryId);

        FragmentManager     fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);

        ft.hide(mRootFragment);

        // On the first category open the child is added; later opens only show it again, because
        // closeCategory hides it rather than removing it.
        if (!mChildFragment.isAdded())
        {
            ft.add(R.id.container, mChildFragment, TAG_CHILD);
        }

        if (mChildFragment.isHidden())
        {
            ft.show(mChildFragment);
        }
        ft.commit();

        mSearchBarView.setCategory(categoryId);

    }

    @Override
    public void onOpenFullCard(View cardView, int cardId)
    {
        CardDetailActivity.show(this, cardView,
                ProviderContract.Cards.buildUri(Integer.toString(cardId)), CardDetailActivity.OpenCardFrom.CARDS);
    }

    @Override
    public void onOpenCardInfo(View cardView, Uri cardUri) {
        CardDetailActivity.show(this, cardView, cardUri, CardDetailActivity.OpenCardFrom.CARDS);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only CARD_DETAILS_REQUEST with RESULT_OK reloads data, and only the root fragment is reloaded.
        if (resultCode == RESULT_OK && requestCode == CardDetailActivity.CARD_DETAILS_REQUEST)
        {
            mRootFragment.updateData();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open category; only from the root list does it leave the activity.
        if (mChildFragment != null && !mChildFragment.isHidden())
        {
            closeCategory();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onSearch()
    {
        // The root is checked first; the child is reloaded only when the root is hidden.
        if (!mRootFragment.isHidden())
        {
            mRootFragment.initLoader();
        }
        else if (!mChildFragment.isHidden())
        {
            mChildFragment.initLoader();
        }
    }

    @Override
    public void onBack()
    {
        closeCategory();
    }

    public void closeCategory()
    {
        FragmentManager     fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);

        ft.hide(mChildFragment);
        ft.show(mRootFragment);
        ft.commit();
        // Sets the bar's category to 0, the value this activity uses while the root list is shown.
        mSearchBarView.setCategory(0);
    }
}
