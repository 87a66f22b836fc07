// Stand-in for Radius Networks iBeacon com.radiusnetworks.ibeacon.IBeaconManager (not served by any registry): keeps consumers, notifiers and regions; feedBeacons hands it what a scan saw.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IBeaconManager {
    private static IBeaconManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<IBeaconConsumer, Boolean> mConsumers = new LinkedHashMap<IBeaconConsumer, Boolean>();
    private final Map<String, Region> mRangedRegions = new LinkedHashMap<String, Region>();
    private final Map<String, Region> mMonitoredRegions = new LinkedHashMap<String, Region>();
    private final Set<String> mInsideRegions = new HashSet<String>();
    private RangeNotifier mRangeNotifier;
    private MonitorNotifier mMonitorNotifier;

    /** Callers run this in field initializers, before their context is attached: only keeps the reference. */
    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (sInstance == null) {
            sInstance = new IBeaconManager(context);
        }
        return sInstance;
    }

    protected IBeaconManager(Context context) {
        mContext = context;
    }

    /** Like the service connection, onIBeaconServiceConnect comes later on the main thread. */
    public void bind(final IBeaconConsumer consumer) {
        if (mConsumers.containsKey(consumer)) {
            return;
        }
        mConsumers.put(consumer, Boolean.FALSE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConsumers.containsKey(consumer)) {
                    consumer.onIBeaconServiceConnect();
                }
            }
        });
    }

    /** When the last consumer leaves, the service stops and forgets its regions. */
    public void unBind(IBeaconConsumer consumer) {
        mConsumers.remove(consumer);
        if (mConsumers.isEmpty()) {
            mRangedRegions.clear();
            mMonitoredRegions.clear();
            mInsideRegions.clear();
        }
    }

    public boolean isBound(IBeaconConsumer consumer) {
        return mConsumers.containsKey(consumer);
    }

    /**
     * Only recorded: no scanning runs here, so unlike the library the mode changes no scan
     * periods.
     */
    public boolean setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
        if (!mConsumers.containsKey(consumer)) {
            return false;
        }
        mConsumers.put(consumer, backgroundMode);
        return true;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        mRangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        mMonitorNotifier = notifier;
    }

    /**
     * Nothing scans in this stub; ranged and monitored regions hear only of beacons passed to
     * feedBeacons.
     */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        mRangedRegions.put(region.getUniqueId(), region);
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        mMonitoredRegions.put(region.getUniqueId(), region);
    }

    /**
     * Stand-in only: one scan cycle saw these beacons. Each ranged region gets its matching beacons;
     * monitored regions report entry or exit when their state changes.
     */
    public void feedBeacons(Collection<IBeacon> beacons) {
        for (Region region : new ArrayList<Region>(mRangedRegions.values())) {
            List<IBeacon> matching = new ArrayList<IBeacon>();
            for (IBeacon beacon : beacons) {
                if (region.matchesIBeacon(beacon)) {
                    matching.add(beacon);
                }
            }
            if (mRangeNotifier != null) {
                mRangeNotifier.didRangeBeaconsInRegion(matching, region);
            }
        }
        for (Region region : new ArrayList<Region>(mMonitoredRegions.values())) {
            boolean inside = false;
            for (IBeacon beacon : beacons) {
                inside |= region.matchesIBeacon(beacon);
            }
            boolean wasInside = mInsideRegions.contains(region.getUniqueId());
            if (inside == wasInside) {
                continue;
            }
            if (inside) {
                mInsideRegions.add(region.getUniqueId());
            } else {
                mInsideRegions.remove(region.getUniqueId());
            }
            if (mMonitorNotifier != null) {
                if (inside) {
                    mMonitorNotifier.didEnterRegion(region);
                } else {
                    mMonitorNotifier.didExitRegion(region);
                }
                mMonitorNotifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
    }

    private void checkBound() throws RemoteException {
        if (mConsumers.isEmpty()) {
            throw new RemoteException("The IBeaconManager is not bound to the service. Call bind and wait for onIBeaconServiceConnect()");
        }
    }
}
