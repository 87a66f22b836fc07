/*
 * Adapts a list of MyIBeacon readings for a ListView. Each row shows one beacon's UUID, major,
 * minor, accuracy, proximity, RSSI, TX power and Bluetooth address as labelled text.
 * BaseListAdapter holds the items and supplies getItem. getView inflates a row layout once and
 * caches its text views in a ViewHolder kept as the row's tag, so recycled rows skip findViewById.
 */
package com.talnevex.yocard.development.ble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.indoor.MyIBeacon;
import com.talnevex.yocard.ui.base.BaseListAdapter;

import java.util.List;

public class BleListAdapter extends BaseListAdapter<MyIBeacon> {


    public BleListAdapter(Context context) {
        super(context);
    }

    public BleListAdapter(Context context, List<MyIBeacon> objects) {
        super(context, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no recycled row to reuse. The holder built here is
        // stored as the tag below, which lets the else branch read it back later.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(getContext()).inflate(R.layout.test_ble_item, null);

            viewHolder = new ViewHolder();
            viewHolder.proximityUuid = (TextView) convertView.findViewById(R.id.proximityUuid);
            viewHolder.major = (TextView) convertView.findViewById(R.id.major);
            viewHolder.minor = (TextView) convertView.findViewById(R.id.minor);
            viewHolder.accuracy = (TextView) convertView.findViewById(R.id.accuracy);
            viewHolder.proximity = (TextView) convertView.findViewById(R.id.proximity);
            viewHolder.rssi = (TextView) convertView.findViewById(R.id.rssi);
            viewHolder.txPower = (TextView) convertView.findViewById(R.id.txPower);
            viewHolder.bluetoothAddress = (TextView) convertView.findViewById(R.id.bluetoothAddress);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every holder field is overwritten for each position, so a recycled row shows nothing
        // left over from its previous item.
        final MyIBeacon item = getItem(position);

        viewHolder.proximityUuid.setText("proximityUuid: " + item.getProximityUuid());
        viewHolder.major.setText("major: " + item.getMajor());
        viewHolder.minor.setText("minor: " + item.getMinor());
        viewHolder.accuracy.setText("accuracy: " + item.getAccuracy());
        viewHolder.proximity.setText("proximity: " + item.getProximity());
        viewHolder.rssi.setText("rssi: " + item.getRssi());
        viewHolder.txPower.setText("txPower: " + item.getTxPower());
        viewHolder.bluetoothAddress.setText("bluetoothAddress: " + item.getBluetoothAddress());


        // For a recycled row this stores the same holder again. What matters is that a newly
        // inflated row gets its holder before the list recycles it.
        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Keeps references to one row's eight text views so getView can fill them without searching
     * the layout.
     */
    private static class ViewHolder {
        TextView proximityUuid;
        TextView major;
        TextView minor;
        TextView accuracy;
        TextView proximity;
        TextView rssi;
        TextView txPower;
        TextView bluetoothAddress;
    }

}
