package com.garsatro.apdk.jsapi;

import org.json.JSONObject;

/**
 * A JS event listener: the API instance that registered it and its callback address.
 */
public abstract class APJSEventHolder {
    protected final JSSharedMethods mApi;
    protected final Object mCallback;

    public APJSEventHolder(JSSharedMethods api, Object callback) {
        mApi = api;
        mCallback = callback;
    }

    /**
     * Calls the listener's JS callback with the event arguments.
     */
    public abstract void callCallback(JSONObject args);
}
