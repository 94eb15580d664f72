/*
 * Keeps the login email, password, account id, analytics id, a dev-mode flag, an API host and a
 * layout strategy in memory, loaded once from a private SharedPreferences file when the single
 * instance is built. getInstance(Context) must run before the no-argument getInstance(), which
 * throws until then. Most setters update the field and write it through with apply(), which
 * commits to disk in the background. storeCredentials persists only when autoLogin is true, and
 * setAccountId persists only when an account is already stored. storeCredentials also reports the
 * login to APDK and AnalyticsTracker.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.models.AnalyticsTracker;

/**
 * Singleton class holding persistent credentials for GarsaTro myapp service.
 */
public class GarsaTroSession {

    @SuppressWarnings("WeakerAccess")
    private static final String SHARED_PREFS = "prefs";
    private static final String AP_EMAIL = "email";
    private static final String AP_PASS = "pass";
    private static final String AP_ACCOUNT = "account";
    private static final String AP_MIXPANEL_ID = "mixpanelId";
    private static final String AP_DEV_MODE = "devMode";
    private static final String AP_API_HOST = "apiHost";
    private static final String AP_LAYOUT_STRATEGY = "apLayoutStrategy";

    private static GarsaTroSession sInstance = null;

    private SharedPreferences mPreferences;
    private String mEmail;
    private String mPass;
    private String mAccount;
    private String mMixPanelId;
    private boolean mDevMode;
    private String mApiHost;
    private String mLayoutStrategy;

    private GarsaTroSession(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        mEmail = mPreferences.getString(AP_EMAIL, null);
        mPass = mPreferences.getString(AP_PASS, null);
        mAccount = mPreferences.getString(AP_ACCOUNT, null);
        mDevMode = mPreferences.getBoolean(AP_DEV_MODE,false);
        mMixPanelId = mPreferences.getString(AP_MIXPANEL_ID, null);
        // Falls back to "legacy" when nothing is stored, which is one of the two values
        // setLayoutStrategy accepts.
        mLayoutStrategy = mPreferences.getString(AP_LAYOUT_STRATEGY, "legacy");
        //noinspection ConstantConditions
        if(mDevMode) {
            // The host is read only in dev mode; otherwise mApiHost stays null and getApiHost
            // returns the default host.
            mApiHost = mPreferences.getString(AP_API_HOST, "https://api2.backend.example");
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static GarsaTroSession getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GarsaTroSession(context);
        }
        return sInstance;
    }

    /**
     * Throws IllegalStateException until getInstance(Context) has created the instance.
     */
    public static GarsaTroSession getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("GarsaTroSession not properly initialized");
        }
        return sInstance;
    }


    /**
     * The in-memory fields are always replaced, so the credentials last for this process even when
     * autoLogin is false. Only autoLogin writes them to preferences for the next launch. Analytics
     * is notified in both cases.
     */
    public void storeCredentials(String email, String pass, String accountId, boolean autoLogin, String mixpanelId) {
        mEmail = email;
        mPass = pass;
        mAccount = accountId;
        mMixPanelId = mixpanelId;
        if(autoLogin) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(AP_EMAIL, email);
            editor.putString(AP_PASS, pass);
            editor.putString(AP_ACCOUNT, accountId);
            editor.putString(AP_MIXPANEL_ID, mixpanelId);
            editor.apply();
        }

        //notify analytics of new login and account set
        APDK.getInstance().setAccountId(accountId);
        AnalyticsTracker.getInstance().didLogin(email, accountId, mixpanelId);
    }

    /**
     * Clears the stored password, account and analytics id but keeps the stored email. In memory
     * only mAccount is cleared, so getEmail, getPass and getMixPanelId still return the previous
     * values.
     */
    public void removeCredentials() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(AP_PASS, null);
        editor.putString(AP_ACCOUNT, null);
        editor.putString(AP_MIXPANEL_ID, null);
        editor.apply();
        mAccount = null;

        AnalyticsTracker.getInstance().didLogout();
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPass() {
        return mPass;
    }

    public String getAccountId() {
        return mAccount;
    }

    public String getMixPanelId() {
        return mMixPanelId;
    }

    public void setAccountId(String account) {
        mAccount = account;
        // Writes through only when a non-null account is already stored, as after storeCredentials
        // with autoLogin. Otherwise only the in-memory value changes.
        if (mPreferences.getString(AP_ACCOUNT, null) != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(AP_ACCOUNT, mAccount);
            editor.apply();
        }
    }

    public boolean isDevMode() {
        return mDevMode;
    }

    /**
     * Enabling dev mode resets the host to the default, replacing any custom host. A custom host
     * therefore has to be set after dev mode is turned on.
     */
    public void setDevMode(boolean devMode) {
        mDevMode = devMode;
        if(mDevMode) {
            mApiHost = "https://api2.backend.example";
        } else {
            mApiHost = null;
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(AP_DEV_MODE, mDevMode);
        editor.putString(AP_API_HOST, mApiHost);
        editor.apply();
    }

    public String getApiHost() {
        // For example, setApiHost("x") while dev mode is off still returns the default host here,
        // although "x" is stored.
        if(!mDevMode || mApiHost == null) {
            return "https://api2.backend.example";
        }
        return mApiHost;
    }

    public void setApiHost(String apiHost) {
        mApiHost = apiHost;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(AP_API_HOST, mApiHost);
        editor.apply();
    }

    public String getLayoutStrategy() {
        return mLayoutStrategy;
    }

    public void setLayoutStrategy(String layoutStrategy) {
        // Any other value, including null, is silently ignored and nothing is stored.
        if ("legacy".equals(layoutStrategy) || "stretch".equals(layoutStrategy)) {
            mLayoutStrategy = layoutStrategy;
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(AP_LAYOUT_STRATEGY, layoutStrategy);
            editor.apply();
        }
    }
}
