/*
 * Adapts a list of QrCode records to a list view, inflating item_qrcode_history rows. Each row
 * shows the card name, the code text and the creation time. setQrCodes and removeItem change the
 * backing list in place and do not notify the view, and getItems returns that same live list.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.BaseQrCode;
import com.talnevex.yocard.entries.QrCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class QrCodesHistoryAdapter extends BaseAdapter {
    private Context context;
    private List<QrCode> QrCodes;
    private SimpleDateFormat dateFormat;

    public QrCodesHistoryAdapter(Context ctx, List<QrCode> list) {
        QrCodes = list;
        context = ctx;
        // The pattern prints day.month.year, then the localized "at" word quoted as literal text,
        // then hours:minutes:seconds in 24-hour form, using the default locale.
        dateFormat = new SimpleDateFormat(
                "dd.MM.yyyy '"+ctx.getString(R.string.qr_history_item_date_at)+"' HH:mm:ss");
    }
    
    public QrCodesHistoryAdapter(Context ctx) {
        context = ctx;
        QrCodes = new ArrayList<QrCode>();
        dateFormat = new SimpleDateFormat(
                "dd.MM.yyyy '"+ctx.getString(R.string.qr_history_item_date_at)+"' HH:mm:ss");
    }
    
    /**
     * Copies into the held list, which with the first constructor is the caller's own list.
     */
    public void setQrCodes(List<QrCode> list) {
        QrCodes.clear();
        for (QrCode  qrcode : list) {
            QrCodes.add(qrcode);
        }
    }

    /**
     * An index out of range throws, following List.remove(int).
     */
    public void removeItem(int position) {
        QrCodes.remove(position);
    }

    @Override
    public int getCount() {
        return QrCodes.size();
    }

    public List<QrCode> getItems() {
        return QrCodes;
    }

    @Override
    public BaseQrCode getItem(int position) {
        return (QrCodes.get(position));
    }

    /**
     * Row ids come from each code's hashCode, so equal codes can share an id.
     */
    @Override
    public long getItemId(int id) {
        return QrCodes.get(id).hashCode();
    }

    @Override
    public View getView(int position, View newConvertView, ViewGroup parent) {
        LinearLayout view = (LinearLayout) newConvertView;
        
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (LinearLayout) inflater.inflate(R.layout.item_qrcode_history, null, false);
        }
        QrCode o = QrCodes.get(position);
        // A card id of 0 shows the "-//-" placeholder in place of a card name; the row's tag holds
        // the code's id for later lookup, and a null entry leaves a recycled row unchanged.
        if (o != null){
            ((TextView)view.findViewById(R.id.name)).setText(o.getCardId()==0 ? "-//-" : o.getCardName());
            ((TextView)view.findViewById(R.id.qrcode)).setText(o.qrcode);
            ((TextView)view.findViewById(R.id.date)).setText(dateFormat.format(o.created));
            view.setTag(o.id);
        }

        return view;
    }
}
