package com.garsatro.apdk.data;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text files bundled in the app's assets.
 */
public class BundledAssetLoader {
    private static final String TAG = "BundledAssetLoader";

    /**
     * The asset's text (UTF-8), or "" if it cannot be read.
     */
    public static String getBundledAssetContent(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            return new String(IOUtils.toByteArray(in), "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read bundled asset " + assetName, e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
