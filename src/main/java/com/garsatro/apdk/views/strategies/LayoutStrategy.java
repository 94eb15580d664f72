package com.garsatro.apdk.views.strategies;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;

/**
 * Converts design-space layer measures into device pixels. Implementations differ in whether the
 * horizontal and vertical axes scale separately.
 */
public interface LayoutStrategy {
    /**
     * Called for each page before its layers are positioned, so page settings can set the scale
     * first.
     */
    void init(@NonNull Context context, @NonNull ProjectPage page);

    /**
     * Get layer position info
     * @param context app's current context
     * @param layer layer to apply position to
     * @param fullscreen whether the status bar is ignored
     * @return layer position info
     */
    LayerPosition getLayerPosition(@NonNull Context context, @NonNull LayerDataSource layer, boolean fullscreen);

    int scaleMeasure(@NonNull Number measure, @NonNull MeasureOrientation orientation);
    int scaleMeasure(@NonNull Number measure);
    float getScale(@NonNull MeasureOrientation orientation);
}
