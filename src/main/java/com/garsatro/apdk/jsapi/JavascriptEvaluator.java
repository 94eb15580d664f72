package com.garsatro.apdk.jsapi;

import android.webkit.WebView;

/**
 * Runs JavaScript in one WebView. Must be called on the main thread. Once disabled, every later
 * evaluation is dropped.
 */
public class JavascriptEvaluator {
    private WebView mWebView;

    public JavascriptEvaluator(WebView webView) {
        mWebView = webView;
    }

    public void evaluateJavascript(String script) {
        if (mWebView != null && script != null) {
            mWebView.evaluateJavascript(script, null);
        }
    }

    public void disable() {
        mWebView = null;
    }
}
