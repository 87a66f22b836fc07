/*
 * Binds a list of Shop objects to rows of item_market_map, showing each shop's name and location
 * with the icon hidden.
 */
package com.talnevex.yocard.ui.activity.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.Shop;

import java.util.List;

public class MarketAdapter extends ArrayAdapter<Shop> {

    private Context mContext;

    public MarketAdapter(Context context, List<Shop> objects) {
        // Resource id 0 is never used for inflation because getView inflates its own row layout.
        super(context, 0, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when the list passes one; only when there is none is a new row
        // inflated.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_market_map, null, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);

        // shop icons are not shown in the list
        imageView.setVisibility(View.GONE);

        TextView mName = (TextView) convertView.findViewById(R.id.name);
        mName.setText(getItem(position).name);

        TextView mLocation = (TextView) convertView.findViewById(R.id.location);
        mLocation.setText(getItem(position).location);

        return convertView;
    }

}
