package com.garsatro.now;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.models.AnalyticsTracker;

/**
 * Baseline application class instance.  Should be the first thing initialized by the system
 * when the app launches, since other models and methods will come to rely on shared resources that
 * can only be generated within a real application context.
 */
public class Application extends com.garsatro.apdk.Application {

    /**
     * Initializes the model so there are no order-of-instantiation issues whenever APDK gets called.
     */
    @Override
    public void onCreate() {
        // Runs first so the base class finishes its own setup before the analytics tracker and
        // APDK singletons below are configured.
        super.onCreate();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.setRollbar(getString(R.string.rollbar_token));
        tracker.setMixpanel(getString(R.string.mixpanel_token));

        // Mark whether or not the app was released

        APDK apdk = APDK.getInstance();
        // Fixed for this build: marked as not released and, below, as compiled as the previewer.
        apdk.setReleased(false);

        // Mark whether or not it was compiled as the previewer

        apdk.setCompiledAsPreviewer(true);

        // Get and set the version name of the application

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            apdk.setAppVersion(pInfo.versionName);
        } catch (Exception ex) {
            // Failure only logs, so this method leaves the APDK app version unset.
            Log.w("Application", "Could not get the app's version", ex);
        }
    }

    /**
     * Necessary code for MultiDex support.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is attached, which MultiDex needs to install the
        // secondary dex files.
        MultiDex.install(this);
    }
}
