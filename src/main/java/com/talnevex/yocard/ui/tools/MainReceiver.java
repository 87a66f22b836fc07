/*
 * Carries app events to the main screen as broadcasts. refresh sends an intent with the
 * refresh_data_on_main action, an integer event code and an optional Bundle. onReceive unpacks
 * that intent, and onReceiveResult passes the event to the current CardsActivity. The codes for
 * updated messages, notify-on-main, user status and updated user are only logged. Every event that
 * reaches onReceiveResult is logged with its code name.
 */
package com.talnevex.yocard.ui.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnevex.yocard.ui.activity.tab.CardsActivity;

public class MainReceiver extends BroadcastReceiver {

    // вызывается когда внутри приложения происходит событие, требующее обновления данных на главном экране
    public static final String REFRESH_DATA_ON_MAIN_INTENT = "refresh_data_on_main";

    /**
     * These codes travel in the "resultCode" extra and are matched by the switch in
     * onReceiveResult, so each value must stay distinct.
     */
    public static final int RECEIVED_UPDATED_CARD = 1;
    public static final int RECEIVED_NEW_CARD_START = 2;
    public static final int RECEIVED_NEW_CARD_END = 3;
    public static final int RECEIVED_UPDATED_MESSAGES = 4;
    public static final int RECEIVED_NOTIFY_ON_MAIN = 5;
    public static final int RECEIVED_USER_STATUS_UPDATE = 6;
    public static final int RECEIVED_NEW_CARD_ERROR = 7;
    public static final int RECEIVED_CARDS_SYNCED = 8;
    public static final int RECEIVED_CARD_IMAGE_LOADED = 9;
    public static final int RECEIVED_DELETED_CARD = 10;
    public static final int RECEIVED_UPDATED_USER = 11;

    /**
     * This is the key for the card id in the result bundle; getInt returns 0 when the key is
     * absent.
     */
    public static final String DATA_RECEIVED_CARD_ID = "card_id";

    private static final String TAG = "MainReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored. A missing "resultCode" extra gives -1, which
        // matches no case, so the event is only logged.
        if (REFRESH_DATA_ON_MAIN_INTENT.equals(intent.getAction())) {
            // The extra keys read here must match the ones that refresh writes.
            onReceiveResult(intent.getIntExtra("resultCode", -1), intent.getBundleExtra("resultData"));
        }
    }

    public void onReceiveResult(int resultCode, Bundle resultData) {

        String strCommand = "";

        switch (resultCode) {
            case RECEIVED_UPDATED_CARD:
                strCommand = "RECEIVED_UPDATED_CARD";
                // Events are delivered only while a CardsActivity instance exists and the bundle
                // is present; otherwise they are dropped, not queued.
                if (CardsActivity.getInstance() != null && resultData != null) {
                    CardsActivity.getInstance().onReceiveUpdatedCard(resultData.getInt(MainReceiver.DATA_RECEIVED_CARD_ID));
                }
                break;
            case RECEIVED_NEW_CARD_START:
                strCommand = "RECEIVED_NEW_CARD_START";
                if (CardsActivity.getInstance() != null && resultData != null) {
                    CardsActivity.getInstance().onReceiveNewCardStart(resultData.getInt(MainReceiver.DATA_RECEIVED_CARD_ID));
                }
                break;
            case RECEIVED_NEW_CARD_END:
                strCommand = "RECEIVED_NEW_CARD_END";
                if (CardsActivity.getInstance() != null && resultData != null) {
                    CardsActivity.getInstance().onReceiveNewCardEnd(resultData.getInt(MainReceiver.DATA_RECEIVED_CARD_ID));
                }
                break;
            case RECEIVED_UPDATED_MESSAGES:
                strCommand = "RECEIVED_UPDATED_MESSAGES";
                break;
            case RECEIVED_NOTIFY_ON_MAIN:
                strCommand = "RECEIVED_NOTIFY_ON_MAIN";
                break;
            case RECEIVED_USER_STATUS_UPDATE:
                strCommand = "RECEIVED_USER_STATUS_UPDATE";
                break;
            case RECEIVED_NEW_CARD_ERROR:
                strCommand = "RECEIVED_NEW_CARD_ERROR";
                if (CardsActivity.getInstance() != null && resultData != null) {
                    CardsActivity.getInstance().onReceiveNewCardError(resultData.getInt(MainReceiver.DATA_RECEIVED_CARD_ID));
                }
                break;
            case RECEIVED_CARDS_SYNCED:
                strCommand = "RECEIVED_CARDS_SYNCED";
                // The synced event needs no bundle and triggers a new card search on the activity.
                if (CardsActivity.getInstance() != null) {
                    CardsActivity.getInstance().searchCards();
                }
                break;

            case RECEIVED_CARD_IMAGE_LOADED:
                strCommand = "RECEIVED_CARD_IMAGE_LOADED";
                if (CardsActivity.getInstance() != null && resultData != null) {
                    CardsActivity.getInstance().onCardImageLoaded(resultData.getInt(MainReceiver.DATA_RECEIVED_CARD_ID));
                }
                break;
            case RECEIVED_DELETED_CARD:
                strCommand = "RECEIVED_DELETED_CARD";
                // postDeleteCard is static, so a deletion is passed on even when no CardsActivity
                // instance exists; only the bundle is checked.
                if (resultData != null) {
                    CardsActivity.postDeleteCard(resultData.getInt(MainReceiver.DATA_RECEIVED_CARD_ID));
                }
                break;
            case RECEIVED_UPDATED_USER:
                strCommand = "RECEIVED_UPDATED_USER";
                break;
        }

        // This logs every event, including unknown ones. For example, code -1 logs as "received
        // broadcast: -1(), " followed by an empty bundle text.
        Utils.logError(TAG, "received broadcast: " + resultCode + "(" + strCommand + "), " + (resultData != null ? resultData.toString() : ""));
    }

    /**
     * A shorthand for events that carry no bundle.
     */
    public static void refresh(Context context, int resultCode) {
        refresh(context, resultCode, null);
    }

    /**
     * @param resultCode код события, передается в onReceiveResult()
     * @param resultData дополнительные данные, добавляются в intent, только если не null
     */
    public static void refresh(Context context, int resultCode, Bundle resultData) {
        // A null context sends nothing.
        if (context != null) {
            Intent i = new Intent(REFRESH_DATA_ON_MAIN_INTENT);
            i.putExtra("resultCode", resultCode);
            if (resultData != null) {
                i.putExtra("resultData", resultData);
            }
            // This is an implicit broadcast matched only by its action, so any receiver registered
            // for refresh_data_on_main gets it.
            context.sendBroadcast(i);
        }
    }

}
