package com.garsatro.apdk;

import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;

/**
 * Base application of apps built on the SDK: it owns the local database and starts the SDK's
 * singletons before the app's own onCreate continues.
 */
public class Application extends android.app.Application {

    /** Download threads of the download library. */
    static final int DOWNLOAD_THREADS = 5;

    private static Application instance;

    private DatabaseHelper mDatabase;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        APDK.getInstance(this);
        APDL.initInstance(this, DOWNLOAD_THREADS);
        GarsaTroAPI.init(this);
        AnalyticsTracker.getInstance();
    }

    public synchronized DatabaseHelper getDatabase() {
        if (mDatabase == null) {
            mDatabase = new DatabaseHelper(this);
        }
        return mDatabase;
    }
}
