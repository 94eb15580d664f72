package com.garsatro.downloadlibrary;

import android.content.Context;

/**
 * Receives the failure of APDL.downloadUrl on the main thread: an HTTP status of 400 or more
 * (with the response body and its content type), or a failure without a response (status 0).
 */
public abstract class DownloadErrorCallback {

    private final CallbackDispatcher mDispatcher;

    /** context may be null. */
    public DownloadErrorCallback(Context context) {
        mDispatcher = new CallbackDispatcher(context);
    }

    public abstract void downloadError(byte[] body, AssetError error, String message, int httpStatus, String contentType);

    /** Called by libapdl from a worker thread. */
    final void dispatchError(final byte[] body, final AssetError error, final String message,
                             final int httpStatus, final String contentType) {
        mDispatcher.run(false, new Runnable() {
            @Override
            public void run() {
                downloadError(body, error, message, httpStatus, contentType);
            }
        });
    }
}
