package com.garsatro.downloadlibrary;

import android.content.Context;

/**
 * Receives the failure of an asset request, on the same thread rules as AssetReadyCallback.
 * httpStatus is 0 when no response was received.
 */
public abstract class AssetErrorCallback {

    private final CallbackDispatcher mDispatcher;

    public AssetErrorCallback(Context context) {
        mDispatcher = new CallbackDispatcher(context);
    }

    public abstract void assetError(String name, int version, AssetError error, String message, int httpStatus);

    /** Called by libapdl; now is set for requests on the calling thread. */
    final void dispatchError(boolean now, final String name, final int version, final AssetError error,
                             final String message, final int httpStatus) {
        mDispatcher.run(now, new Runnable() {
            @Override
            public void run() {
                assetError(name, version, error, message, httpStatus);
            }
        });
    }
}
