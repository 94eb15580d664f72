/*
 * Sizes and places page layers by multiplying each layer value by a device density and by one
 * scale that is the same for both axes. The constructor sets the density and a scale of 1.0. init
 * then picks the scale from the page's portrait or landscape safe-zone setting, following the
 * screen orientation at the time of the call. getLayerPosition passes the layer's four values
 * through scaleMeasure.
 */
package com.garsatro.apdk.views.strategies;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.networking.GarsaTroAPI;

class LegacyLayoutStrategy implements LayoutStrategy {

    private float scale;
    private float density;

    LegacyLayoutStrategy() {
        density = GarsaTroAPI.getInstance().getDeviceType().getDensity();
        scale = 1.0f;
    }

    @Override
    public void init(@NonNull Context context, @NonNull ProjectPage page) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            scale = GarsaTroProject.getScale(page.isPortraitSafeZoneMode());
        } else {
            scale = GarsaTroProject.getScale(page.isLandscapeSafeZoneMode());
        }
    }

    @Override
    public LayerPosition getLayerPosition(@NonNull Context context, @NonNull LayerDataSource layer, boolean fullscreen) {
        LayerPosition lp = new LayerPosition();

        lp.width = scaleMeasure(layer.getWidth(), MeasureOrientation.HORIZONTAL);
        lp.height = scaleMeasure(layer.getHeight(), MeasureOrientation.VERTICAL);
        lp.left = scaleMeasure(layer.getX(), MeasureOrientation.HORIZONTAL);
        lp.top = scaleMeasure(layer.getY(), MeasureOrientation.VERTICAL);

        // Make fullscreens ignore status bar
        if (fullscreen) {
            // This is 24 dip converted to pixels with the display density and truncated by the
            // cast; with a density of 3.0 the top moves up by 72 px.
            int statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
            lp.top -= statusBarHeight;
        }

        return lp;
    }

    @Override
    public int scaleMeasure(@NonNull Number measure, @NonNull MeasureOrientation orientation) {
        // Orientation is ignored here, so every measure gets the same factor: a measure of 100
        // with density 2.0 and scale 1.5 gives Math.round(300.0) = 300.
        return Math.round(measure.floatValue() * density * scale);
    }

    @Override
    public int scaleMeasure(@NonNull Number measure) {
        return scaleMeasure(measure, MeasureOrientation.NEUTRAL);
    }

    @Override
    public float getScale(@NonNull MeasureOrientation orientation) {
        return scale;
    }
}
