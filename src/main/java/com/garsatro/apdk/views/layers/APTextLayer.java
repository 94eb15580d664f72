/*
 * Renders the layer's text as HTML inside a transparent WebView. A raw HTML template is read once
 * into a static field shared by every instance; each instance fills its {{{zoom}}}, {{{body}}} and
 * {{{width}}} placeholders and loads the result against the layer's base URL. A scrollable layer
 * wraps the WebView in a FrameLayout sized to the layer; otherwise the WebView's scroll bars are
 * turned off. With null text or no template, no view is set.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.IOUtils;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Layer that processes textual data and outputs it into a web view.
 */
public class APTextLayer extends APLayer {
    //region ==================== Constants ====================
    private static final String TAG = "APTextLayer";
    //endregion

    //region ==================== Fields ====================

    private static String htmlTemplate;

    //endregion

    //region ==================== Construction ====================

    public APTextLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);

        // Short-circuit order means the template is never read for a layer with null text.
        if (layerDataSource.getText() != null && initHtmlTemplate(context)) {
            WebView webView = initWebView(context);
            setWebViewContent(webView, layerDataSource, layoutStrategy);
            setLayerView(context, webView, layerDataSource, layoutStrategy);
        }
    }

    //endregion

    //region ==================== Private methods ====================

    private boolean initHtmlTemplate(Context context) {
        // Loaded only while the cache is empty; a failed read leaves it null, so the next instance
        // tries again.
        if (htmlTemplate == null) {
            InputStream inputStream = context.getResources().openRawResource(R.raw.text_layer_template);

            try {
                // new String(byte[]) decodes with the platform default charset.
                htmlTemplate = new String(IOUtils.toByteArray(inputStream));
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error loading HTML template", e);
                }
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return htmlTemplate != null;
    }

    private WebView initWebView(Context context) {
        WebView webView = new WebView(context);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);

        webView.setBackgroundColor(Color.TRANSPARENT);

        if (APDKConfig.IS_DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        return webView;
    }

    private void setWebViewContent(WebView webView, LayerDataSource layerDataSource, LayoutStrategy layoutStrategy) {
        // Scale as a whole percentage, e.g. a neutral scale of 1.5 gives 150.
        int zoom = Math.round(100 * layoutStrategy.getScale(MeasureOrientation.NEUTRAL));
        int layerWidth = layoutStrategy.scaleMeasure(layerDataSource.getWidth(), MeasureOrientation.HORIZONTAL);

        // The body is inserted before the width pass, so any {{{width}}} inside the text is
        // replaced as well.
        String html = htmlTemplate
                .replace("{{{zoom}}}", Integer.toString(zoom))
                .replace("{{{body}}}", layerDataSource.getText())
                .replace("{{{width}}}", Integer.toString(layerWidth));

        // Relative links and resources in the HTML resolve against the layer's base URL.
        webView.loadDataWithBaseURL(layerDataSource.getBaseUrl(), html, "text/html", "utf-8", null);
    }

    private void setLayerView(Context context, WebView webView, LayerDataSource layerDataSource, LayoutStrategy layoutStrategy) {
        View layerOutput = webView;

        if (layerDataSource.getScrollable()) {
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setScrollbarFadingEnabled(true);

            layerOutput = new FrameLayout(context);
            // The wrapper holds the WebView at the layer's scaled size, centered.
            FrameLayout.LayoutParams wrapperLayoutParams = new FrameLayout.LayoutParams(layoutStrategy.scaleMeasure(layerDataSource.getWidth(),
                    MeasureOrientation.HORIZONTAL),
                    layoutStrategy.scaleMeasure(layerDataSource.getHeight(), MeasureOrientation.VERTICAL),
                    Gravity.CENTER);

            ((FrameLayout) layerOutput).addView(webView, wrapperLayoutParams);
        } else {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }

        setView(layerOutput);
    }

    //endregion
}
