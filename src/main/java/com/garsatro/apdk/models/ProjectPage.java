/*
 * Holds one page as Gson reads it from the project JSON, and gives callers ready-to-use values
 * through getters that apply defaults. Background colors go through parseColor with white as the
 * fallback. Layer lists are created on first access, so callers never get null. Action maps are
 * passed through ActionDataSource.withTriggers on every call and stored back. The static
 * parseColor is shared with LayerDataSource's color getters, and the back reference to the owning
 * project is transient, so it is filled in after parsing.
 */
package com.garsatro.apdk.models;

import android.graphics.Color;

import com.garsatro.apdk.models.enums.ActionTrigger;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page of a project with its portrait and landscape layouts.
 */
public class ProjectPage {

    /**
     * Each SerializedName gives the JSON key that Gson reads into the field below. Fields whose
     * key is missing keep Java defaults: null, false or an empty collection created later.
     */
    @SerializedName("pageId")
    private String mPageId;
    @SerializedName("name")
    private String mName;
    @SerializedName("launchPage")
    private boolean mLaunchPage;
    @SerializedName("analyticsPath")
    private String mAnalyticsPath;
    @SerializedName("portraitBackgroundColor")
    private String mPortraitBackgroundColor;
    @SerializedName("landscapeBackgroundColor")
    private String mLandscapeBackgroundColor;
    @SerializedName("portraitSafeZoneMode")
    private boolean mPortraitSafeZoneMode;
    @SerializedName("landscapeSafeZoneMode")
    private boolean mLandscapeSafeZoneMode;
    @SerializedName("portraitMasterPageId")
    private String mPortraitMasterPageId;
    @SerializedName("landscapeMasterPageId")
    private String mLandscapeMasterPageId;
    @SerializedName("portraitLayers")
    private ArrayList<LayerDataSource> mPortraitLayers;
    @SerializedName("landscapeLayers")
    private ArrayList<LayerDataSource> mLandscapeLayers;
    @SerializedName("portraitActions")
    private HashMap<ActionTrigger, ActionDataSource> mPortraitActions;
    @SerializedName("landscapeActions")
    private HashMap<ActionTrigger, ActionDataSource> mLandscapeActions;

    // Back reference, set when the project hands out its pages; never part of the JSON.
    private transient GarsaTroProject mProject;

    public GarsaTroProject getProject() {
        return mProject;
    }

    /**
     * It is package-private, so only classes in the models package can attach the page to a
     * project.
     */
    void setProject(GarsaTroProject project) {
        mProject = project;
    }

    public String getPageId() {
        return mPageId;
    }

    public String getName() {
        return mName;
    }

    public boolean isLaunchPage() {
        return mLaunchPage;
    }

    public String getAnalyticsPath() {
        return mAnalyticsPath;
    }

    /**
     * For example, "#FF0000" gives opaque red 0xFFFF0000. A null value, or a malformed one such as
     * "#12", gives Color.WHITE.
     */
    public int getPortraitBackgroundColor() {
        return parseColor(mPortraitBackgroundColor, Color.WHITE);
    }

    public int getLandscapeBackgroundColor() {
        return parseColor(mLandscapeBackgroundColor, Color.WHITE);
    }

    public boolean isPortraitSafeZoneMode() {
        return mPortraitSafeZoneMode;
    }

    public boolean isLandscapeSafeZoneMode() {
        return mLandscapeSafeZoneMode;
    }

    public String getPortraitMasterPageId() {
        return mPortraitMasterPageId;
    }

    public String getLandscapeMasterPageId() {
        return mLandscapeMasterPageId;
    }

    public ArrayList<LayerDataSource> getPortraitLayers() {
        // The empty list is stored in the field rather than just returned. Later calls and any
        // additions through the returned list therefore share the same object.
        if (mPortraitLayers == null) {
            mPortraitLayers = new ArrayList<>();
        }
        return mPortraitLayers;
    }

    public ArrayList<LayerDataSource> getLandscapeLayers() {
        if (mLandscapeLayers == null) {
            mLandscapeLayers = new ArrayList<>();
        }
        return mLandscapeLayers;
    }

    public HashMap<ActionTrigger, ActionDataSource> getPortraitActions() {
        // Whatever withTriggers returns replaces the field, so the next call starts from the map
        // handed out this time.
        mPortraitActions = ActionDataSource.withTriggers(mPortraitActions);
        return mPortraitActions;
    }

    public HashMap<ActionTrigger, ActionDataSource> getLandscapeActions() {
        mLandscapeActions = ActionDataSource.withTriggers(mLandscapeActions);
        return mLandscapeActions;
    }

    /**
     * "#RRGGBB" or "#AARRGGBB"; a missing or invalid color gives the default.
     */
    static int parseColor(String color, int defaultColor) {
        // A null color skips parsing entirely, so Color.parseColor only ever sees a non-null
        // string.
        if (color != null) {
            try {
                // Color.parseColor throws IllegalArgumentException for strings it cannot read.
                // That exception is caught below so a bad color never escapes a getter.
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                // falls through to the default
            }
        }
        return defaultColor;
    }
}
