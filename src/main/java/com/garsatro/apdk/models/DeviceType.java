package com.garsatro.apdk.models;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The kind of device the app runs on (phone or tablet) and its screen, read from the display
 * metrics when created. Projects have layouts per device type and orientation, keyed by the type
 * code plus "p" or "l" (e.g. "pp", "tl"); sizes are in dp and design points.
 */
public class DeviceType {

    public static final String PHONE = "p";
    public static final String TABLET = "t";

    /** Smallest screen width (dp) from which a device counts as a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private final String mType;
    private final float mDensity;
    private final int mDeviceWidth;
    private final int mDeviceHeight;
    private final int mRefDeviceWidth;
    private final int mRefDeviceHeight;

    public DeviceType(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Configuration config = context.getResources().getConfiguration();

        mDensity = metrics.density;
        mDeviceWidth = Math.round(metrics.widthPixels / metrics.density);
        mDeviceHeight = Math.round(metrics.heightPixels / metrics.density);

        int smallestWidth = config.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED
                ? config.smallestScreenWidthDp : Math.min(mDeviceWidth, mDeviceHeight);
        mType = smallestWidth >= TABLET_MIN_WIDTH_DP ? TABLET : PHONE;

        // Projects are designed for a reference screen per device type: 320x480 (phone) and
        // 768x1024 (tablet) in portrait, swapped in landscape.
        int refShort = TABLET.equals(mType) ? 768 : 320;
        int refLong = TABLET.equals(mType) ? 1024 : 480;
        boolean landscape = mDeviceWidth > mDeviceHeight;
        mRefDeviceWidth = landscape ? refLong : refShort;
        mRefDeviceHeight = landscape ? refShort : refLong;
    }

    /** The type code: "p" phone, "t" tablet. */
    public String getDeviceType() {
        return mType;
    }

    public String getDeviceTypeName() {
        return TABLET.equals(mType) ? "Tablet" : "Phone";
    }

    public float getDensity() {
        return mDensity;
    }

    /** Screen width in dp. */
    public int getDeviceWidth() {
        return mDeviceWidth;
    }

    /** Screen height in dp. */
    public int getDeviceHeight() {
        return mDeviceHeight;
    }

    /** Width of the reference screen layouts are designed for, in the current orientation. */
    public int getRefDeviceWidth() {
        return mRefDeviceWidth;
    }

    /** Height of the reference screen layouts are designed for, in the current orientation. */
    public int getRefDeviceHeight() {
        return mRefDeviceHeight;
    }
}
