package com.garsatro.apdk;

/**
 * Build-time switches of the SDK.
 */
public class APDKConfig {

    /**
     * Enables debug-only behaviour (web contents debugging, location updates for region tests).
     */
    public static final boolean IS_DEBUG = false;
}
