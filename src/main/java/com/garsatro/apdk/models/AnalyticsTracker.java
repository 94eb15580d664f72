package com.garsatro.apdk.models;

import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.Application;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.rollbar.android.Rollbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage events go to Mixpanel, errors to Mixpanel and Rollbar. Each service starts when its token
 * is set (tokens come from the app's resources); until then its events are dropped.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static AnalyticsTracker instance;

    private MixpanelAPI mMixpanel;

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Starts Rollbar (once per process) with the given access token; an empty token leaves it off.
     */
    public void setRollbar(String token) {
        if (TextUtils.isEmpty(token) || Rollbar.isInit()) {
            return;
        }
        Rollbar.init(Application.getInstance(), token, APDKConfig.IS_DEBUG ? "development" : "production");
    }

    /**
     * Starts Mixpanel with the given project token; an empty token leaves it off.
     */
    public void setMixpanel(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        mMixpanel = MixpanelAPI.getInstance(Application.getInstance(), token);
    }

    public void trackEvent(String category, String action, String label) {
        if (mMixpanel == null) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("action", action);
            properties.put("label", label);
        } catch (JSONException e) {
            Log.w(TAG, "Could not build event properties", e);
        }
        mMixpanel.track(category, properties);
    }

    public void trackError(String title, String detail) {
        if (Rollbar.isInit()) {
            Rollbar.reportMessage(title + ": " + detail, "error");
        }
        if (mMixpanel == null) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("title", title);
            properties.put("detail", detail);
        } catch (JSONException e) {
            Log.w(TAG, "Could not build error properties", e);
        }
        mMixpanel.track("Error", properties);
    }

    /**
     * Ties later events to the user: Mixpanel by the server's Mixpanel id (the account id when it
     * has none), Rollbar by the account id and email.
     */
    public void didLogin(String email, String accountId, String mixpanelId) {
        if (Rollbar.isInit()) {
            Rollbar.setPersonData(accountId, null, email);
        }
        if (mMixpanel == null) {
            return;
        }
        String distinctId = TextUtils.isEmpty(mixpanelId) ? accountId : mixpanelId;
        mMixpanel.identify(distinctId);
        mMixpanel.getPeople().identify(distinctId);
        mMixpanel.getPeople().set("$email", email);
        mMixpanel.getPeople().set("accountId", accountId);
        mMixpanel.track("Login");
    }

    public void didLogout() {
        if (Rollbar.isInit()) {
            Rollbar.setPersonData(null);
        }
        if (mMixpanel == null) {
            return;
        }
        mMixpanel.track("Logout");
        mMixpanel.flush();
        mMixpanel.reset();
    }
}
