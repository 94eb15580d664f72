package com.garsatro.downloadlibrary;

import android.content.Context;

/**
 * Receives an asset of APDL.requestAsset / prefetchAsset on the main thread, or, for
 * requestAssetUsingCallingThread, on the calling thread before that call returns. The stored
 * file is at APDL.getStoredAssetPath(name, version) (when a disk cache is available).
 */
public abstract class AssetReadyCallback {

    private final CallbackDispatcher mDispatcher;

    public AssetReadyCallback(Context context) {
        mDispatcher = new CallbackDispatcher(context);
    }

    public abstract void assetReady(String name, int version, byte[] data, String contentType);

    /** Called by libapdl; now is set for requests on the calling thread. */
    final void dispatchReady(boolean now, final String name, final int version, final byte[] data,
                             final String contentType) {
        mDispatcher.run(now, new Runnable() {
            @Override
            public void run() {
                assetReady(name, version, data, contentType);
            }
        });
    }
}
