/*
 * Supplies cards to a list, returning one BaseCardView per position that is bound to that card's
 * id and front image filename. The constructor decodes the placeholder image once, scaled to the
 * configured preview size, and getDefaultCover exposes it. setCards copies the given entries into
 * the internal list without notifying observers. getView requires the context to be a
 * SelectCardForWidgetActivity, which also receives the views' card events.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.activity.widget.SelectCardForWidgetActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class CardsAdapter extends BaseAdapter {
    private List<BaseCard> cards;
    private Context mCcontext;
    private final FastBitmapDrawable mDefaultCover;
    private final Bitmap mDefaultCoverBitmap;

    /** Constructor */
    public CardsAdapter(Context c) {
        mCcontext = c;
        cards = new ArrayList<BaseCard>();
        Bitmap bitmap = BitmapFactory.decodeResource(mCcontext.getResources(), R.drawable.kard);
        // Scaled to the preview width and height from Config, with filtering; the unscaled decoded
        // bitmap is not kept.
        mDefaultCoverBitmap = Bitmap.createScaledBitmap(bitmap, Config.get(mCcontext).getPrevCardWidth(), Config.get(mCcontext).getPrevCardHeight(), true);
        mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
    }
 
    public int getCount() {
        return cards.size();
    }
 
    public BaseCard getItem(int position) {
        return cards.get(position);
    }
 
    public long getItemId(int position) {
        // The item id is the card's own id, not its position.
        return cards.get(position).id;
    }
 
    public View getView(final int position, View convertView, ViewGroup parent) {
        BaseCardView baseCardView;
        // Throws ClassCastException if the adapter was built with any other kind of Context.
        SelectCardForWidgetActivity activity = ((SelectCardForWidgetActivity) mCcontext);
 
        // The listener is attached only when a view is created; recycled views keep the one they
        // were given then.
        if (convertView == null) {
            baseCardView = new BaseCardView(mCcontext);
            baseCardView.setOnCardListener(activity);
        } else {
            baseCardView = (BaseCardView) convertView;
        }
        BaseCard card = cards.get(position);
        if (baseCardView != null) {
            // Runs on every bind, so a recycled view is rebound to this position's id and
            // filename.
            baseCardView.setCardId(card.id);
            baseCardView.setImageFilename(card.frontFilename);
        }

        return baseCardView;
    }
 
    public void setCards(List<BaseCard> c) {
        // Clearing first makes the list hold exactly the elements of c, in order; later changes to
        // c itself are not seen.
        cards.clear();
        for (BaseCard card : c) {
            cards.add(card);
        }
    }

    public FastBitmapDrawable getDefaultCover(){
        return mDefaultCover;
    }
}
