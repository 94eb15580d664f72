package com.garsatro.apdk.jsapi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by every JS context of the running project: account, project, current page and the
 * event listeners registered through events.on. ProjectActivity sets it on project load and on
 * every page change.
 */
public class JSSharedData {
    private static final String TAG = "JSSharedData";

    private static String mAccountId;
    private static String mProjectId;
    private static String mProjectName;
    private static String mPageId;
    private static final Map<String, List<APJSEventHolder>> mEventListeners = new HashMap<>();

    public static synchronized void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public static synchronized void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public static synchronized void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public static synchronized void setPageId(String pageId) {
        mPageId = pageId;
    }

    public static synchronized String getAccountId() {
        return mAccountId;
    }

    public static synchronized String getProjectId() {
        return mProjectId;
    }

    public static synchronized String getProjectName() {
        return mProjectName;
    }

    public static synchronized String getPageId() {
        return mPageId;
    }

    /**
     * The JSON text given to the page script as AP.__data.
     */
    public static synchronized String getJsonWithAPData() {
        JSONObject data = new JSONObject();
        try {
            data.put("accountId", mAccountId);
            data.put("projectId", mProjectId);
            data.put("projectName", mProjectName);
            data.put("pageId", mPageId);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build AP data", e);
        }
        return data.toString();
    }

    public static synchronized void addEventListener(String event, APJSEventHolder holder) {
        List<APJSEventHolder> listeners = mEventListeners.get(event);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mEventListeners.put(event, listeners);
        }
        listeners.add(holder);
    }

    public static synchronized void removeListenersForEvent(String event) {
        mEventListeners.remove(event);
    }

    /**
     * A copy of the listeners for the event, in the order they were added; never null.
     */
    public static synchronized List<APJSEventHolder> getListenersForEvent(String event) {
        List<APJSEventHolder> listeners = mEventListeners.get(event);
        return (listeners == null) ? new ArrayList<APJSEventHolder>() : new ArrayList<>(listeners);
    }
}
