package com.garsatro.apdk.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * What an action does. Types: 1 go to page, 2 share,
 * 3 open link, 4 run JavaScript, 5 open asset.
 *
 * Page animations are given by name ("animation": none/fade/slide, "direction": left/right/up/down,
 * the same names as the JS nav call) and handed to ProjectActivity.showPageId as ANIMATION_* ints:
 * animationTo for the entering page, animationFrom for the leaving one.
 */
public class ActionHandlerDataSource {

    private static final String TAG = "ActionHandlerDataSource";

    public static final int ANIMATION_TYPE_NONE = 0;
    public static final int ANIMATION_TYPE_FADE = 1;
    public static final int ANIMATION_TYPE_SLIDE = 2;

    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_UP = 3;
    public static final int DIRECTION_DOWN = 4;

    /** Animation codes for showPageId: a slide moves both pages in its direction. */
    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_FADE = 1;
    public static final int ANIMATION_SLIDE_LEFT = 2;
    public static final int ANIMATION_SLIDE_RIGHT = 3;
    public static final int ANIMATION_SLIDE_UP = 4;
    public static final int ANIMATION_SLIDE_DOWN = 5;

    @SerializedName("type")
    private int mType;
    @SerializedName("link")
    private String mLink;
    @SerializedName("javaScript")
    private String mJavaScript;
    @SerializedName("context")
    private String mContext;
    @SerializedName("animation")
    private String mAnimation;
    @SerializedName("direction")
    private String mDirection;
    @SerializedName("assetPath")
    private String mAssetPath;
    @SerializedName("imageShare")
    private boolean mImageShare;
    @SerializedName("subject")
    private String mSubject;
    @SerializedName("body")
    private String mBody;
    @SerializedName("to")
    private String mTo;

    public ActionHandlerDataSource() {
    }

    /**
     * Reads a handler from its JSON object (e.g. a code of a barcode layer). A handler whose fields
     * have the wrong JSON types keeps type 0, so running it does nothing.
     */
    public ActionHandlerDataSource(JsonObject json) {
        ActionHandlerDataSource read;
        try {
            read = new Gson().fromJson(json, ActionHandlerDataSource.class);
        } catch (JsonParseException e) {
            Log.w(TAG, "Invalid action handler: " + json, e);
            return;
        }
        if (read == null) {
            return;
        }
        mType = read.mType;
        mLink = read.mLink;
        mJavaScript = read.mJavaScript;
        mContext = read.mContext;
        mAnimation = read.mAnimation;
        mDirection = read.mDirection;
        mAssetPath = read.mAssetPath;
        mImageShare = read.mImageShare;
        mSubject = read.mSubject;
        mBody = read.mBody;
        mTo = read.mTo;
    }

    public int getType() {
        return mType;
    }

    public String getLink() {
        return mLink;
    }

    public String getJavaScript() {
        return mJavaScript;
    }

    public String getContext() {
        return mContext;
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    public boolean isImageShare() {
        return mImageShare;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }

    public String getTo() {
        return mTo;
    }

    public int getAnimationTo() {
        int type = getAnimationFromValue(mAnimation);
        return getAnimationTo(type, getAnimationDirectionFromValue(type, mDirection));
    }

    public int getAnimationFrom() {
        int type = getAnimationFromValue(mAnimation);
        return getAnimationFrom(type, getAnimationDirectionFromValue(type, mDirection));
    }

    /**
     * Animation type for its name ("fade", "slide", any case); null or any other name is no
     * animation.
     */
    public static int getAnimationFromValue(String type) {
        if ("fade".equalsIgnoreCase(type)) {
            return ANIMATION_TYPE_FADE;
        }
        if ("slide".equalsIgnoreCase(type)) {
            return ANIMATION_TYPE_SLIDE;
        }
        return ANIMATION_TYPE_NONE;
    }

    /**
     * Direction for its name ("left", "right", "up", "down"); only a slide has a direction, and
     * a slide without a known direction goes left.
     */
    public static int getAnimationDirectionFromValue(int type, String direction) {
        if (type != ANIMATION_TYPE_SLIDE) {
            return DIRECTION_NONE;
        }
        if ("right".equalsIgnoreCase(direction)) {
            return DIRECTION_RIGHT;
        }
        if ("up".equalsIgnoreCase(direction)) {
            return DIRECTION_UP;
        }
        if ("down".equalsIgnoreCase(direction)) {
            return DIRECTION_DOWN;
        }
        return DIRECTION_LEFT;
    }

    /**
     * Animation of the entering page: it fades in, or slides in from the opposite edge in the
     * slide's direction (e.g. ANIMATION_SLIDE_LEFT comes in from the right).
     */
    public static int getAnimationTo(int type, int direction) {
        return getAnimation(type, direction);
    }

    /**
     * Animation of the leaving page: it fades out, or slides out in the slide's direction.
     */
    public static int getAnimationFrom(int type, int direction) {
        return getAnimation(type, direction);
    }

    private static int getAnimation(int type, int direction) {
        if (type == ANIMATION_TYPE_FADE) {
            return ANIMATION_FADE;
        }
        if (type == ANIMATION_TYPE_SLIDE) {
            switch (direction) {
                case DIRECTION_LEFT:
                    return ANIMATION_SLIDE_LEFT;
                case DIRECTION_RIGHT:
                    return ANIMATION_SLIDE_RIGHT;
                case DIRECTION_UP:
                    return ANIMATION_SLIDE_UP;
                case DIRECTION_DOWN:
                    return ANIMATION_SLIDE_DOWN;
            }
        }
        return ANIMATION_NONE;
    }
}
