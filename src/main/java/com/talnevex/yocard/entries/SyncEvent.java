/*
 * Models one queued sync operation read from SyncOperationTable and moves its status through that
 * table. execute marks the row RUNNING, then either hands the event to SyncHelper.runAsync or runs
 * SyncHelper.run inline, after which the row becomes FINISHED on success or PENDING again thirty
 * seconds ahead on failure. Action and Status are stored by enum name, and isAsync tells whether
 * an action belongs to ASYNC_ACTIONS.
 */
package com.talnevex.yocard.entries;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.talnevex.yocard.data.helper.SyncDbHelper;
import com.talnevex.yocard.data.table.SyncOperationTable;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.Calendar;

public class SyncEvent {

    public static Action[] SYNC_ACTIONS = new Action[] {
            Action.SYSTEM_OPERATIONS,
            Action.GET_CONFIGURATION,
            Action.GET_EVENTS,
            Action.GET_USER_IDENTIFIERS,
            Action.SYNC_MESSAGES,
            Action.SEND_DELETE_CARDS,
            Action.SYNC_CARDS,
            Action.GET_EMPTY_IMAGES,
            Action.SEND_USER_PUSH_ID,
            Action.SEND_UNREGISTERED_PUSH_ID,
            Action.SEND_USER_IDENTIFIERS,
            Action.POST_UPDATE_USER_CARDS,
            Action.SEND_STATISTICS,
            Action.REDEEM_POINTS,
            Action.REDEEM_COUPON
    };

    /**
     * isAsync scans only this array, so an action in neither array, such as UPLOAD_FRONT_IMAGE,
     * counts as not async.
     */
    public static Action[] ASYNC_ACTIONS = new Action[] {
            Action.SYNC_SHOPS,
            Action.SEND_VERSION_TO_SERVER,
            Action.GET_INDOOR_MAP,
            Action.GET_LOCATION_REGIONS
    };

    public final String objectId;
    public final Action action;
    public final Status status;
    public final boolean isAsync;

    /**
     * Description of event which provides to one of ACTIONS during sync process
     *
     * @param cur Cursor of found event
     */
    public SyncEvent(Cursor cur) {
        // valueOf throws IllegalArgumentException when the stored text is not a constant name, so
        // renaming or removing an Action or Status constant breaks reading rows saved under the
        // old name.
        this.action = Action.valueOf(cur.getString(
                cur.getColumnIndexOrThrow(SyncOperationTable.action.name())));
        this.status = Status.valueOf(cur.getString(
                cur.getColumnIndexOrThrow(SyncOperationTable.status.name())));
        this.objectId = cur.getString(
                cur.getColumnIndexOrThrow(SyncOperationTable.object_id.name()));
        // Only the value 1 means async; 0 or any other number reads as false.
        this.isAsync = cur
                .getInt(cur.getColumnIndexOrThrow(SyncOperationTable.is_async.name())) == 1;
    }

    private static final String TAG = "SyncEvent";

    public enum Action {
        SYSTEM_OPERATIONS,
        GET_CONFIGURATION,
        GET_EVENTS,
        GET_USER_IDENTIFIERS,
        REDEEM_POINTS,
        REDEEM_COUPON,
        SYNC_MESSAGES,
        SEND_DELETE_CARDS,
        SYNC_CARDS,
        GET_USER_CARDS,
        GET_EMPTY_IMAGES,
        SEND_USER_PUSH_ID,
        SEND_USER_IDENTIFIERS,
        SEND_UNREGISTERED_PUSH_ID,
        POST_UPDATE_USER_CARDS,
        UPLOAD_FRONT_IMAGE,
        UPLOAD_BACK_IMAGE,
        GET_MESAGES_DETAILS,
        @Deprecated SYNC_CLIENT_SHOPS,
        SYNC_SHOPS,
        SEND_STATISTICS,
        SEND_SOCIAL_MESSAGE,
        SYNC_CLIENTS,
        SYNC_CLIENTS_SUBSCRIPTION,
        UPDATE_LOYALTY_PROGRAM,
        UPDATE_WIDGETS,
        UPDATE_OPERATIONS,
        CLENUP_DB,
        RESET_PIN,
        UPDATE_FRONT_CARD_IMAGE,
        UPDATE_BACK_CARD_IMAGE,
        UPDATE_BLACK_LIST,
        SEND_VERSION_TO_SERVER,
        GET_LOCATION_REGIONS,
        GET_INDOOR_MAP
    }

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Execute specified sync action
     *
     * @param context
     */
    public void execute(Context context) {
        Utils.logError(TAG, "execute: " + action.name());
        ContentResolver resolver = context.getContentResolver();
        // RUNNING is written before any work starts. The async branch writes no later status here,
        // so the row stays RUNNING unless finish or postpone is called elsewhere.
        SyncDbHelper.setStatus(resolver, Status.RUNNING, this.objectId, this.action);
        if (isAsync) {
            SyncHelper.runAsync(context, this);
        } else {
            boolean result = false;
            // An exception from the run is logged and leaves result false, so a throwing action is
            // postponed rather than finished.
            try {
                result = SyncHelper.run(context, this);
            } catch (Exception e) {
                Utils.logError(TAG, e.getMessage(), e, true);
            }
            if(result) {
                finish(resolver);
            } else {
                postpone(resolver);
            }
        }
    }

    public void finish(ContentResolver resolver) {
        SyncDbHelper.setStatus(resolver, Status.FINISHED, this.objectId, this.action);
    }

    /**
     * Puts the row back to PENDING with a time 30 seconds ahead; an event postponed at 12:00:00
     * carries 12:00:30.
     */
    public void postpone(ContentResolver resolver) {
        Calendar future = Calendar.getInstance();
        future.add(Calendar.SECOND, 30);
        SyncDbHelper.setStatus(resolver, Status.PENDING, future.getTime(), this.objectId, this.action);
    }

    /**
     * Linear scan that returns true at the first identical constant in ASYNC_ACTIONS and false
     * when none matches.
     */
    public static boolean isAsync(Action action) {
        boolean result = false;
        for (Action item : ASYNC_ACTIONS) {
            if (item == action) {
                result = true;
                break;
            }
        }
        return result;
    }

}
