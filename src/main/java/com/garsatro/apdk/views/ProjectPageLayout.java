/*
 * Renders one project page as a FrameLayout of layer views. setPage stores the page and calls
 * paint, which picks the portrait or landscape layers, background color and actions by the current
 * orientation, builds a LayoutStrategy, creates one APLayer per data source and adds its view at
 * the position the strategy computes. willLeavePage and didEnterPage stop or start the
 * ActionHelper timer and notify every layer; a configuration change repaints and re-enters the
 * current page. mLayers maps data source ids to layers so single views can be moved or hidden, and
 * clearLayout drops all of it.
 */
package com.garsatro.apdk.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.layers.APAudioLayer;
import com.garsatro.apdk.views.layers.APEmbedLayer;
import com.garsatro.apdk.views.layers.APGoogleMapsLayer;
import com.garsatro.apdk.views.layers.APHotspotLayer;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.apdk.views.layers.APLabelLayer;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.layers.APMapboxLayer;
import com.garsatro.apdk.views.layers.APNativeTextLayer;
import com.garsatro.apdk.views.layers.APQRScannerLayer;
import com.garsatro.apdk.views.layers.APRectangleLayer;
import com.garsatro.apdk.views.layers.APTextLayer;
import com.garsatro.apdk.views.layers.APVideoLayer;
import com.garsatro.apdk.views.layers.APWebLayer;
import com.garsatro.apdk.views.strategies.LayerPosition;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.LayoutStrategyFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectPageLayout extends FrameLayout {

    private static final String TAG = "ProjectPageLayout";

    protected ProjectPage mPage;
    private GarsaTroProject mProject;
    private ActionHelper mActionHelper;

    /**
     * Layers of the last paint keyed by data source id; a later layer with the same id replaces
     * the entry while the earlier view stays in this layout. clearLayout sets it to null.
     */
    protected HashMap<String, APLayer> mLayers = new HashMap<>();

    /**
     * Holds a Configuration orientation value; anything but ORIENTATION_PORTRAIT, including
     * undefined, makes paint use the landscape data.
     */
    protected int orientation;
    protected int mOverrideHeight = 0;
    protected int mOverrideWidth = 0;

    /**
     * Strategy built by the last paint; every layer of that paint and every later moveChild call
     * take their position from it.
     */
    protected LayoutStrategy mLayoutStrategy;

    public ProjectPageLayout(Context context) {
        super(context);
        // The orientation is read here and on each configuration change, and paint picks portrait
        // or landscape data from it.
        orientation = getResources().getConfiguration().orientation;
    }

    public void overrideWidthHeight(int width, int height) {
        mOverrideHeight = height;
        mOverrideWidth = width;
    }

    @Nullable
    public ProjectPage getPage() {
        return mPage;
    }

    /** Calling setPage() will trigger painting this page */
    public void setPage(ProjectPage page) {
        this.mPage = page;

        // A null page is stored but not painted, so views from an earlier page stay until the next
        // non-null page or clearLayout.
        if (mPage != null) {
            mProject = page.getProject();
            paint();
        }
    }

    public String getPageId() {
        return (mPage != null) ? mPage.getPageId() : null;
    }

    public HashMap<String, APLayer> getLayers() {
        return this.mLayers;
    }

    /**
     * Also the first step of each paint, so the old timer and layers are stopped before they are
     * replaced.
     */
    public void willLeavePage() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Will leave page " + mPage.getName());
        if (mActionHelper != null) {
            mActionHelper.stopTimer();
        }

        if (mLayers != null) {
            for (APLayer layer : mLayers.values()) {
                layer.willLeavePage();
            }
        }
    }

    public void didEnterPage() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Did enter page " + mPage.getName());
        if (mActionHelper != null) {
            mActionHelper.startTimer();
        }

        if (mLayers != null) {
            for (APLayer layer : mLayers.values()) {
                layer.didEnterPage();
            }
        }

        // Runs last, after the layers have been told, so the notice reflects the views that paint
        // added.
        checkForMissingLayout();
    }

    /**
     * Shows the missing layout notice when this page has no child views, hides it otherwise.
     */
    private void checkForMissingLayout() {
        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        if (projectActivity != null) {
            // A page whose data had no layers, or whose layers all lacked an id, a known type or a
            // view, has no children and shows the notice.
            if (getChildCount() == 0) {
                projectActivity.showMissingLayout(mPage.getName());
            } else {
                projectActivity.hideMissingLayout();
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Without a project activity paint would return early anyway, so nothing here runs,
        // including the superclass call.
        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        if (projectActivity != null) {

            // The new orientation must be stored before paint, since paint reads it through
            // isPortrait.
            orientation = newConfig.orientation;
            paint();

            // Only the current page is entered again: that starts its new timers and toggles the
            // missing layout notice. Otherwise a repaint of an off-screen page would hide or show
            // it wrongly.
            if (projectActivity.getCurrentPageId().equals(mPage.getPageId())) {
                didEnterPage();
            }

            super.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        // Touches go to the ActionHelper of the last paint, whose return value decides whether the
        // event is consumed; before any paint the default handling applies.
        if (mActionHelper != null) {
            return mActionHelper.onTouch(this, event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /** Pull layers from page and create them*/
    private void paint() {

        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Paint page " + mPage.getPageId());

        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();

        if (projectActivity == null) return;

        // A repaint first leaves the page (its action timer and layers) and releases the layers it
        // replaces.
        willLeavePage();
        // Layers are released and the map and views cleared before rebuilding, so a repaint never
        // keeps views of the old orientation.
        for (APLayer layer : mLayers.values()) {
            layer.releaseMemory();
        }
        mLayers.clear();
        removeAllViews();

        // pull layers from the current Page
        ArrayList<LayerDataSource> layerDataSources;
        if (isPortrait()) {
            layerDataSources = mPage.getPortraitLayers();
            setPageBackgroundColor(mPage.getPortraitBackgroundColor());

            // A new ActionHelper replaces the old one, whose timer willLeavePage has just stopped;
            // the new timer starts only in didEnterPage.
            mActionHelper = new ActionHelper(projectActivity, mPage.getPortraitActions(), mPage.getAnalyticsPath(), mPage.getPageId());
        } else {
            layerDataSources = mPage.getLandscapeLayers();
            setPageBackgroundColor(mPage.getLandscapeBackgroundColor());

            mActionHelper = new ActionHelper(projectActivity, mPage.getLandscapeActions(), mPage.getAnalyticsPath(), mPage.getPageId());
        }

        // We have a layout strategy which is used for layer sizing also
        // We create an instance of a LayoutStrategy
        LayoutStrategy layoutStrategy = LayoutStrategyFactory.getLayoutStrategy();

        // The strategy is stored before any layer is created because createLayer passes
        // mLayoutStrategy to each layer constructor and paintLayer positions views with it.
        layoutStrategy.init(projectActivity, mPage);
        this.mLayoutStrategy = layoutStrategy;

        // Loop through the layers
        if (layerDataSources == null || layerDataSources.size() == 0) {
            // With no layer data the page stays empty but keeps its background and ActionHelper,
            // and didEnterPage later shows the missing layout notice.
            if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "No layout");
            return;
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "Found " + layerDataSources.size() + " layers.");

        mLayers.clear();

        for (LayerDataSource layerDataSource : layerDataSources) {

            // Each data source gets the project before the layer is built from it.
            layerDataSource.setProject(mProject);

            APLayer layer = createLayer(projectActivity, layerDataSource);

            // Add the layer to the page
            if (layer == null || (layerDataSource.getId() == null)) continue;

            // A layer whose view is null is still stored in mLayers below, so it gets the page
            // events even though nothing is shown.
            paintLayer(layer);

            // keep a reference to the layer, use the data source's id to identify it
            mLayers.put(layerDataSource.getId(), layer);
        }
    }


    protected String getAnalyticsPath(LayerDataSource layerDataSource) {
        // For example, a page path "home" and a layer named "logo" give "home/logo".
        return mPage.getAnalyticsPath() + "/" + layerDataSource.getName();
    }

    /**
     * Instantiates a layer view based on layer datasource
     */
    @Nullable
    protected APLayer createLayer(Context context, LayerDataSource layerDataSource) {
        // Null data or a missing type gives null, which paint skips.
        if (layerDataSource == null || layerDataSource.getType() == null) {
            return null;
        }

        APLayer layer = null;
        String analyticsPath = getAnalyticsPath(layerDataSource);

        // Determine the layer type and create a layer instance
        switch (layerDataSource.getType()) {
            case IMAGE:
                return new APImageLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case HOTSPOT:
                return new APHotspotLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case TEXT:
                return new APTextLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case RECTANGLE:
                return new APRectangleLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case MAPBOX:
                return new APMapboxLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case GOOGLEMAPS:
                return  new APGoogleMapsLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case AUDIO:
            case VIDEO:
                // audio and video are shown as embed layers
                layerDataSource.setScrollable(false);
            // AUDIO and VIDEO fall through to here after setScrollable(false); an EMBED source
            // keeps its own scrollable setting.
            case EMBED:
                layer = new APEmbedLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);
                break;

            case NATIVETEXT:
                return new APNativeTextLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case LABEL:
                return new APLabelLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case BARCODE:
                return new APQRScannerLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case ASSETVIDEO:
                return new APVideoLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case ASSETAUDIO:
                return new APAudioLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            case WEB:
                return new APWebLayer(context, layerDataSource, analyticsPath, mPage.getPageId(), mLayoutStrategy);

            // Unknown types are logged at INFO and give null, since layer is still null here.
            default:
                if (Log.isLoggable(TAG, Log.INFO))
                    Log.i(TAG, "Unknown layer type " + layerDataSource.getType());
                return layer;
        }
        return layer;
    }

    @Nullable
    private APLayer paintLayer(@NotNull APLayer layer) {
        View layerView = layer.getView();

        // A layer without a view is not added. Otherwise its view goes in at index 0, below those
        // already added, so sources A, B, C end as children C, B, A and A, the first data source,
        // is drawn on top.
        if (layerView == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Layer with no view");
            layer = null;
        } else {
            // Get the layer layout params
            FrameLayout.LayoutParams layoutParams = getLayerLayoutParams(mLayoutStrategy, layer.getLayerDataSource());

            // Set the layer z-index and add it to this view
            addView(layerView, 0, layoutParams);
        }

        return layer;
    }

    @NotNull
    protected FrameLayout.LayoutParams getLayerLayoutParams(@NotNull LayoutStrategy layoutStrategy, @NotNull LayerDataSource layerDataSource) {
        // Gets the layer's position
        LayerPosition layerPosition = layoutStrategy.getLayerPosition(Application.getInstance(), layerDataSource, isFullscreenLayout());

        // Sets up layout params and position
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layerPosition.width, layerPosition.height);
        // No gravity is set, so FrameLayout places the view at its default top-start position
        // shifted by these margins.
        layoutParams.topMargin = layerPosition.top;
        layoutParams.leftMargin = layerPosition.left;

        return layoutParams;
    }

    /** Re-applies the layout position of a layer from its data source.
     *
     * @param layerId id of the layer to move
     */
    public void moveChild(String layerId) {

        // Positions come from the stored strategy, so the data source must be changed before this
        // call; unknown ids and layers without a view are ignored.
        APLayer layer = (mLayers != null) ? mLayers.get(layerId) : null;

        if (layer != null) {
            View view = layer.getView();
            if (view != null) {
                FrameLayout.LayoutParams params = getLayerLayoutParams(mLayoutStrategy, layer.getLayerDataSource());
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    /**
     * Applies the visibility flag of a layer's data source to its view.
     *
     * @param layerId id of the layer to update
     */
    public void changeChildVisibility(String layerId) {
        APLayer layer = (mLayers != null) ? mLayers.get(layerId) : null;

        if (layer != null) {
            View view = layer.getView();
            if (view != null) {
                // INVISIBLE rather than GONE, so a hidden layer keeps its layout space.
                view.setVisibility(layer.getLayerDataSource().isVisible() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /** call to remove anything before the page is released */
    public void clearLayout() {
        // First remove all layers
        if (mLayers != null) {
            for (String layerId : mLayers.keySet()) {
                APLayer layer = mLayers.get(layerId);
                layer.releaseMemory();
            }
            mLayers.clear();
        }
        // mLayers stays null from here on, so getLayers returns null and the two child update
        // methods find nothing.
        mLayers = null;

        // Finally remove all views
        removeAllViews();

        // Remove link helper
        mActionHelper = null;

        // Remove page ref
        this.mPage = null;
        this.mLayoutStrategy = null;
        this.mProject = null;
    }


    protected boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    protected boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    protected void setPageBackgroundColor(int color) {
        setBackgroundColor(color);
    }


    /**
     * Passed to the layout strategy for every layer; this class always answers false, and
     * subclasses may override it to return true.
     */
    protected boolean isFullscreenLayout() {
        return false;
    }

    @Override
    public String toString() {
        // The identity hash in hex tells instances of the same class apart in logs.
        return new StringBuilder()
                .append(this.getClass().getSimpleName())
                .append("{ ")
                .append(Integer.toHexString(System.identityHashCode(this)))
                .append("}")
                .append((mPage != null) ? " Page: "+ mPage.getPageId() : " No page set")
                .toString();
    }
}
