/*
 * Shows one of two Bluetooth help dialogs, picked by the BleDialogType given to the constructor:
 * an explanation of how the sensors work, or a prompt to turn Bluetooth on. The constructor
 * inflates ble_dialog, wires both buttons to onClick, and sets the texts and button visibility for
 * that type. Pressing OK on the HOW_IT_WORKS dialog dismisses it and opens a SWITCH_ON_BLUETOOTH
 * dialog, so the two form a chain. The switch-on button dismisses the dialog and starts the system
 * request to enable Bluetooth.
 */
package com.talnevex.yocard.ui.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.bluetooth.BleUtils;

public class BleDialog extends Dialog implements View.OnClickListener {

    public enum BleDialogType {
        HOW_IT_WORKS, SWITCH_ON_BLUETOOTH;
    }

    private TextView firstLabelTv;
    private TextView secondLabelTv;
    private Button switchOnBluetoothBtn;
    private Button okBtn;

    private Context mContext;
    private BleDialogType mBleDialogType;

    public BleDialog(Context context, BleDialogType bleDialogType) {
        super(context);
        mContext = context;
        mBleDialogType = bleDialogType;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View baseView = inflater.inflate(R.layout.ble_dialog, null, true);

        setContentView(baseView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        /* Getting the links to views */
        firstLabelTv = (TextView) findViewById(R.id.dialog_first_label);
        secondLabelTv = (TextView) findViewById(R.id.dialog_second_label);
        okBtn = (Button) findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);
        switchOnBluetoothBtn = (Button) findViewById(R.id.switch_on_bluetooth_btn);
        switchOnBluetoothBtn.setOnClickListener(this);

        switch (mBleDialogType) {
            case SWITCH_ON_BLUETOOTH:
                // The switch-on button is offered only when the device supports BLE and Bluetooth
                // is currently off; otherwise only OK remains. The help texts are set in both
                // cases.
                if (BleUtils.isBleSupported(mContext)
                        && !BleUtils.isBluetoothEnable(context)) {
                    switchOnBluetoothBtn.setVisibility(View.VISIBLE);
                    // With both buttons visible, they get equal weight so they share the row.
                    showTooButton();
                } else {
                    switchOnBluetoothBtn.setVisibility(View.GONE);
                }
                setTextToDialog(R.string.yoc_switch_on_bluetooth_help_text,
                        R.string.yoc_bluetooth_reduces_battery_charge_level_help_text);
                break;
            case HOW_IT_WORKS:
                switchOnBluetoothBtn.setVisibility(View.GONE);
                setTextToDialog(R.string.yoc_yoCard_sensors_are_in_skymall_help_text,
                        R.string.yoc_open_map_help_text);
                break;
        }

    }

    private void setTextToDialog(int firstLabelResId, int secondLabelResId) {
        // The first label's string is parsed as HTML so its markup renders; the second is set as a
        // plain string.
        Spanned first = Html.fromHtml(mContext.getResources().getString(firstLabelResId));
        firstLabelTv.setText(first);
        secondLabelTv.setText(mContext.getResources().getString(secondLabelResId));
    }

    private void showTooButton() {
        // create new ll params and set them as layout params to the buttons
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        okBtn.setLayoutParams(param);
        switchOnBluetoothBtn.setLayoutParams(param);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                dismiss();

                // Only the explanatory dialog leads on to the switch-on dialog; OK on the
                // switch-on dialog simply closes it.
                if (mBleDialogType == BleDialogType.HOW_IT_WORKS) {
                    BleDialog bleDialog = new BleDialog(mContext,
                            BleDialogType.SWITCH_ON_BLUETOOTH);
                    bleDialog.show();
                }
                break;
            case R.id.switch_on_bluetooth_btn:
                dismiss();

                // The system shows its own prompt to enable Bluetooth. Its outcome is not tracked
                // here, because the request goes through startActivity, not
                // startActivityForResult.
                Intent i = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivity(i);
                break;
        }
    }
}
