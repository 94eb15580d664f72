package com.garsatro.apdk.views.layers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.APDKConfig;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.jsapi.APEmbedAPI;
import com.garsatro.apdk.jsapi.JSSharedData;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.enums.LayerType;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.util.Base64;
import com.garsatro.apdk.util.PermissionsHelper;
import com.garsatro.apdk.util.URIUtils;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Displays a View defined by a LayerDataSource as an embed or html layer. In the case of an embed, the
 * layer is displayed as html with the html text coming from {@link LayerDataSource#getText()}.
 */
public class APEmbedLayer extends APLayer implements ProjectActivity.ProjectActivityEventListener {
    /**
     * Uses the runtime class name, so a subclass logs under its own tag.
     */
    protected String TAG = getClass().getSimpleName();

    public static final int JS_LOCATION_PERMISSION_REQUEST_CODE = 105;

    private static final String ASSET_BASE_URL = "http://asset-base-url.app-press.com";

    private enum CONTENT_TYPE {
        ASSET, HTML, URL
    };

    // how many pixels it is able to snap from top/bottom
    private static final int SNAPABLE_DISTANCE = 30;
    /**
     * True when content is loaded by load() on entering the page and cleared by unload() on
     * leaving, rather than once in the constructor.
     */
    private boolean mShouldUnload;
    private CONTENT_TYPE mContentType;
    /**
     * Read once at construction; when true, every navigation the page starts is sent to an
     * external app.
     */
    private boolean mOpenInBrowser;
    /**
     * Null for URL content, after an unload, or before enableJavascript runs; every use checks for
     * null.
     */
    private APEmbedAPI mAPEmbedAPI;

    public APEmbedLayer(Context c, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(c, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);
        // With no text the layer sets no view, so getWebView() later returns null and the load,
        // unload and broadcast handlers do nothing.
        if (getContent() == null) {
            return;
        }
        // Must run before enableJavascript, because loadApi() reads mContentType to decide whether
        // the JS bridge is created.
        mContentType = determineContentType();
        ProgressBar progressBar = new ProgressBar(c);
        progressBar.setVisibility(View.INVISIBLE);
        WebView wv = new WebView(c);
        applyScrollableSettings(wv);
        applyZoomSettings(layerDataSource, wv);
        applyUISettings(wv);
        enableLocalStorage(wv);
        enableJavascript(wv, layerDataSource.getId(), sourcePageId);
        wv.getSettings().setAllowFileAccess(true);
        setUserAgent(c, wv);
        mOpenInBrowser = shouldOpenInBrowser();
        setWebClient(wv, progressBar);
        setChromeClient(wv);
        // if layer is video or audio, always unload. otherwise unload if set in layer attrs
        if (layerDataSource.getType() == LayerType.VIDEO || layerDataSource.getType() == LayerType.AUDIO) {
            mShouldUnload = true;
        } else if (layerDataSource.shouldUnloadOnLeave()) {
            mShouldUnload = true;
        } else {
            loadContent(wv);
        }
        setLayerContent(c, wv, progressBar);
    }

    private CONTENT_TYPE determineContentType() {
        CONTENT_TYPE type;
        String content = getContent();
        if (content.isEmpty()) {
            type = CONTENT_TYPE.HTML;
        } else if (content.length() >= 4 && content.substring(0, 4).equals("http")) {
            type = CONTENT_TYPE.URL;
        } else if (content.length() >= 8 && content.substring(0, 8).equals("asset://")) {
            type = CONTENT_TYPE.ASSET;
        } else {
            type = CONTENT_TYPE.HTML;
        }
        return type;
    }


    protected boolean assetLoadingEnabled() {
        return true;
    }

    /**
     * The bridge is only exposed to content the project supplies itself (inline HTML or assets),
     * never to pages loaded from a URL.
     */
    protected boolean loadApi() {
        return (this.mContentType == CONTENT_TYPE.ASSET || this.mContentType == CONTENT_TYPE.HTML);
    }

    protected boolean shouldOpenInBrowser() {
        return mLayerDataSource.shouldOpenInBrowser();
    }


    protected boolean isScrollable() {
        return mLayerDataSource.getScrollable();
    }

    protected String getContent() {
        return mLayerDataSource.getText();
    }

    // ---------- //
    //    util    //
    // ---------- //
    // region util

    private void enableJavascript(WebView wv, String layerId, String pageId) {
        wv.getSettings().setJavaScriptEnabled(true);
        // Adds the bridge under the evaluator's interface name so page scripts can call it.
        // loadContent calls this again after an unload, with a null page id.
        if (loadApi()) {
            mAPEmbedAPI = new APEmbedAPI(wv, layerId, this.mAnalyticsPath);
            wv.addJavascriptInterface(mAPEmbedAPI, mAPEmbedAPI.getJSEvaluatorInterfaceName());
        }
        if (APDKConfig.IS_DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void enableLocalStorage(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
    }

    private void setChromeClient(WebView wv) {
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // the runtime permission is not checked here
                if (mAPEmbedAPI != null && mAPEmbedAPI.isLocationSettingsEnabled()) {
                    callback.invoke(origin, true, false);
                } else {
                    callback.invoke(origin, false, false);
                }
            }
        });
    }

    /**
     * Applies the scrollable setting to a WebView.
     */
    private void applyScrollableSettings(WebView wv) {
        if (isScrollable()) {
            // prevent recyclerview from hijacking vertical swipe event
            wv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The decision is made once per gesture, on ACTION_DOWN. Returning false lets
                    // the WebView still receive every event.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int startYPosition = Math.round(event.getY());
                        int offset_top = 0 + SNAPABLE_DISTANCE;
                        int offset_bottom = view.getHeight() - SNAPABLE_DISTANCE;
                        // Example with a 500 px tall view: a touch starting at y=200 lies inside
                        // (30, 470), so the parent is told not to intercept and the WebView
                        // scrolls. A touch at y=10 or y=490 leaves the parent free to take the
                        // swipe.
                        if (startYPosition > offset_top && startYPosition < offset_bottom) {
                            // disallow recyclerview from intercepting the event
                            // so webview can scroll
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return false;
                }
            });
        } else {
            wv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming only ACTION_MOVE stops the WebView from scrolling, while taps
                    // (down and up) still reach the page.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
        }
    }


    /**
     * Applies whether the WebView should support  pinch to zoom.
     */
    private void applyZoomSettings(LayerDataSource layerDataSource, WebView wv) {
        if (layerDataSource.getPinchToZoom()) {
            wv.getSettings().setSupportZoom(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);
            wv.getSettings().setBuiltInZoomControls(true);
        }
    }


    private void applyUISettings(WebView wv) {
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setScrollbarFadingEnabled(true);
        wv.setBackgroundColor(Color.TRANSPARENT);
    }

    // region user-agent

    /**
     * Appends "GarsaTroAndroid/<Version>" to the user agent of the WebView.
     * This should allow server-side code to detect javascript running inside an GarsaTro application.
     */
    private void setUserAgent(Context c, WebView wv) {
        String userAgent = wv.getSettings().getUserAgentString();
        // Without this a null default would turn into the text "null GarsaTroAndroid/...".
        // Starting from "" the leading space is removed by trim().
        if (userAgent == null) userAgent = "";
        userAgent += " GarsaTroAndroid/";
        userAgent += c.getString(R.string.ap_client_version);
        wv.getSettings().setUserAgentString(userAgent.trim());
    }

    // endregion

    /**
     * Sets a WebViewClient on a WebView for desired behavior. In ths case we want links that direct
     * to remote sources like a browser or email, to open outside of the app.
     */
    private void setWebClient(final WebView wv, final ProgressBar progressBar) {
        wv.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself; false lets it
                // navigate in place.
                boolean handled = true;
                if (mOpenInBrowser) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                        view.getContext().startActivity(intent);
                    } else {
                        // No app can handle the URL, so the WebView loads it itself instead of
                        // dropping it.
                        handled = false;
                    }
                } else if (url.startsWith("http:") || url.startsWith("https:")
                        || (url.startsWith("asset:") && assetLoadingEnabled())) {
                    // http, https and (when enabled) asset links stay inside the WebView. asset:
                    // requests are then served by shouldInterceptRequest.
                    handled = false;
                } else {
                    // Other schemes, for example mailto: or tel:, are handed to the project
                    // activity to open outside the app, and the WebView does not load them.
                    URIUtils.openUrlExternally(APDK.getInstance().getProjectActivity(),
                            url, "EmbedLayerLink", mAnalyticsPath);
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                progressBar.setVisibility(View.GONE);
                // Timers are resumed here because the activity-paused broadcast pauses them.
                // WebView.pauseTimers affects every WebView in the process, not only this one.
                webView.resumeTimers();
                webView.onResume();

                // inject api into js. all js must be written inside this block
                Handler handler = new Handler(webView.getContext().getMainLooper());
                // Posted to the main looper so injection runs after this callback returns. The
                // checks inside skip pages whose layer view is gone or whose bridge was never
                // created or has been removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // do not inject ap.js if not enabled
                        if (getWebView() == null || mAPEmbedAPI == null) {
                            return;
                        }
                        String androidEmbedScript = APEmbedAPI.getJSEmbedScript();
                        String jsonAPObject = JSSharedData.getJsonWithAPData();
                        String apInitScript = String.format("AP.__data = %s; AP._apInit();", jsonAPObject);
                        // The embed script must come first because it defines AP, which the init
                        // line then fills with data and initializes.
                        String script = androidEmbedScript + "\n" + apInitScript;
                        mAPEmbedAPI.getJSEvaluator().evaluateJavascript(script);
                    }
                });
            }

            private WebResourceResponse loadAsset(final String assetName) {
                if (!assetLoadingEnabled()) {
                    return null;
                }
                // A one-element array lets the anonymous listener store its result. The method
                // returns whatever the slot holds when getAsset returns, which is null if
                // onComplete has not run by then.
                final WebResourceResponse[] responses = new WebResourceResponse[1];
                GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), assetName, true, new IAssetListener() {
                    @Override
                    public void onComplete(AssetDownloadDTO assetInfo) {
                        if (assetInfo.isError()) {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "Error downloading asset " + assetName + "\n" + ErrorTranslator.getErrorString(assetInfo.getAssetError()));
                            }
                            responses[0] = null;
                        } else {
                            String mime = ActionHelper.getMimeType(assetInfo.getAsset().getPath());
                            // Bytes are wrapped as-is, labelled UTF-8, with a MIME type guessed
                            // from the asset's path.
                            responses[0] = new WebResourceResponse(mime,
                                    "UTF-8",
                                    new ByteArrayInputStream(assetInfo.getData()));
                        }
                    }
                });
                return responses[0];
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response;
                if (url.startsWith("asset://")) {
                    if (!assetLoadingEnabled()) {
                        response = super.shouldInterceptRequest(view, url);
                    } else {
                        String assetPath = url.substring(8);
                        if (assetPath.startsWith("/")) {
                            assetPath = assetPath.substring(1);
                        }
                        response = loadAsset(assetPath);
                    }
                } else if (url.contains(ASSET_BASE_URL)) {
                    if (!assetLoadingEnabled()) {
                        response = super.shouldInterceptRequest(view, url);
                    } else {
                        try {
                            URL u = new URL(url);
                            String assetPath = u.getPath();
                            if (assetPath.startsWith("/")) {
                                assetPath = assetPath.substring(1);
                            }
                            response = loadAsset(assetPath);
                        } catch (MalformedURLException ex) {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "Could not parse url", ex);
                            }
                            // Returning null lets the WebView handle the request itself.
                            response = null;
                        }
                    }
                } else {
                    response = super.shouldInterceptRequest(view, url);
                }
                return response;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Newer platforms call this overload; it forwards the URL string so both overloads
                // share one code path.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }
        });
    }
    // endregion

    /**
     * Sets the content for this layer.
     */
    private void setLayerContent(Context c, WebView wv, ProgressBar progressBar) {
        FrameLayout view = new FrameLayout(c);
        setView(view);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The WebView is added first, so it is child 0 and the first WebView that getWebView()
        // finds.
        view.addView(wv, webViewParams);

        // Progress bar is added after so that it resides on top of WebView
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.gravity = Gravity.CENTER;
        view.addView(progressBar, progressBarParams);
    }

    /**
     * Gets the content for the webview from {@link #getContent()}
     */
    private void loadContent(@Nullable WebView wv) {
        if (wv == null) {
            return;
        }
        String content = getContent();
        // Empty text was classed as HTML, but nothing is loaded, so the WebView stays blank.
        if (content == null || content.isEmpty()) {
            return;
        }
        // An unload drops the JS API, so it is set up again before the content loads.
        if (mAPEmbedAPI == null) {
            enableJavascript(wv, mLayerDataSource.getId(), null);
        }

        if (mContentType == CONTENT_TYPE.URL) {
            wv.loadUrl(content);
        } else if (mContentType == CONTENT_TYPE.ASSET) {
            if (assetLoadingEnabled()) {
                loadContentFromAssetProtocol();
            }
        } else if (mContentType == CONTENT_TYPE.HTML) {
            // The layer's base URL lets relative links in the inline HTML resolve. A null encoding
            // and a null history URL are passed.
            wv.loadDataWithBaseURL(mLayerDataSource.getBaseUrl(), content, "text/html; charset=utf-8", null, null);
        }
    }

    /**
     * Attempts to find an asset given by text and load it into the WebView.
     */
    private void loadContentFromAssetProtocol() {
        if (!assetLoadingEnabled()) {
            return;
        }
        GarsaTroProject project = APDK.getInstance().getProject();
        String assetPath = getContent().substring(8);
        if (assetPath.startsWith("/")) {
            assetPath = assetPath.substring(1);
        }
        GarsaTroAPI.getInstance().getAsset(project, assetPath, false, new IAssetListener() {
            @Override
            public void onComplete(AssetDownloadDTO assetInfo) {
                // The WebView is looked up again when the download completes, so a layer whose
                // view is gone is skipped.
                WebView wv = getWebView();
                if (wv == null || assetInfo.isError()) {
                    return;
                }
                if (assetInfo.getContentType().startsWith("text/")) {
                    // Text assets are decoded with the platform default charset and given
                    // ASSET_BASE_URL as their base, so their relative resources are fetched
                    // through the intercept path.
                    wv.loadDataWithBaseURL(ASSET_BASE_URL,
                            new String(assetInfo.getData()),
                            assetInfo.getContentType(),
                            null,
                            null);
                } else {
                    // Non-text assets cannot be passed as a string, so they are base64-encoded and
                    // loaded as base64 data of their own content type.
                    String data = Base64.encodeBytes(assetInfo.getData());
                    wv.loadData(data, assetInfo.getContentType() + ";base64", "base64");
                }
            }
        });
    }

    // ---------------- //
    //    Interaction   //
    // ---------------- //
    // region Interaction

    /**
     * Ensures the layer is loaded.
     */
    public void load() {
        // Layers that are not unloaded already loaded in the constructor, so this does nothing for
        // them.
        if (mShouldUnload) {
            loadContent(getWebView());
        }
    }

    /**
     * Unloads this layer in accordance with the unloadOnLeave setting.
     */
    public void unload() {
        if (mShouldUnload) {
            doUnload();
        }
    }

    /**
     * Actually unloads the layer.
     */
    private void doUnload() {
        WebView wv = getWebView();
        if (wv != null) {
            if (mAPEmbedAPI != null) {
                wv.removeJavascriptInterface(mAPEmbedAPI.getJSEvaluatorInterfaceName());
                mAPEmbedAPI.disableEvaluator();
                mAPEmbedAPI = null;
            }
            // Loading a blank page stops the content, for example video or audio playback, without
            // destroying the WebView. Because mAPEmbedAPI is now null, loadContent creates the
            // bridge again.
            wv.loadUrl("about:blank");
        }
    }

    // endregion

    // ---------------- //
    //      Actions     //
    // ---------------- //
    // region Actions
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Runs code only in the layer whose id matches the broadcast's layerId; empty code is
        // ignored.
        if ("com.garsatro.apdk.APLAYER_EXECUTE_JS".equals(intent.getAction())) {
            String destinationLayerId = intent.getStringExtra("layerId");
            String code = intent.getStringExtra("code");
            if (mLayerDataSource != null && TextUtils.equals(mLayerDataSource.getId(), destinationLayerId)) {
                if (!TextUtils.isEmpty(code)) {
                    runScript(code);
                }
            }
        } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction())) {
            WebView wv = getWebView();
            if (wv != null) {
                wv.onPause();
                wv.pauseTimers();
            }
        } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED".equals(intent.getAction())) {
            WebView wv = getWebView();
            if (wv != null) {
                wv.resumeTimers();
                wv.onResume();
            }
            // handle the requesting location permission here to ensure it is granted before invoking ap.location callback
            if (mAPEmbedAPI != null
                    && mAPEmbedAPI.isRequestingLocationPermission()) {
                // The flag is cleared first so a later resume does not reload again. The layer
                // reloads only if the permission was granted, so the page can repeat its location
                // request.
                mAPEmbedAPI.setRequestingLocationPermission(false);
                if (PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    onReloadLayer();
                }
            }
        }
    }

    private void runScript(String script) {
        if (mAPEmbedAPI != null) {
            // Wraps the code in a named function handed to window.ap._wrap and calls the result,
            // for example code "x()" becomes "window.ap._wrap(function _apDoAction() {x()})();".
            String scriptToExecute = String.format("window.ap._wrap(function _apDoAction() {%s})();", script);
            mAPEmbedAPI.getJSEvaluator().evaluateJavascript(scriptToExecute);
        }
    }

    @Override
    protected void onReloadLayer() {
        // unload() only acts when mShouldUnload is set. Otherwise the current page is reloaded in
        // place with the existing bridge.
        unload();
        loadContent(getWebView());
    }

    @Override
    public void didEnterPage() {
        load();
        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        if (projectActivity != null) {
            // The layer is registered while its page is shown and removed in willLeavePage, so
            // activity events reach only layers on the visible page.
            projectActivity.addEventListener(this);
        }
    }

    @Override
    public void willLeavePage() {
        unload();
        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        if (projectActivity != null) {
            projectActivity.removeEventListener(this);
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        // The page's back callback is always invoked when a bridge exists. The result is false
        // only when the page reports that it overrides the back button.
        boolean result = true;
        if (mAPEmbedAPI != null) {
            mAPEmbedAPI.callCallbackForBackButton();
            if (mAPEmbedAPI.isOverridingBackButton()) {
                result = false;
            }
        }
        return result;
    }

    // endregion

    @Override
    protected void onReleaseMemory() {
        // Unlike unload(), this runs regardless of mShouldUnload.
        doUnload();
    }

    @Nullable
    private WebView getWebView() {
        // mView is the FrameLayout built in setLayerContent, so the WebView is found among its
        // direct children.
        if (mView instanceof FrameLayout) {
            for (int i = 0; i < ((FrameLayout) mView).getChildCount(); i++) {
                View child = ((FrameLayout) mView).getChildAt(i);
                if (child instanceof WebView) {
                    return (WebView) child;
                }
            }
        }
        return null;
    }
}
