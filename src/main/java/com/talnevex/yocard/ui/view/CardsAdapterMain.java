/*
 * Supplies cards to a list like CardsAdapter, but each new BaseCardView gets a CardViewHolder tag
 * holding its image view and a cross-fade CardDrawable that starts from the scaled placeholder. On
 * each bind getView only records the card's front filename in the holder; it sets no image, card
 * id or listener. The context must be a SelectCardForWidgetActivity, because getView casts it.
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
import com.talnevex.yocard.ui.drawable.CardDrawable;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class CardsAdapterMain extends BaseAdapter {
    private List<BaseCard> cards;
    private Context context;
    private final FastBitmapDrawable mDefaultCover;
    private final Bitmap mDefaultCoverBitmap;

    /** Constructor */
    public CardsAdapterMain(Context c) {
        context = c;
        cards = new ArrayList<BaseCard>();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.kard);
        // The placeholder is scaled to the preview width and height from Config; the unscaled
        // bitmap is not kept.
        mDefaultCoverBitmap = Bitmap.createScaledBitmap(bitmap, Config.get(context).getPrevCardWidth(), Config.get(context).getPrevCardHeight(), true);
        mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
    }

    public int getCount() {
        return cards.size();
    }

    public BaseCard getItem(int position) {
        return cards.get(position);
    }

    public long getItemId(int position) {
        return cards.get(position).id;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        BaseCardView baseCardView;
        CardViewHolder holder;
        // The cast throws for any other Context; the activity is not attached as a listener here.
        SelectCardForWidgetActivity activity = ((SelectCardForWidgetActivity) context);

        if (convertView == null) {
            baseCardView = new BaseCardView(context);
            holder = new CardViewHolder();
            // Reads the public cardImageView field of the new BaseCardView.
            holder.image = baseCardView.cardImageView;
            // The tag ties the holder to this view, so a recycled view returns the same holder
            // through getTag.
            baseCardView.setTag(holder);
            // One transition per view, reused when the view is recycled. Setting the callback
            // sends the drawable's invalidations to baseCardView so it redraws.
            CardDrawable transition = new CardDrawable(mDefaultCoverBitmap, null);
            transition.setCallback(baseCardView);
            transition.setCrossFadeEnabled(true);
            holder.transition = transition;
        } else {
            baseCardView = (BaseCardView)convertView;
            holder = (CardViewHolder)baseCardView.getTag();
        }

        // Only filename is refreshed per bind; every other holder field keeps its value from the
        // view's previous binding.
        String filename = cards.get(position).frontFilename;
        holder.filename = filename;
        return baseCardView;
    }

    public void setCards(List<BaseCard> c) {
        // Replaces the contents with a copy of c's elements; observers are not notified here.
        cards.clear();
        for (BaseCard card : c) {
            cards.add(card);
        }
    }

    public FastBitmapDrawable getDefaultCover(){
        return mDefaultCover;
    }
}
