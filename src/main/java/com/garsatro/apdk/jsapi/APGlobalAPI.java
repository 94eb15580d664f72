package com.garsatro.apdk.jsapi;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsatro.apdk.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * JS context for global scripts run by actions: a hidden WebView with the same page script and API
 * as the embed layers. Scripts arriving before its page has loaded are queued. Main thread only.
 */
public class APGlobalAPI {
    public static final String GLOBAL_LAYER_ID = "global";

    private static APGlobalAPI sInstance;

    private WebView mWebView;
    private APEmbedAPI mAPI;
    private boolean mLoaded;
    private final List<String> mPendingScripts = new ArrayList<>();

    public static synchronized APGlobalAPI getInstance() {
        if (sInstance == null) {
            sInstance = new APGlobalAPI();
        }
        return sInstance;
    }

    /**
     * Runs the script in the global context, wrapped like a layer's action script.
     */
    public void runScript(String javaScript) {
        String script = String.format("window.ap._wrap(function _apDoAction() {%s})();", javaScript);
        if (mWebView == null) {
            createWebView();
        }
        if (mLoaded) {
            mAPI.getJSEvaluator().evaluateJavascript(script);
        } else {
            mPendingScripts.add(script);
        }
    }

    private void createWebView() {
        mWebView = new WebView(Application.getInstance());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mAPI = new APEmbedAPI(mWebView, GLOBAL_LAYER_ID, "Global");
        mWebView.addJavascriptInterface(mAPI, mAPI.getJSEvaluatorInterfaceName());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mAPI.getJSEvaluator().evaluateJavascript(APEmbedAPI.getJSEmbedScript() + "\n"
                        + String.format("AP.__data = %s; AP._apInit();", JSSharedData.getJsonWithAPData()));
                mLoaded = true;
                for (String script : mPendingScripts) {
                    mAPI.getJSEvaluator().evaluateJavascript(script);
                }
                mPendingScripts.clear();
            }
        });
        mWebView.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "UTF-8", null);
    }
}
