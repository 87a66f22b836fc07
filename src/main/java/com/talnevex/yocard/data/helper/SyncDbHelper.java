/*
 * Records the status of sync actions as rows keyed by action name and optional object id, and
 * reads back the pending ones that are due. The setStatus overloads supply a current start time or
 * a null object id and funnel into one upsert through the content resolver. setStatusDb runs the
 * same upsert straight on an open SQLiteDatabase. hasMoreUpdates and getNextUpdate query for
 * PENDING rows whose start_time has passed.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.SyncOperationTable;
import com.talnevex.yocard.entries.SyncEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p/>
 * Static methods for storing and reading sync event statuses
 */
public class SyncDbHelper {

    final private static String TAG = SyncDbHelper.class.getSimpleName();
    /**
     * Produces text in the 'YYYY-MM-DD HH:MM:SS' shape that SQLite's datetime() parses, which the
     * due-time check in SYNC_OPERATION_CONDITION relies on. It formats in the device's default
     * time zone, matching the 'localtime' modifier used there.
     */
    private static final SimpleDateFormat mIso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void setStatus(ContentResolver cr, SyncEvent.Status status, SyncEvent.Action ... act) {
        setStatus(cr, status, new Date(), null, act);
    }

    public static void setStatus(ContentResolver cr, SyncEvent.Status status, String objectId, SyncEvent.Action ... act) {
        setStatus(cr, status, new Date(), objectId, act);
    }

    public static void setStatus(ContentResolver cr, SyncEvent.Status status, Date startTime, SyncEvent.Action ... act) {
        setStatus(cr, status, startTime, null, act);
    }

    /**
     * For each action, builds one row and writes it over the stored row with the same action and
     * object id, or inserts it if none exists. Repeated calls therefore move the matching row
     * through its statuses rather than adding rows, and an empty action list writes nothing. The
     * order column holds the enum ordinal that getNextUpdate sorts on first.
     */
    public static void setStatus(ContentResolver cr, SyncEvent.Status status, Date startTime, String objectId, SyncEvent.Action ... act) {
        ContentValues values = new ContentValues();

        for (SyncEvent.Action action : act) {

            values.clear();
            values.put(SyncOperationTable.order.name(), action.ordinal());
            values.put(SyncOperationTable.action.name(), action.name());
            values.put(SyncOperationTable.status.name(), status.name());
            values.put(SyncOperationTable.is_async.name(), SyncEvent.isAsync(action));

            // PENDING and RUNNING stamp start_time, FINISHED stamps end_time with the present
            // moment, and other statuses leave both out. On update the omitted columns keep their
            // stored values, so a finished row still holds its start time.
            if (status == SyncEvent.Status.PENDING || status == SyncEvent.Status.RUNNING) {
                values.put(SyncOperationTable.start_time.name(), mIso8601DateFormat.format(startTime));
            } else if (status == SyncEvent.Status.FINISHED) {
                values.put(SyncOperationTable.end_time.name(), mIso8601DateFormat.format(new Date()));
            }

            String where = SyncOperationTable.action + "=?";
            String selectionArgs[] = new String[] { action.name() };

            // TextUtils.isEmpty treats null and empty text alike. Such calls match rows through IS
            // NULL, because '=?' never matches NULL in SQL.
            if (!TextUtils.isEmpty(objectId)){
                values.put(SyncOperationTable.object_id.name(), objectId);

                where += " AND " + SyncOperationTable.object_id + "=?";
                selectionArgs = new String[] { action.name(), objectId };
            } else {
                where += " AND " + SyncOperationTable.object_id + " IS NULL";
            }

            if (ProviderHelper.hasData(cr, ProviderContract.Events.CONTENT_URI, where, selectionArgs)) {
                cr.update(ProviderContract.Events.CONTENT_URI, values, where, selectionArgs);
            } else {
                cr.insert(ProviderContract.Events.CONTENT_URI, values);
            }

        }
    }

    /**
     * Same upsert as setStatus, but run directly against sync_events_table of the given database
     * instead of the provider, and without writing is_async.
     */
    public static void setStatusDb(SQLiteDatabase db, SyncEvent.Status status, Date startTime, String objectId, SyncEvent.Action ... act) {
        ContentValues values = new ContentValues();

        for (SyncEvent.Action action : act) {
            values.clear();
            values.put(SyncOperationTable.order.name(), action.ordinal());
            values.put(SyncOperationTable.action.name(), action.name());
            values.put(SyncOperationTable.status.name(), status.name());

            if (status == SyncEvent.Status.PENDING || status == SyncEvent.Status.RUNNING) {
                values.put(SyncOperationTable.start_time.name(), mIso8601DateFormat.format(startTime));
            } else if (status == SyncEvent.Status.FINISHED) {
                values.put(SyncOperationTable.end_time.name(), mIso8601DateFormat.format(new Date()));
            }

            String where = SyncOperationTable.action + "=?";
            String selectionArgs[] = new String[] { action.name() };

            if (!TextUtils.isEmpty(objectId)){
                values.put(SyncOperationTable.object_id.name(), objectId);

                where += " AND " + SyncOperationTable.object_id + "=?";
                selectionArgs = new String[] { action.name(), objectId };
            } else {
                where += " AND " + SyncOperationTable.object_id + " IS NULL";
            }

            String table = "sync_events_table";
            Cursor cursor = db.query(table, new String[] { "_id" }, where, selectionArgs, null, null, null);

            // A null cursor counts as no match, so the row is inserted.
            boolean exists = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }

            if (exists){
                db.update(table, values, where, selectionArgs);
            } else {
                db.insert(table, null, values);
            }
        }
    }

    /**
     * Selects rows with the given status whose start_time is at or before the current local time.
     * A PENDING row stamped ten minutes ahead is skipped until those minutes pass.
     */
    private final static String SYNC_OPERATION_CONDITION = SyncOperationTable.status + "=? AND datetime(start_time) <= datetime('now', 'localtime')";

    public static boolean hasMoreUpdates(ContentResolver cr) {
        boolean hasMore = false;
        Cursor cur = cr.query(ProviderContract.Events.CONTENT_URI, new String[] {"_id"}, SYNC_OPERATION_CONDITION, new String[] { SyncEvent.Status.PENDING.name() }, null);

        if (cur != null) {
            // moveToFirst is false on an empty result, so true means at least one due pending row
            // exists.
            hasMore = cur.moveToFirst();
            cur.close();
        }

        return hasMore;
    }

    public static SyncEvent getNextUpdate(final ContentResolver cr) {
        SyncEvent res = null;

        // All columns are fetched for SyncEvent's cursor constructor. Sorting by order and then
        // start_time picks the lowest action ordinal, and the earliest start among equal ordinals;
        // the result is null when nothing is due.
        Cursor cur = cr.query(ProviderContract.Events.CONTENT_URI, null,
                SYNC_OPERATION_CONDITION, new String[]{SyncEvent.Status.PENDING.name()},
                SyncOperationTable.order + ", " + SyncOperationTable.start_time);

        if (cur != null) {
            if (cur.moveToFirst()) {
                res = new SyncEvent(cur);
            }
            cur.close();
        }

        return res;
    }
}
