package com.garsatro.apdk.security;

import android.content.SharedPreferences;

/**
 * Cache of authentication flags set by page scripts (setIsAuthenticated / isAuthenticated), kept in
 * the project's SharedPreferences with an expiry time.
 */
public class SecurityHelper {
    private static final String KEY_PREFIX = "isAuthenticated_";
    private static final String EXPIRES_SUFFIX = "_expires";

    private static SecurityHelper sInstance;

    public static synchronized SecurityHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SecurityHelper();
        }
        return sInstance;
    }

    /**
     * Stores the flag for the key. expires is its lifetime in seconds; zero or less means it never
     * expires.
     */
    public void setIsAuthenticated(SharedPreferences prefs, String key, boolean value, int expires) {
        if (prefs == null || key == null) {
            return;
        }
        long expiresAt = (expires > 0) ? System.currentTimeMillis() + expires * 1000L : 0L;
        prefs.edit()
                .putBoolean(KEY_PREFIX + key, value)
                .putLong(KEY_PREFIX + key + EXPIRES_SUFFIX, expiresAt)
                .apply();
    }

    /**
     * True if the flag for the key is set and has not expired. An expired entry is removed.
     */
    public boolean isAuthenticated(SharedPreferences prefs, String key) {
        if (prefs == null || key == null || !prefs.getBoolean(KEY_PREFIX + key, false)) {
            return false;
        }
        long expiresAt = prefs.getLong(KEY_PREFIX + key + EXPIRES_SUFFIX, 0L);
        if (expiresAt != 0L && System.currentTimeMillis() >= expiresAt) {
            prefs.edit()
                    .remove(KEY_PREFIX + key)
                    .remove(KEY_PREFIX + key + EXPIRES_SUFFIX)
                    .apply();
            return false;
        }
        return true;
    }
}
