/*
 * Configures an embedded web layer from short keys in the layer's JSON text: "url" (default
 * about:blank), "ob" for opening in a browser (default false), "s" for scrolling (default true)
 * and "api" (default false). Each overridden getter calls loadLayerSpecs before returning its
 * value, so the values are ready whichever getter runs first, and the init flag limits parsing to
 * one run. Text that fails to parse is treated as an empty object, so every default applies.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import org.json.JSONException;
import org.json.JSONObject;

public class APWebLayer extends APEmbedLayer {
    //region ==================== Fields ====================

    private boolean mOpenInBrowser;
    private boolean mScrollable;
    private String mUrl;
    private boolean mLoadApi;

    /**
     * Set once parsing has run; later loadLayerSpecs calls return at once.
     */
    private boolean init;

    //endregion

    //region ==================== Construction ====================

    public APWebLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);
        loadLayerSpecs(layerDataSource);
    }

    //endregion

    //region ==================== Implementation ====================

    private void loadLayerSpecs(LayerDataSource layerDataSource) {
        if (!init) {
            String jsondata = layerDataSource.getText();

            JSONObject root;

            try {
                root = new JSONObject(jsondata);
            } catch (JSONException e) {
                // With an empty object every opt call below returns its default.
                root = new JSONObject();
            }

            mUrl = root.optString("url", "about:blank");
            mOpenInBrowser = root.optBoolean("ob", false);
            mScrollable = root.optBoolean("s", true);
            mLoadApi = root.optBoolean("api", false);

            init = true;
        }
    }
    //endregion

    //region ==================== APEmbedLayer overrides ====================

    @Override
    protected String getContent() {
        loadLayerSpecs(mLayerDataSource);
        return mUrl;
    }

    @Override
    protected boolean loadApi() {
        loadLayerSpecs(mLayerDataSource);
        return mLoadApi;
    }

    @Override
    protected boolean assetLoadingEnabled() {
        loadLayerSpecs(mLayerDataSource);
        // Asset loading is off for this layer whatever the JSON holds.
        return false;
    }

    @Override
    protected boolean shouldOpenInBrowser() {
        loadLayerSpecs(mLayerDataSource);
        return mOpenInBrowser;
    }

    @Override
    protected boolean isScrollable() {
        loadLayerSpecs(mLayerDataSource);
        return mScrollable;
    }

    //endregion
}
