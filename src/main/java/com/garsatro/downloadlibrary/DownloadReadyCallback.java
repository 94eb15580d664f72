package com.garsatro.downloadlibrary;

import android.content.Context;

/**
 * Receives the response of APDL.downloadUrl on the main thread (status below 400).
 */
public abstract class DownloadReadyCallback {

    private final CallbackDispatcher mDispatcher;

    public DownloadReadyCallback(Context context) {
        mDispatcher = new CallbackDispatcher(context);
    }

    /** body is empty (never null from libapdl) when the response had none. */
    public abstract void downloadReady(byte[] body, int httpStatus, String contentType);

    /** Called by libapdl from a worker thread. */
    final void dispatchReady(final byte[] body, final int httpStatus, final String contentType) {
        mDispatcher.run(false, new Runnable() {
            @Override
            public void run() {
                downloadReady(body, httpStatus, contentType);
            }
        });
    }
}
