package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * Multi-line native text from the top of the layer; a scrollable layer scrolls its text vertically.
 */
public class APNativeTextLayer extends APLayer {

    public APNativeTextLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        TextView textView = new TextView(context);
        APLabelLayer.applyTextStyle(textView, layerDataSource, layoutStrategy, Gravity.TOP);

        if (!layerDataSource.getScrollable()) {
            setView(textView);
        } else {
            // As with scrolling images, the actions listen on the content, so the scroll view
            // still gets its drags.
            addListenersToView(textView);

            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setViewWithoutListeners(scrollView);
        }
    }
}
