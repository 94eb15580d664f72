/*
 * Keeps one process-wide instance that owns a single BeaconManager and records which beacon
 * regions are monitored and which monitor gets each region's enter and exit events, both keyed by
 * region id. createBeaconManager must run before connect or startMonitoring, since those call the
 * manager without a null check. connect queues callbacks while one connection is pending and
 * releases them all when the service reports ready. Real monitoring events and testBeacon both
 * reach monitors through getMonitor. disconnect resets the flags and forgets every region and
 * monitor but keeps the manager.
 */
package com.garsatro.apdk.location;

import android.content.Context;
import android.util.Log;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Beacon regions, monitored through the Estimote beacon SDK.
 */
public class EstimoteHelper {

    private static final String TAG = "EstimoteHelper";

    public interface EstimoteServiceCallback {
        void onServiceReady();
    }

    public interface EstimoteBeaconMonitor {
        void onEnteredRegion(String regionId);

        void onExitedRegion(String regionId);
    }

    private static EstimoteHelper sInstance;

    private BeaconManager mBeaconManager;
    /**
     * mConnected and mConnecting together ensure at most one manager connect request is in flight;
     * callers arriving meanwhile wait in mServiceCallbacks.
     */
    private boolean mConnected;
    private boolean mConnecting;
    private final List<EstimoteServiceCallback> mServiceCallbacks = new ArrayList<>();
    /**
     * Both maps use the same key, the region id, which is also the Region identifier, so SDK
     * events can be mapped back to their monitor.
     */
    private final Map<String, Region> mRegions = new HashMap<>();
    private final Map<String, EstimoteBeaconMonitor> mMonitors = new HashMap<>();

    public static synchronized EstimoteHelper getInstance() {
        if (sInstance == null) {
            sInstance = new EstimoteHelper();
        }
        return sInstance;
    }

    private EstimoteHelper() {
    }

    public synchronized void createBeaconManager(Context context) {
        // Repeated calls keep the first manager and listener; the manager is built from the
        // application context, not the one passed in.
        if (mBeaconManager != null) {
            return;
        }
        mBeaconManager = new BeaconManager(context.getApplicationContext());
        mBeaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region) {
                // Events for a region with no monitor, such as one already stopped, are dropped.
                EstimoteBeaconMonitor monitor = getMonitor(region.getIdentifier());
                if (monitor != null) {
                    monitor.onEnteredRegion(region.getIdentifier());
                }
            }

            @Override
            public void onExitedRegion(Region region) {
                EstimoteBeaconMonitor monitor = getMonitor(region.getIdentifier());
                if (monitor != null) {
                    monitor.onExitedRegion(region.getIdentifier());
                }
            }
        });
    }

    /**
     * Connects to the beacon service; the callback runs once it is ready (at once when connected).
     */
    public void connect(EstimoteServiceCallback callback) {
        synchronized (this) {
            // Example: two callers before the service is ready; the first adds its callback and
            // starts the connect, the second only adds its callback, and onServiceReady runs both
            // in order.
            if (!mConnected) {
                mServiceCallbacks.add(callback);
                if (!mConnecting) {
                    mConnecting = true;
                    mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                        @Override
                        public void onServiceReady() {
                            List<EstimoteServiceCallback> callbacks;
                            // Callbacks are copied and cleared under the lock, then run outside
                            // it, so callback code never runs while holding this object's lock.
                            synchronized (EstimoteHelper.this) {
                                mConnecting = false;
                                mConnected = true;
                                callbacks = new ArrayList<>(mServiceCallbacks);
                                mServiceCallbacks.clear();
                            }
                            for (EstimoteServiceCallback serviceCallback : callbacks) {
                                serviceCallback.onServiceReady();
                            }
                        }
                    });
                }
                return;
            }
        }
        // Reached only when already connected; the callback runs at once on the caller's thread,
        // outside the lock.
        callback.onServiceReady();
    }

    /**
     * Starts monitoring the beacons of the uuid (and major, minor when given) as the region with the
     * given id; false when the uuid is invalid or the service refuses.
     */
    public synchronized boolean startMonitoring(String regionId, String uuid, Integer major, Integer minor,
                                                int scanTimeMs, int waitTimeMs, EstimoteBeaconMonitor monitor) {
        Region region;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed uuid; a null major
            // or minor is passed to Region unchanged.
            region = new Region(regionId, UUID.fromString(uuid), major, minor);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid beacon uuid " + uuid);
            return false;
        }
        try {
            // A region already monitored under this id is stopped first, so calling again with the
            // same id replaces it; if the start then fails, the id ends up with no region and no
            // monitor at all.
            Region previous = mRegions.remove(regionId);
            if (previous != null) {
                mBeaconManager.stopMonitoring(previous);
            }
            // This setter takes no region, so the scan and wait times of the latest call are the
            // ones in force.
            mBeaconManager.setBackgroundScanPeriod(scanTimeMs, waitTimeMs);
            mBeaconManager.startMonitoring(region);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot monitor beacon region " + regionId, e);
            mMonitors.remove(regionId);
            return false;
        }
        // The maps are only filled after the manager accepted the region.
        mRegions.put(regionId, region);
        mMonitors.put(regionId, monitor);
        return true;
    }

    public synchronized boolean isIdBeaconRegion(String id) {
        return mRegions.containsKey(id);
    }

    /**
     * Simulates entering ("enter") or exiting (any other direction) the beacon region.
     */
    public void testBeacon(String id, String direction) {
        // Not synchronized itself; getMonitor takes the lock, and the monitor is then called
        // outside it.
        EstimoteBeaconMonitor monitor = getMonitor(id);
        if (monitor == null) {
            return;
        }
        if ("enter".equals(direction)) {
            monitor.onEnteredRegion(id);
        } else {
            monitor.onExitedRegion(id);
        }
    }

    public synchronized void stopMonitoring(String regionId) {
        Region region = mRegions.remove(regionId);
        mMonitors.remove(regionId);
        if (region != null) {
            mBeaconManager.stopMonitoring(region);
        }
    }

    public synchronized int getRegionsCount() {
        return mRegions.size();
    }

    public synchronized void disconnect() {
        // The manager is only told to disconnect when a connection was made or pending; regions
        // are forgotten locally without individual stopMonitoring calls.
        if (mBeaconManager != null && (mConnected || mConnecting)) {
            mBeaconManager.disconnect();
        }
        mConnected = false;
        mConnecting = false;
        mServiceCallbacks.clear();
        mRegions.clear();
        mMonitors.clear();
    }

    /**
     * Synchronized so SDK listener threads and testBeacon read the map under the same lock as its
     * writers.
     */
    private synchronized EstimoteBeaconMonitor getMonitor(String regionId) {
        return mMonitors.get(regionId);
    }
}
