/*
 * Holds a list of items and answers count, item and id queries for any AdapterView; subclasses
 * only build the row views.
 */
package com.talnevex.yocard.ui.base;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items; subclasses build the rows in getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<T> mItems;

    public BaseListAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    public BaseListAdapter(Context context, List<T> items) {
        mContext = context;
        // A null list becomes an empty one, so getCount returns 0. A given list is kept as is, not
        // copied.
        mItems = items != null ? items : new ArrayList<T>();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }
}
