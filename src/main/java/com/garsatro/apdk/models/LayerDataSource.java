package com.garsatro.apdk.models;

import android.graphics.Color;

import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.models.enums.LayerType;
import com.garsatro.apdk.models.enums.ScrollDirection;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One layer of a page. Positions and sizes are in
 * design points; the layout strategy turns them into pixels.
 */
public class LayerDataSource {

    private static final double DEFAULT_FONT_SIZE = 17;

    @SerializedName("id")
    private String mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("type")
    private LayerType mType;
    @SerializedName("x")
    private double mX;
    @SerializedName("y")
    private double mY;
    @SerializedName("width")
    private double mWidth;
    @SerializedName("height")
    private double mHeight;
    @SerializedName("text")
    private String mText;
    @SerializedName("baseUrl")
    private String mBaseUrl;
    @SerializedName("path")
    private String mPath;
    @SerializedName("scrollable")
    private boolean mScrollable;
    @SerializedName("scrollerX")
    private double mScrollerX;
    @SerializedName("scrollerY")
    private double mScrollerY;
    @SerializedName("scrollerWidth")
    private double mScrollerWidth;
    @SerializedName("scrollerHeight")
    private double mScrollerHeight;
    @SerializedName("scrollDirection")
    private ScrollDirection mScrollDirection;
    @SerializedName("visible")
    private boolean mVisible = true;
    @SerializedName("unloadOnLeave")
    private boolean mUnloadOnLeave;
    @SerializedName("pinchToZoom")
    private boolean mPinchToZoom;
    @SerializedName("openInBrowser")
    private boolean mOpenInBrowser;
    @SerializedName("fillColor")
    private String mFillColor;
    @SerializedName("borderColor")
    private String mBorderColor;
    @SerializedName("borderWidth")
    private double mBorderWidth;
    @SerializedName("textColor")
    private String mTextColor;
    @SerializedName("fontSize")
    private double mFontSize = DEFAULT_FONT_SIZE;
    @SerializedName("textAlign")
    private String mTextAlign;
    @SerializedName("actions")
    private HashMap<ActionTrigger, ActionDataSource> mActions;

    // Back reference, set by the page layout; never part of the JSON.
    private transient GarsaTroProject mProject;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public LayerType getType() {
        return mType;
    }

    public Number getX() {
        return mX;
    }

    public void setX(Number x) {
        mX = x.doubleValue();
    }

    public Number getY() {
        return mY;
    }

    public void setY(Number y) {
        mY = y.doubleValue();
    }

    public Number getWidth() {
        return mWidth;
    }

    public void setWidth(Number width) {
        mWidth = width.doubleValue();
    }

    public Number getHeight() {
        return mHeight;
    }

    public void setHeight(Number height) {
        mHeight = height.doubleValue();
    }

    public String getText() {
        return mText;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getPath() {
        return mPath;
    }

    public boolean getScrollable() {
        return mScrollable;
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    public Number getScrollerX() {
        return mScrollerX;
    }

    public Number getScrollerY() {
        return mScrollerY;
    }

    public Number getScrollerWidth() {
        return mScrollerWidth;
    }

    public Number getScrollerHeight() {
        return mScrollerHeight;
    }

    public ScrollDirection getScrollDirection() {
        return mScrollDirection;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean shouldUnloadOnLeave() {
        return mUnloadOnLeave;
    }

    public boolean getPinchToZoom() {
        return mPinchToZoom;
    }

    public boolean shouldOpenInBrowser() {
        return mOpenInBrowser;
    }

    /**
     * Fill of a rectangle; transparent when absent.
     */
    public int getFillColor() {
        return ProjectPage.parseColor(mFillColor, Color.TRANSPARENT);
    }

    /**
     * Border of a rectangle; black when absent.
     */
    public int getBorderColor() {
        return ProjectPage.parseColor(mBorderColor, Color.BLACK);
    }

    /**
     * Border width of a rectangle in design points; 0 (no border) when absent.
     */
    public Number getBorderWidth() {
        return mBorderWidth;
    }

    /**
     * Text color of a label or native text; black when absent.
     */
    public int getTextColor() {
        return ProjectPage.parseColor(mTextColor, Color.BLACK);
    }

    /**
     * Font size of a label or native text in design points; 17 when absent.
     */
    public Number getFontSize() {
        return mFontSize;
    }

    /**
     * "left", "center" or "right"; "left" when absent.
     */
    public String getTextAlign() {
        return mTextAlign != null ? mTextAlign : "left";
    }

    /**
     * The layer's own actions (e.g. a hotspot's), keyed by trigger; never null.
     */
    public HashMap<ActionTrigger, ActionDataSource> getActions() {
        mActions = ActionDataSource.withTriggers(mActions);
        return mActions;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject project) {
        mProject = project;
    }

    /**
     * The layer as the JS getLayout call reports it: id, name, type, x, y, w, h (design points, as
     * setLayerFrame takes them) and visible.
     */
    public Map<String, Serializable> toMap() {
        Map<String, Serializable> map = new HashMap<>();
        map.put("id", mId);
        map.put("name", mName);
        map.put("type", mType != null ? mType.name() : null);
        map.put("x", mX);
        map.put("y", mY);
        map.put("w", mWidth);
        map.put("h", mHeight);
        map.put("visible", mVisible);
        return map;
    }
}
