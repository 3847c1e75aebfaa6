// Stand-in for the BlueUp iBeacon library (com.blueup.ibeacon): there is no Bluetooth radio, so the
// beacons "in range" are the ones put there with IBeaconManager.setInRange(beacon, true) and taken away
// with setInRange(beacon, false). bind() connects the consumer at once; every start of ranging or
// monitoring and every setInRange call is a scan, and while a consumer is bound and regions are ranged the
// radio scans again every cycle (scan period plus the period between scans, of the foreground or background
// mode) on the main thread: the range notifier gets, for each ranged region, the beacons in range that
// match it, and the monitor notifier hears each region entered or left.
package com.blueup.ibeacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IBeaconManager {

    private static final Set<IBeacon> inRange = new LinkedHashSet<IBeacon>();
    private static IBeaconManager instance;

    private final Set<IBeaconConsumer> consumers = new HashSet<IBeaconConsumer>();
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private final List<Region> monitoredRegions = new ArrayList<Region>();
    private final Set<Region> insideRegions = new HashSet<Region>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    // until the app sets its own periods
    private long foregroundScanPeriod = 1000, foregroundBetweenScanPeriod = 0;
    private long backgroundScanPeriod = 1000, backgroundBetweenScanPeriod = 0;
    private boolean backgroundMode;
    private Handler handler;
    private final Runnable cycle = new Runnable() {
        public void run() {
            scan();
            schedule();
        }
    };

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        return instance;
    }

    /** Puts a beacon in range (true) or takes it away (false), then scans. */
    public static synchronized void setInRange(IBeacon beacon, boolean present) {
        if (present) {
            inRange.add(beacon);
        } else {
            inRange.remove(beacon);
        }
        if (instance != null) {
            instance.scan();
        }
    }

    public boolean isBound(IBeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void bind(IBeaconConsumer consumer) {
        if (consumers.add(consumer)) {
            // Connects at once without calling consumer.bindService; the library binds through it
            // and connects later.
            consumer.onIBeaconServiceConnect();
            schedule();
        }
    }

    public void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
        schedule();
    }

    public void setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        schedule();
    }

    public void setForegroundScanPeriod(long millis) {
        foregroundScanPeriod = millis;
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        foregroundBetweenScanPeriod = millis;
    }

    public void setBackgroundScanPeriod(long millis) {
        backgroundScanPeriod = millis;
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
        backgroundBetweenScanPeriod = millis;
    }

    /** The next scan cycle, one whole cycle from now, while a consumer is bound and regions are ranged. */
    private void schedule() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(cycle);
        if (!consumers.isEmpty() && !rangedRegions.isEmpty()) {
            handler.postDelayed(cycle, backgroundMode ? backgroundScanPeriod + backgroundBetweenScanPeriod
                    : foregroundScanPeriod + foregroundBetweenScanPeriod);
        }
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
        scan();
        schedule();
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        schedule();
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.add(region);
        scan();
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        insideRegions.remove(region);
    }

    private Collection<IBeacon> inRange(Region region) {
        List<IBeacon> found = new ArrayList<IBeacon>();
        for (IBeacon beacon : inRange) {
            if (region.matchesIBeacon(beacon)) {
                found.add(beacon);
            }
        }
        return found;
    }

    private void scan() {
        if (consumers.isEmpty()) {
            return;
        }
        for (Region region : new ArrayList<Region>(rangedRegions)) {
            if (rangeNotifier != null) {
                rangeNotifier.didRangeBeaconsInRegion(inRange(region), region);
            }
        }
        for (Region region : new ArrayList<Region>(monitoredRegions)) {
            boolean inside = !inRange(region).isEmpty();
            if (inside == insideRegions.contains(region)) {
                continue;
            }
            if (inside) {
                insideRegions.add(region);
            } else {
                insideRegions.remove(region);
            }
            if (monitorNotifier != null) {
                if (inside) {
                    monitorNotifier.didEnterRegion(region);
                } else {
                    monitorNotifier.didExitRegion(region);
                }
                monitorNotifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
    }
}
