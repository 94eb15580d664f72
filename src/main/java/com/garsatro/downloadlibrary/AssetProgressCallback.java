package com.garsatro.downloadlibrary;

import android.content.Context;

/**
 * Receives the download progress of an asset, on the same thread rules as AssetReadyCallback.
 */
public abstract class AssetProgressCallback {

    private final CallbackDispatcher mDispatcher;

    public AssetProgressCallback(Context context) {
        mDispatcher = new CallbackDispatcher(context);
    }

    /** bytesTotal is -1 while the size is unknown. */
    public abstract void assetProgress(String name, int version, long bytesDownloaded, long bytesTotal);

    /** Called by libapdl; now is set for requests on the calling thread. */
    final void dispatchProgress(boolean now, final String name, final int version,
                                final long bytesDownloaded, final long bytesTotal) {
        mDispatcher.run(now, new Runnable() {
            @Override
            public void run() {
                assetProgress(name, version, bytesDownloaded, bytesTotal);
            }
        });
    }
}
