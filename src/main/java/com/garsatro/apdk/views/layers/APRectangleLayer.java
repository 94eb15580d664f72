package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * Plain rectangle filled with the layer's fill colour, with an optional border.
 */
public class APRectangleLayer extends APLayer {

    public APRectangleLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(layerDataSource.getFillColor());

        // The border width is a design measure, scaled like every other layer measure.
        int borderWidth = layoutStrategy.scaleMeasure(layerDataSource.getBorderWidth());
        if (borderWidth > 0) {
            shape.setStroke(borderWidth, layerDataSource.getBorderColor());
        }

        View view = new View(context);
        view.setBackground(shape);
        setView(view);
    }
}
