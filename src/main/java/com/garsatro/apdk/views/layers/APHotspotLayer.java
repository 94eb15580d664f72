package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * Invisible touch area: it draws nothing and only runs the layer's actions through the listeners
 * that {@link APLayer#setView(View)} attaches.
 */
public class APHotspotLayer extends APLayer {

    public APHotspotLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        View view = new View(context);
        view.setBackgroundColor(Color.TRANSPARENT);
        setView(view);
    }
}
