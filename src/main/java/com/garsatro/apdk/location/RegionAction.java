/*
 * Holds what a region does when triggered, and is saved and restored as JSON through toJson and
 * fromJson. Setting any notification field marks the action as a notification, which
 * RegionActionHelper then shows instead of opening the URL.
 */
package com.garsatro.apdk.location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a triggered region does: open its URL, or show a local notification (title, text) that opens
 * the project (account, project, page).
 */
public class RegionAction {

    private String mUrl;
    private String mAccountId;
    private String mProjectId;
    private String mPageId;
    private String mText;
    private String mTitle;
    /**
     * Set once any local notification field is set (they are set only when one was given).
     */
    private boolean mHasNotification;

    public RegionAction() {
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Leaves the notification flag unchanged, so an action with only a URL stays a URL action.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        // The flag is set even when the value passed is null.
        mAccountId = accountId;
        mHasNotification = true;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
        mHasNotification = true;
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
        mHasNotification = true;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        mHasNotification = true;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mHasNotification = true;
    }

    public boolean hasNotification() {
        return mHasNotification;
    }

    /**
     * putOpt leaves out the keys of null fields, so fromJson reads them back as null; the flag is
     * always written.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("url", mUrl);
        json.putOpt("accountId", mAccountId);
        json.putOpt("projectId", mProjectId);
        json.putOpt("pageId", mPageId);
        json.putOpt("text", mText);
        json.putOpt("title", mTitle);
        json.put("hasNotification", mHasNotification);
        return json;
    }

    static RegionAction fromJson(JSONObject json) {
        RegionAction action = new RegionAction();
        // Fields are assigned directly rather than through the setters, so the flag comes only
        // from the stored "hasNotification" value and not from which fields are present.
        action.mUrl = json.optString("url", null);
        action.mAccountId = json.optString("accountId", null);
        action.mProjectId = json.optString("projectId", null);
        action.mPageId = json.optString("pageId", null);
        action.mText = json.optString("text", null);
        action.mTitle = json.optString("title", null);
        // A missing "hasNotification" key reads as false.
        action.mHasNotification = json.optBoolean("hasNotification");
        return action;
    }
}
