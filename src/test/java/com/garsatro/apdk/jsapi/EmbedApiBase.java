/*
 * Base for embed-layer JS API tests: before each test it opens the "jsapi" project by tapping it
 * in ProjectListActivity, then reaches the "home" page's WebView and its JavaScript interface.
 * `call` invokes the API from a background thread, as the WebView bridge would, and then runs the
 * main looper. `answer`, `awaitAnswer` and `assertNoAnswer` read what the API evaluated back into
 * the page.
 */
package com.garsatro.apdk.jsapi;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.garsatro.TestSupport;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.now.activities.ProjectListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the "jsapi" project from the list; calls reach its embed layer "web" as the page script sends them. */
public abstract class EmbedApiBase {
    /**
     * The stub server's base URL, kept so subclasses can build httpReq URLs against it.
     */
    protected String mStubUrl;
    protected ProjectActivity mActivity;
    protected WebView mWebView;
    protected APEmbedAPI mApi;

    @Before
    public void openProject() throws Exception {
        mStubUrl = TestSupport.useStubServer();
        TestSupport.logIn();
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        ListView listView = list.findViewById(android.R.id.list);
        // The list fills asynchronously; position() gives -1 until the jsapi entry appears.
        TestSupport.await(() -> position(listView) >= 0);
        listView.performItemClick(null, position(listView), 0);
        // The intent the list tap tried to start is used to build the real ProjectActivity.
        mActivity = Robolectric.buildActivity(ProjectActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.await(() -> "home".equals(mActivity.getCurrentPageId()));
        // The first WebView found in the window is taken as the embed layer.
        mWebView = webView(mActivity.getWindow().getDecorView());
        // No page loads under Robolectric, so onPageFinished is called directly to trigger the
        // script injection.
        shadowOf(mWebView).getWebViewClient().onPageFinished(mWebView, "about:blank");
        ShadowLooper.idleMainLooper();
        // The bridge object registered under this name is the one page scripts call.
        mApi = (APEmbedAPI) shadowOf(mWebView).getJavascriptInterface("GarsaTroJSInterface");
    }

    private static int position(ListView listView) {
        // The adapter is checked on each pass, so a list with no adapter yet gives -1 instead of
        // throwing.
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            if ("jsapi".equals(((GarsaTroProject) listView.getAdapter().getItem(i)).getProjectId())) return i;
        }
        return -1;
    }

    private static WebView webView(View view) {
        // Depth-first and children before the view itself, so the first WebView in child order
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return (view instanceof WebView) ? (WebView) view : null;
    }

    /** Calls from another thread, as the WebView's bridge does, params encoded as by encodeURIComponent. */
    protected void call(String method, String json, long callbackId) throws Exception {
        // URLEncoder turns spaces into '+' while a literal '+' becomes %2B, so swapping '+' for
        // %20 matches encodeURIComponent. For example "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
        String params = URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        // Holds any throwable from the bridge thread so it can be rethrown on the test thread.
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                mApi.apiCall(method, params, callbackId);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        bridge.start();
        // join() makes the call synchronous, so the failure check and the looper run follow it.
        bridge.join();
        // Wraps the failure with the method name so a failing test shows which call broke.
        if (failure[0] != null) throw new AssertionError(method, failure[0]);
        // Work the API posts to the UI thread runs here, so its evaluated script exists once
        // call() returns.
        ShadowLooper.idleMainLooper();
    }

    protected String lastJs() {
        return shadowOf(mWebView).getLastEvaluatedJavascript();
    }

    /** The argument of the one-shot answer to callbackId evaluated last (null: none). */
    protected JSONObject answer(long callbackId) throws Exception {
        String js = lastJs();
        String head = "ap.callbacks[" + callbackId + "](";
        // A one-shot answer looks like "ap.callbacks[2]({...});delete ap.callbacks[2];". The end
        // check tells it apart from answers that keep the callback.
        assertTrue(js, js.startsWith(head) && js.endsWith("delete ap.callbacks[" + callbackId + "];"));
        // The last ");" closes the callback call, since the delete part contains none. In
        // "ap.callbacks[2]({"uid":"x"});delete ap.callbacks[2];" the argument is {"uid":"x"}; an
        // empty argument gives null.
        String arg = js.substring(head.length(), js.lastIndexOf(");"));
        return arg.isEmpty() ? null : new JSONObject(arg);
    }

    protected JSONObject awaitAnswer(long callbackId) throws Exception {
        // String.valueOf guards against nothing having been evaluated yet, when lastJs() is null.
        TestSupport.await(() -> String.valueOf(lastJs()).startsWith("ap.callbacks[" + callbackId + "]("));
        return answer(callbackId);
    }

    protected void assertNoAnswer(String method, String json, long callbackId) throws Exception {
        // A no-op script is evaluated first; if it is still the last one after the call, the call
        // evaluated nothing.
        mWebView.evaluateJavascript("/*mark*/", null);
        call(method, json, callbackId);
        assertEquals("/*mark*/", lastJs());
    }
}
