/*
 * Shows the stored cards in a MyListView with a damped scroll motion, and lets a card's info
 * button open one info row after the clicked card's pair. The activity creates the list, gives it
 * the adapter and the dynamics, and is the listener for every card view. An info click goes to the
 * adapter's toggleInfoView, which flips the info-row flag, records where the row goes and asks the
 * list to redraw. getView then shifts later positions back by one and hands out the single shared
 * info view at the row's position.
 */
package com.talnevex.yocard.ui.activity.dev.a1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.ui.view.BaseCardView;
import com.talnevex.yocard.ui.view.CardInfoView;
import com.talnevex.yocard.ui.view.CardViewHolder;

import java.util.List;

public class TestListActivity extends Activity implements BaseCardView.OnPreviewCardListener
{
    /**
     * The list is the activity's whole content, and onInfoClicked reads the adapter back from it,
     * so it relies on onCreate having set a MyAdapter first.
     */
    private MyListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mListView = new MyListView(this, null);

        setContentView(mListView);

        MyAdapter adapter = new MyAdapter(this);

        mListView.setAdapter(adapter);
        // With friction 0.9 each update keeps 90% of the velocity, and 0.6 of the distance to the
        // limit is added to the velocity on each step.
        mListView.setDynamics(new SimpleDynamics(0.9f, 0.6f));
    }


    @Override
    public void onInfoClicked(View cardView, int cardId)
    {
        MyAdapter adapter = (MyAdapter)mListView.getAdapter();

        adapter.toggleInfoView(cardId);
    }

    @Override
    public void onCardClicked(int cardId)
    {

    }


    /**
     * Scroll motion for the list that pulls the inherited position toward its limit, moves it,
     * then damps the speed, once per update.
     */
    class SimpleDynamics extends Dynamics {

        private float mFrictionFactor;
        private float mSnapToFactor;

        public SimpleDynamics(float frictionFactor, float snapToFactor) {
            mFrictionFactor = frictionFactor;
            mSnapToFactor = snapToFactor;
        }

        @Override
        protected void onUpdate(int dt) {
            mVelocity += getDistanceToLimit() * mSnapToFactor;
            // dt is in milliseconds, hence the division by 1000: a velocity of 1000 px/s over 16
            // ms moves 16 px, after which friction 0.9 leaves 900 px/s.
            mPosition += mVelocity * dt / 1000.0f;
            mVelocity *= mFrictionFactor;
        }

    }


    private static class MyAdapter extends BaseAdapter
    {
        private List<BaseCard> mItems;
        private Context        mContext;
        private CardInfoView   mInfoView;
        /**
         * While true, getCount reports one extra row for the info view.
         */
        private boolean        isInfoRow;
        private int            mInfoRowPosition;
        private int            mOpenedCardId;

        public MyAdapter(Context c)
        {
            mContext = c;
            // -1 means no info row has been placed yet.
            mInfoRowPosition = -1;
            updateList();
        }

        private void updateList()
        {
            // Loads the cards that match the shared filter, in its sort order; the same cards are
            // then appended to the list once more.
            mItems = CardsDbHelper.getSearchAndSortBaseCardList(mContext.getContentResolver(), CardsFilterBuilder.getInstance());
            mItems.addAll(mItems);
        }

        @Override
        public int getCount()
        {
            int count = mItems.size();
            if (isInfoRow)
            {
                count++;
            }

            return count;
        }

        @Override
        public BaseCard getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return mItems.get(position).id;
        }

        @Override
        public View getView(int position, View cardView, ViewGroup parent)
        {
            // True only for the info row's own position while the row is open.
            boolean mIsExceptrion = position == mInfoRowPosition && isInfoRow;
            // Positions after an open info row show the item one before them.
            int itemPosition = isInfoRow && position > mInfoRowPosition ? position - 1 : position;

            // A recycled view of the other kind (info view for a card, card view for the info row)
            // is replaced like a missing one.
            if (cardView == null || (cardView == mInfoView) != mIsExceptrion)
            {
                if (!mIsExceptrion)
                {
                    BaseCardView baseCardView = new BaseCardView(mContext);
                    baseCardView.setLayoutParams(new MyListView.LayoutParams(MyListView.VIEW_TYPE_CELL));
                    // The cast means the adapter's context has to be a TestListActivity, which
                    // then receives the card and info clicks.
                    baseCardView.setOnCardListener((TestListActivity)mContext);

                    CardViewHolder holder = new CardViewHolder();
                    int cardId = getItem(itemPosition).cardId;
                    holder.cardId = cardId;
                    baseCardView.setTag(holder);

                    cardView = baseCardView;
                }
                else
                {
                    // Only one info view exists; it is created on first use and handed out again
                    // whenever the info row is drawn.
                    if (mInfoView == null)
                    {
                        mInfoView = new CardInfoView(mContext);
                        mInfoView.setLayoutParams(new MyListView.LayoutParams(MyListView.VIEW_TYPE_ROW));
                    }

                    cardView = mInfoView;
                }
            }

            // Runs for new and recycled card views alike, so a reused view always carries the card
            // id of its current position.
            if (!mIsExceptrion)
            {
                BaseCardView baseCardView = (BaseCardView)cardView;

                CardViewHolder holder = (CardViewHolder)baseCardView.getTag();

                int cardId = getItem(itemPosition).cardId;

                holder.cardId = cardId;
            }

            return cardView;
        }

        public void toggleInfoView(int cardId)
        {
            // A second call only closes the row. It leaves mInfoRowPosition and mOpenedCardId
            // unchanged and announces the shorter list.
            isInfoRow = !isInfoRow;

            if (isInfoRow)
            {
                mOpenedCardId = cardId;
                // The search matches the item's id field, while card views are tagged with its
                // cardId field.
                for (int i = 0; i < mItems.size(); ++i)
                {
                    if (mItems.get(i).id == cardId)
                    {

                        int infoPositionViw;

                        // The info row goes after the clicked card's pair: an even index i gives
                        // i+2 and an odd index gives i+1. For example, 4 and 5 both give 6.
                        if (i%2 == 0)
                        {
                            infoPositionViw = i+2;
                        }
                        else
                        {
                            infoPositionViw = i+1;
                        }
                        mInfoRowPosition = infoPositionViw;
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
            else
            {
                notifyDataSetChanged();
            }
        }
    }

}
