/*
 * Sizes and places page layers by stretching each axis separately. The device width and height are
 * divided by a reference width and height, and every measure is multiplied by the display density
 * and by the ratio for its orientation. The ratios are set in the constructor and read again by
 * init. The density is read only once, from the application's display metrics.
 */
package com.garsatro.apdk.views.strategies;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.networking.GarsaTroAPI;

class StretchLayoutStrategy implements LayoutStrategy {

    private float scaleX;
    private float scaleY;
    private float density;

    StretchLayoutStrategy() {
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();
        // The cast to float comes before the division so the ratio is not truncated; a device
        // width of 720 with a reference width of 360 gives a scaleX of 2.0.
        scaleX = (float)deviceType.getDeviceWidth()/deviceType.getRefDeviceWidth();
        scaleY = (float)deviceType.getDeviceHeight()/deviceType.getRefDeviceHeight();
        density = Application.getInstance().getResources().getDisplayMetrics().density;
    }

    @Override
    public void init(@NonNull Context context, @NonNull ProjectPage page) {
        // The strategy is cached across pages and rotations, so the orientation's sizes are read again.
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();
        scaleX = (float)deviceType.getDeviceWidth()/deviceType.getRefDeviceWidth();
        scaleY = (float)deviceType.getDeviceHeight()/deviceType.getRefDeviceHeight();
    }

    @Override
    public LayerPosition getLayerPosition(@NonNull Context context, @NonNull LayerDataSource layer, boolean fullscreen) {
        LayerPosition lp = new LayerPosition();

        lp.left = scaleMeasure(layer.getX(), MeasureOrientation.HORIZONTAL);
        lp.top = scaleMeasure(layer.getY(), MeasureOrientation.VERTICAL);
        lp.width = scaleMeasure(layer.getWidth(), MeasureOrientation.HORIZONTAL);
        lp.height = scaleMeasure(layer.getHeight(), MeasureOrientation.VERTICAL);

        return lp;
    }

    @Override
    public int scaleMeasure(@NonNull Number measure, @NonNull MeasureOrientation orientation) {
        // With a scaleX of 2.0 and a density of 2.0, an x of 10 becomes Math.round(10 * 2.0 * 2.0)
        // = 40 px.
        return Math.round(measure.floatValue() * density * getScale(orientation));
    }

    @Override
    public int scaleMeasure(@NonNull Number measure) {
        return scaleMeasure(measure, MeasureOrientation.NEUTRAL);
    }

    @Override
    public float getScale(@NonNull MeasureOrientation orientation) {
        float scale;

        if (orientation == MeasureOrientation.HORIZONTAL) {
            scale = scaleX;
        } else if (orientation == MeasureOrientation.VERTICAL) {
            scale = scaleY;
        } else {
            // NEUTRAL, or any other orientation, uses the mean of the two ratios: 2.0 and 1.5 give
            // 1.75.
            scale = (scaleX + scaleY) / 2;
        }

        return scale;
    }
}
