package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * One line of native text, centred vertically in the layer and cut with an ellipsis when too long.
 */
public class APLabelLayer extends APLayer {

    public APLabelLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        TextView textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        applyTextStyle(textView, layerDataSource, layoutStrategy, Gravity.CENTER_VERTICAL);
        setView(textView);
    }

    /**
     * Sets the text, colour, scaled font size and alignment of the layer on a text view.
     *
     * @param verticalGravity vertical part of the gravity, e.g. {@link Gravity#TOP}
     */
    static void applyTextStyle(TextView textView, LayerDataSource layerDataSource, LayoutStrategy layoutStrategy, int verticalGravity) {
        textView.setText(layerDataSource.getText());
        textView.setTextColor(layerDataSource.getTextColor());
        textView.setIncludeFontPadding(false);
        // The font size is a design measure, so it scales with the layout like the layer frame.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutStrategy.scaleMeasure(layerDataSource.getFontSize()));

        int horizontalGravity;
        if ("center".equals(layerDataSource.getTextAlign())) {
            horizontalGravity = Gravity.CENTER_HORIZONTAL;
        } else if ("right".equals(layerDataSource.getTextAlign())) {
            horizontalGravity = Gravity.RIGHT;
        } else {
            horizontalGravity = Gravity.LEFT;
        }
        textView.setGravity(horizontalGravity | verticalGravity);
    }
}
