package com.garsatro.downloadlibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Runs a callback on the main thread for the callback base classes. The context is held weakly;
 * when it is an Activity that has been destroyed by the time the callback runs, it is dropped.
 */
final class CallbackDispatcher {

    private static Handler sMainHandler;

    private final WeakReference<Context> mContextRef;
    private final boolean mHasActivity;

    CallbackDispatcher(Context context) {
        mContextRef = new WeakReference<>(context);
        mHasActivity = context instanceof Activity;
    }

    private static synchronized Handler mainHandler() {
        if (sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper()) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /** Runs r now when now is set (the caller's thread), else posts it to the main looper. */
    void run(boolean now, final Runnable r) {
        if (now) {
            r.run();
            return;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mHasActivity) {
                    Context context = mContextRef.get();
                    if (context == null || ((Activity) context).isDestroyed()) {
                        return;
                    }
                }
                r.run();
            }
        });
    }
}
