/*
 * Keeps two kinds of usage records in one statistics table: object events (BaseStat) keyed by
 * object type, object id and action, and customer actions tagged with a statistics type. Inserts
 * run on AsyncTasks; object events are dropped if the same event was stored less than a minute
 * earlier. Each customer action insert is followed by a sync send. The read methods build
 * StatEntry or CustomerAction lists that callers can pass back to the remove methods to delete
 * those rows.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.StatisticTable;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.CustomerAction;
import com.talnevex.yocard.entries.StatEntry;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StatisticDbHelper {
    private static final String TAG = StatisticDbHelper.class.getSimpleName();

    public static List<StatEntry> getCardUsageStatistic(ContentResolver contentResolver) {
        List<StatEntry> statList = new ArrayList<StatEntry>();
        // Columns 0 and 1 of the card statistics URI are passed by position to the StatEntry
        // constructor.
        Cursor cur = contentResolver.query(ProviderContract.Statistic.CARDS_STAT_URI, null, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                statList.add(new StatEntry(cur.getInt(0), cur.getInt(1)));
            }
            cur.close();
        }
        // One extra query per card collects that card's stored events.
        for (StatEntry cardStat : statList) {
            cur = contentResolver.query(ProviderContract.Statistic.CONTENT_URI,
                    null,
                    StatisticTable.object_type + "=? AND " + StatisticTable.object_id + "=?",
                    new String[]{Integer.toString(BaseStat.Types.CARD.code()), Integer.toString(cardStat.getDbId())},
                    null);

            if (cur != null) {
                while (cur.moveToNext()) {
                    BaseStat.Events event = BaseStat.Events.byCode(cur.getInt(cur.getColumnIndexOrThrow(StatisticTable.action.name())));
                    Calendar date = Calendar.getInstance();
                    // The date column holds epoch milliseconds as text, so it is parsed before
                    // going into the Calendar.
                    date.setTimeInMillis(Long.parseLong(cur.getString(cur.getColumnIndexOrThrow(StatisticTable.date.name()))));
                    cardStat.addEvent(event, date);
                }
                cur.close();
            }
        }
        return statList;
    }

    public static void removeCardStatistics(ContentResolver contentResolver, List<StatEntry> statList) {
        for (StatEntry cardStat : statList) {
            // Deletes every card-type row for each entry's id, including events stored after the
            // list was read.
            contentResolver.delete(ProviderContract.Statistic.CONTENT_URI,
                    StatisticTable.object_id + " = ? AND " + StatisticTable.object_type + "=?",
                    new String[]{Integer.toString(cardStat.getDbId()), Integer.toString(BaseStat.Types.CARD.code())});
        }
    }


    /**
     * Finds the newest stored row for the same object type, id and action and inserts only if it
     * is at least 60000 ms older than now; example: last row at 45 s ago gives 45000 < 60000, so
     * nothing is written and -1 is returned. The check uses the current clock, not stat.date.
     */
    private static long insertStat(ContentResolver resolver, BaseStat stat) throws SQLException, Exception {
        long result = -1;
        boolean canInsert = true;
        Cursor cur = resolver.query(
                ProviderContract.Statistic.CONTENT_URI,
                new String[]{StatisticTable.date.name()},
                StatisticTable.object_type + " = " + stat.object_type + " AND " + StatisticTable.object_id + " = " + stat.object_id + " AND " + StatisticTable.action + " = " + stat.action,
                null,
                StatisticTable.date + " DESC");

        if (cur != null) {
            if (cur.moveToFirst()) {
                long oldTime = Long.valueOf(cur.getString(0));
                long curentTime = System.currentTimeMillis();

                canInsert = curentTime - oldTime >= 60000 ? true : false; // only if the last entry is at least 1 min old
            }
            cur.close();
        }
        if (canInsert) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(StatisticTable.object_type.name(), stat.object_type);
            initialValues.put(StatisticTable.object_id.name(), stat.object_id);
            initialValues.put(StatisticTable.action.name(), stat.action);
            initialValues.put(StatisticTable.date.name(), stat.date);

            Uri insertUri = resolver.insert(ProviderContract.Statistic.CONTENT_URI, initialValues);
            // The new row id is taken from the returned insert Uri.
            result = ProviderContract.Statistic.getIdFromUri(insertUri);
        }
        return result;
    }


    public static void addStatistic(ContentResolver resolver, BaseStat stat) {
        // Returns at once; the insert happens in the background and a throttled event is dropped
        // silently.
        new AddStatisticTask(resolver).execute(stat);
    }

    public static void addCustomerAction(ContentResolver resolver, CustomerAction customerAction) {
        // After inserting, the task also starts sending pending customer actions.
        new AddCustomerActionTask(resolver).execute(customerAction);
    }

    private static long insertCustomerAction(ContentResolver resolver, CustomerAction сustomerAction) {
        // Unlike insertStat there is no one-minute check; every call adds a row, and -1 means the
        // insert threw.
        long result = -1;
        ContentValues initialValues = new ContentValues();
        // The statistics type marks the row as a customer action so getCustomerActionStatistic can
        // filter on it; insertStat does not set this column.
        initialValues.put(StatisticTable.statisticsType.name(), StatisticTable.StatisticsType.CUSTOMER_ACTION.getType());
        initialValues.put(StatisticTable.typeId.name(), сustomerAction.getTypeId().getType());
        initialValues.put(StatisticTable.value.name(), сustomerAction.getValue());
        initialValues.put(StatisticTable.dataPayload.name(), сustomerAction.getDataPayload());
        initialValues.put(StatisticTable.geoLatitude.name(), сustomerAction.getGeoLatitude());
        initialValues.put(StatisticTable.geoLongitude.name(), сustomerAction.getGeoLongitude());
        // Stored as epoch milliseconds in text, the same format the card statistics reader parses.
        String date = Long.toString(сustomerAction.getDate().getTimeInMillis());
        initialValues.put(StatisticTable.date.name(), date);

        try {
            Uri insertUri = resolver.insert(ProviderContract.Statistic.CONTENT_URI, initialValues);
            result = ProviderContract.Statistic.getIdFromUri(insertUri);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void removeCustomerActionStatistics(ContentResolver contentResolver, List<CustomerAction> customerActions) {
        for (CustomerAction customerAction : customerActions) {
            // Deletes by local _id, so only the rows the caller collected are removed.
            contentResolver.delete(ProviderContract.Statistic.CONTENT_URI,
                    StatisticTable._id + " = ?",
                    new String[]{Integer.toString(customerAction.getDbId())});
        }
    }

    public static List<CustomerAction> getCustomerActionStatistic(ContentResolver contentResolver) {
        List<CustomerAction> customerActions = new ArrayList<CustomerAction>();
        int statisticsType = StatisticTable.StatisticsType.CUSTOMER_ACTION.getType();

        // Each CustomerAction is built from the whole cursor row.
        Cursor cur = contentResolver.query(ProviderContract.Statistic.CONTENT_URI, null, StatisticTable.statisticsType + "=?", new String[]{String.valueOf(statisticsType)}, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                CustomerAction customerAction = new CustomerAction(cur);
                customerActions.add(customerAction);
            }
            cur.close();
        }
        return customerActions;
    }

    private static class AddCustomerActionTask extends AsyncTask<CustomerAction, Void, Void> {
        private ContentResolver mResolver;

        public AddCustomerActionTask(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        protected Void doInBackground(CustomerAction... customerActions) {
            // Each action is inserted separately; a failure is logged and the loop goes on.
            for (CustomerAction customerAction : customerActions) {
                try {
                    insertCustomerAction(mResolver, customerAction);
                } catch (Exception e) {
                    Utils.logError(TAG, e.getMessage(), e);
                }
            }
            // The send runs once after all inserts, even when some of them failed.
            SyncHelper.sendCustomerActionStatistics(mResolver);
            return null;
        }
    }

    private static class AddStatisticTask extends AsyncTask<BaseStat, Void, Void> {

        private ContentResolver mResolver;

        public AddStatisticTask(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        protected Void doInBackground(BaseStat... stats) {
            // Both catch branches log the same way, so any failed insert is logged and the next
            // stat is tried.
            for (BaseStat baseStat : stats) {
                try {
                    insertStat(mResolver, baseStat);
                } catch (SQLException e) {
                    Utils.logError(TAG, e.getMessage(), e);

                } catch (Exception e) {
                    Utils.logError(TAG, e.getMessage(), e);
                }
            }
            return null;
        }
    }

}
