package com.garsatro.downloadlibrary;

import android.content.Context;

/**
 * Receives the progress of APDL.downloadUrl on the main thread.
 */
public abstract class DownloadProgressCallback {

    private final CallbackDispatcher mDispatcher;

    public DownloadProgressCallback(Context context) {
        mDispatcher = new CallbackDispatcher(context);
    }

    /** bytesTotal is -1 while the size is unknown. */
    public abstract void downloadProgress(long bytesDownloaded, long bytesTotal);

    /** Called by libapdl from a worker thread. */
    final void dispatchProgress(final long bytesDownloaded, final long bytesTotal) {
        mDispatcher.run(false, new Runnable() {
            @Override
            public void run() {
                downloadProgress(bytesDownloaded, bytesTotal);
            }
        });
    }
}
