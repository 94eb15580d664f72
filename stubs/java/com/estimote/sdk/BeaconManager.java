// Stand-in for the Estimote beacon SDK's BeaconManager: connects to the beacon scanning service and
// keeps the monitored regions. The stand-in has no Bluetooth scanner, so it reports no enter/exit
// events of its own; connecting succeeds on the main thread.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region);

        void onExitedRegion(Region region);
    }

    private final Context mContext;
    private final Map<String, Region> mMonitored = new HashMap<>();
    private MonitoringListener mMonitoringListener;
    private long mScanPeriodMillis;
    private long mWaitTimeMillis;
    private boolean mConnected;

    public BeaconManager(Context context) {
        mContext = context;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        mMonitoringListener = listener;
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        mScanPeriodMillis = scanPeriodMillis;
        mWaitTimeMillis = waitTimeMillis;
    }

    public void connect(final ServiceReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                callback.onServiceReady();
            }
        });
    }

    public void startMonitoring(Region region) {
        if (!mConnected) {
            throw new IllegalStateException("Beacon service not connected");
        }
        mMonitored.put(region.getIdentifier(), region);
    }

    public void stopMonitoring(Region region) {
        mMonitored.remove(region.getIdentifier());
    }

    public void disconnect() {
        mConnected = false;
        mMonitored.clear();
    }
}
