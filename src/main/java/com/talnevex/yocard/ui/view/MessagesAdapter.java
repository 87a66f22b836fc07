/*
 * Adapts a list of BaseMessage objects to a list view, drawing each row as a BaseMessageView that
 * is reused when the list recycles rows. setMessages and removeItem change the backing list in
 * place but do not call notifyDataSetChanged, so the caller must do so to refresh the view. With
 * the three-argument constructor, the backing list is the caller's own list, so setMessages clears
 * and refills that same object.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {
    private Context context;
    private List<BaseMessage> messages;
    private int category;
    private static final String TAG = "MessagesAdapter";
    private OnCheckMessageListener listener;

    public MessagesAdapter(Context ctx, List<BaseMessage> list, int messageCategory) {
        messages = list;
        context = ctx;
        category = messageCategory;
    }

    public MessagesAdapter(Context ctx, int messageCategory) {
        context = ctx;
        category = messageCategory;
        messages = new ArrayList<BaseMessage>();
    }




    /**
     * Copies the elements into the held list instead of keeping the argument.
     */
    public void setMessages(List<BaseMessage> list) {
        messages.clear();
        for (BaseMessage  message: list)
            messages.add(message);
    }

    /**
     * An index out of range is logged rather than thrown, and the list is left unchanged.
     */
    public void removeItem(int position) {
        try {
            messages.remove(position);
        } catch (Exception ex) {
            Utils.logError(TAG, ex);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public void setOnCheckedMessageListener(OnCheckMessageListener lis){
        listener = lis;
    }


    @Override
    public BaseMessage getItem(int position) {
        return (messages.get(position));
    }

    /**
     * Row ids come from each message's hashCode, so two equal messages can share an id.
     */
    @Override
    public long getItemId(int id) {
        return messages.get(id).hashCode();
    }



    @Override
    public View getView(final int position, View newConvertView, ViewGroup parent) {
        // The recycled view is cast to BaseMessageView, so the list must only hand back views this
        // adapter made; a null message leaves the recycled view showing its old content.
        BaseMessageView messageView = (BaseMessageView)newConvertView;
        if (messageView == null) {
            messageView = new BaseMessageView(context);
        }
        BaseMessage message = messages.get(position);
        if (message != null) {
            messageView.setMessage(message);
        }

        return messageView;
    }

    public static interface OnCheckMessageListener {
        public abstract void onCheck(int position, boolean checked);
    }

}
