/*
 * Runs a start-only Android service that keeps a beacon manager bound and watches every location
 * region stored in the database, then shows a notification and records a statistic when the device
 * enters one. onStartCommand binds the manager if needed and dispatches the intent's action
 * through commandMap, which onCreate fills before any start request arrives. Once the beacon
 * service connects, onIBeaconServiceConnect installs the enter/exit notifier and registers each
 * stored region. On entry, the region's unique id is used to look up its database row, and
 * isNeedShowPush limits how often each region may notify.
 */
package com.talnevex.yocard.bluetooth;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.data.helper.LocationRegionDbHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.development.log.FileLog;
import com.talnevex.yocard.entries.CustomerAction;
import com.talnevex.yocard.entries.LocationRegion;
import com.talnevex.yocard.util.DateTools;
import com.talnevex.yocard.util.Logger;
import com.talnevex.yocard.util.NotificationHelper;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BleService extends
        Service
        implements
            IBeaconConsumer {
    private static final String TAG =
            BleService.class.getSimpleName();
    public static final String CHANGE_BACKGROUND_MODE_BLE_SERVICE_ACTION =
            "BleService.CHANGE_BACKGROUND_MODE_BLE_SERVICE_ACTION";
    public static final String RESTART_BLE_SERVICE_ACTION =
            "BleService.RESTART_BLE_SERVICE_ACTION";
    public static final String STOP_BLE_SERVICE_ACTION =
            "BleService.STOP_BLE_SERVICE_ACTION";
    /**
     * Maps an intent action string to the command that handles it; onStartCommand looks up the
     * incoming action here.
     */
    private final ConcurrentMap<String, ServiceCommand>
            commandMap =
            new ConcurrentHashMap<>();
    /**
     * Shared by the lifecycle methods, the monitor callback and both command classes; bind and
     * unbind are always passed this service as the consumer.
     */
    private final IBeaconManager iBeaconManager =
            IBeaconManager.getInstanceForApplication(this);

    public void onCreate() {
        super.onCreate();

        commandMap.put(RESTART_BLE_SERVICE_ACTION, new RestartBleCommand());
        commandMap.put(CHANGE_BACKGROUND_MODE_BLE_SERVICE_ACTION, new ChangeBackgroundModeCommand());

        FileLog.appendLog("BLE onCreate(): " + FileLog.getCurrentTime(),
                "sdcard/yoCard_BLE_life_service_Log.txt");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service; it is driven only by start
        // intents.
        FileLog.appendLog("BLE onBind()"
                + FileLog.getCurrentTime(), "sdcard/yoCard_BLE_life_service_Log.txt");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        super.onStartCommand(intent, flags, startId);

        FileLog.appendLog("BLE onStartCommand(): " + FileLog.getCurrentTime(),
                "sdcard/yoCard_BLE_life_service_Log.txt");
        FileLog.appendLog("BLE iBeaconManager.isBound():"
                        + iBeaconManager.isBound(this)
                        + " date: " + FileLog.getCurrentTime(),
                "sdcard/yoCard_BLE_life_service_Log.txt");

        // Runs before the action check, so even a start intent without an action, or a sticky
        // restart with a null intent, binds the manager. The background-mode command only acts if
        // the manager already reports itself bound.
        if (!iBeaconManager.isBound(this)) {
            iBeaconManager.bind(this);
            commandMap.get(CHANGE_BACKGROUND_MODE_BLE_SERVICE_ACTION).execute();
        }

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                // Actions are dispatched only on SDK 18+ with Bluetooth enabled; otherwise the
                // service stops itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Logger.w(
                            TAG,
                            "Not supported prior to SDK 18.  Method invocation will be ignored");
                    stopSelf();
                } else if (!BleUtils.isBluetoothEnable(getApplicationContext())) {
                    Logger.w(
                            TAG,
                            "Not enable Bluetooth.  Method invocation will be ignored");
                    stopSelf();
                } else {
                    ServiceCommand command =
                            commandMap.get(action);
                    command.execute();
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; the null intent
        // that follows still reaches the bind step above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        FileLog.appendLog("BLE onDestroy():" + FileLog.getCurrentTime(),
                "sdcard/yoCard_BLE_life_service_Log.txt");

        // Unbinds only when bound, so destroying a service that never bound does not call unBind.
        if (iBeaconManager != null
                && iBeaconManager.isBound(this)) {
            iBeaconManager.unBind(this);
        }
        super.onDestroy();
    }

    @Override
    public void onIBeaconServiceConnect() {
        FileLog.appendLog("BLE onIBeaconServiceConnect():" + FileLog.getCurrentTime(),
                "sdcard/yoCard_BLE_life_service_Log.txt");

        iBeaconManager.setMonitorNotifier(
                new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                FileLog.writeToLogString(region, "didEnterRegion()");

                // buildRegion set this unique id to the row's server id, so it finds the same
                // database row again.
                String serverId = region.getUniqueId();

                if (!TextUtils.isEmpty(serverId)) {
                    if (getApplicationContext() != null) {
                        ContentResolver contentResolver = BleService.this.getApplicationContext().getContentResolver();

                        if (contentResolver != null) {
                            LocationRegion locationRegion =
                                    LocationRegionDbHelper.getLocationRegionByServerId(
                                            contentResolver,
                                            serverId);

                            // Stamps and saves the last-show time before notifying, so a quick
                            // re-entry compares against the new time and is held back for the
                            // region's interval.
                            if (isNeedShowPush(locationRegion)) {
                                locationRegion.setDateOfLastShow(System.currentTimeMillis());
                                LocationRegionDbHelper.update(contentResolver, locationRegion);
                                generateNotification(locationRegion);
                            }
                        }
                    }
                }
            }

            @Override
            public void didExitRegion(Region region) {
                FileLog.writeToLogString(region, "didExitRegion()");
            }

            @Override
            public void didDetermineStateForRegion(int state,
                                                   Region region) {
                FileLog.writeToLogString(region, "didDetermineStateForRegion()");
            }
        });

        if (getApplicationContext() != null) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();

            if (contentResolver != null) {
                startMonitoringBeaconsInRegion(contentResolver);
            }
        }
    }

    /**
     * A null list registers nothing, and null entries are skipped. A RemoteException for one
     * region is printed and the loop goes on with the rest.
     */
    private void startMonitoringBeaconsInRegion(ContentResolver contentResolver) {
        List<LocationRegion> locationRegions =
                LocationRegionDbHelper.getLocationRegions(contentResolver);

        if (locationRegions != null) {
            FileLog.appendLog("BLE locationRegions added count: " + locationRegions.size(),
                    "sdcard/yoCard_BLE_service_Log.txt");

            for (LocationRegion locationRegion : locationRegions) {
                if (locationRegion != null) {
                    FileLog.appendLog("BLE locationRegion serverId: " + locationRegion.getServerId(),
                            "sdcard/yoCard_BLE_service_Log.txt");

                    try {
                        iBeaconManager.startMonitoringBeaconsInRegion(buildRegion(locationRegion));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Extras are passed to NotificationHelper as strings, with the numeric action type and entity
     * id converted first. The statistic is written after the notification is posted.
     */
    private void generateNotification(LocationRegion locationRegion) {
        Intent intent = new Intent();
        intent.putExtra("actionType", Integer.toString(
                locationRegion.getActionType()));
        intent.putExtra("entityId", Integer.toString(
                locationRegion.getEntityId()));
        intent.putExtra("message",
                locationRegion.getMessageText());

        NotificationHelper.generateNotification(
                getApplicationContext(),
                intent);

        saveLocationDetectionStatistic(locationRegion);
    }

    /**
     * If put throws, the payload keeps only the fields added before the failure. The record is
     * stored as an ENTER_BLE_REGION action whose value is the region's server id.
     */
    private void saveLocationDetectionStatistic(LocationRegion locationRegion) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("ActionType", locationRegion.getActionType());
            jsonObject.put("EntityId", locationRegion.getEntityId());
            jsonObject.put("MessageText", locationRegion.getMessageText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomerAction customerAction = new CustomerAction();
        customerAction.setTypeId(
                CustomerAction.CustomerActionTypes.ENTER_BLE_REGION);
        customerAction.setValue(locationRegion.getServerId());
        customerAction.setDataPayload(jsonObject.toString());

        StatisticDbHelper.addCustomerAction(
                getContentResolver(),
                customerAction);
    }

    /**
     * Returns false for a missing row, and true when the region was never shown (dateOfLastShow is
     * 0). Otherwise the minute interval is scaled by the two DateTools factors to the millisecond
     * scale of currentTimeMillis and added to the last show time. Notifying is allowed only once
     * the current time is strictly past that threshold; reaching exactly the threshold still
     * suppresses.
     */
    private boolean isNeedShowPush(LocationRegion region) {
        boolean isNeed = true;

        if (region == null) {
            isNeed = false;
        } else {
            long dateOfLastShow = region.getDateOfLastShow();

            if (dateOfLastShow != 0) {
                int minuteThreshold = region.getMinIntervalOccurrenceMinutes();
                long timeThreshold = dateOfLastShow
                        + minuteThreshold * DateTools.SECOND_IN_ONE_MINUTE
                        * DateTools.MILLISECONDS_IN_ONE_SECOND;

                if (timeThreshold >= System.currentTimeMillis()) {
                    isNeed = false;
                }
            }
        }

        return isNeed;
    }

    /**
     * The server id becomes the region's unique id, which is the link didEnterRegion uses back to
     * the database. A null major or minor is passed as null; a present one must parse as a decimal
     * int.
     */
    private Region buildRegion(LocationRegion locationRegion) {
        String uniqueId = String.valueOf(locationRegion.getServerId());
        String proximityUuid = locationRegion.getProximityUUID();
        Integer major =
                locationRegion.getMajor() == null
                        ? null : Integer.parseInt(locationRegion.getMajor());
        Integer minor =
                locationRegion.getMinor() == null
                        ? null : Integer.parseInt(locationRegion.getMinor());
        Region region = new Region(uniqueId, proximityUuid, major, minor);
        region.print();

        return region;
    }

    /**
     * When already bound, it unbinds and binds again so the connect callback runs anew and
     * re-reads the regions from the database. When unbound, it simply binds.
     */
    private class RestartBleCommand implements ServiceCommand {

        @Override
        public void execute() {
            if (!iBeaconManager.isBound(BleService.this)) {
                iBeaconManager.bind(BleService.this);
            } else {
                iBeaconManager.unBind(BleService.this);
                iBeaconManager.bind(BleService.this);
            }
        }
    }

    /**
     * Background mode is turned on when App reports the app is not open and off when it is;
     * nothing changes while the manager is unbound.
     */
    private class ChangeBackgroundModeCommand implements ServiceCommand {
        @Override
        public void execute() {
            if (iBeaconManager.isBound(BleService.this)) {
                if (App.get().isAppOpen()) {
                    iBeaconManager.setBackgroundMode(BleService.this, false);
                } else {
                    iBeaconManager.setBackgroundMode(BleService.this, true);
                }
            }
        }
    }

    /**
     * Handler for one intent action; each implementation is registered in commandMap under its
     * action string.
     */
    public interface ServiceCommand {
        public void execute();
    }
}
