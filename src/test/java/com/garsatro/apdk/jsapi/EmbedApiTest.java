/*
 * Tests the embed layer's JS API as seen from page script. It covers the script injected on load,
 * echo and uid answers, alerts, layer frames, reload, navigation and the back button, and HTTP
 * requests to the stub server. Each test calls methods through the base class and reads the
 * JavaScript the API evaluates back.
 */
package com.garsatro.apdk.jsapi;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garsatro.apdk.networking.GarsaTroAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page script, answers, page control and HTTP requests of an embed layer's JS API. */
@RunWith(RobolectricTestRunner.class)
public class EmbedApiTest extends EmbedApiBase {

    @Test
    public void pageScriptEchoAndUnknownCalls() throws Exception {
        // injected on page load: page script, shared data, init
        assertTrue(lastJs().startsWith(APEmbedAPI.getJSEmbedScript()));
        // The injection ends by calling AP._apInit() after the shared data, which names the
        // project.
        assertTrue(lastJs(), lastJs().endsWith("; AP._apInit();") && lastJs().contains("\"projectId\":\"jsapi\""));

        // The text holds space, '+', '&', '=' and '%', so an unchanged echo shows that parameter
        // decoding matches the encoding in call().
        call("echo", "{\"text\":\"a b+c&d=%\"}", 1);
        assertEquals("a b+c&d=%", answer(1).getString("text"));
        call("getUid", "", 2);
        assertEquals(GarsaTroAPI.getInstance().getUserId(), answer(2).getString("uid"));

        // An empty or unknown method name produces no callback at all.
        assertNoAnswer("", "{}", 3);
        assertNoAnswer("noSuchMethod", "{}", 4);
    }

    @Test
    public void alertAnswersButtonIndex() throws Exception {
        call("alert", "{\"title\":\"T\",\"msg\":\"M\",\"buttons\":[\"A\",\"B\",\"C\"]}", 5);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The third button is shown as the dialog's neutral button.
        assertEquals("C", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The answer gives the index in the buttons array, so "C" is 2.
        assertEquals(2, answer(5).getInt("buttonIndex"));
    }

    @Test
    public void layoutFrameAndReload() throws Exception {
        call("getLayout", "", 6);
        JSONObject box = answer(6).getJSONObject("box");
        // The "box" layer starts at x=10 in the project layout.
        assertEquals(10, box.getInt("x"));
        // setLayerFrame answers nothing; the new frame is checked by reading the layout again.
        assertNoAnswer("setLayerFrame", "{\"id\":\"box\",\"x\":40,\"w\":120}", 7);
        call("getLayout", "", 8);
        box = answer(8).getJSONObject("box");
        assertEquals(40, box.getInt("x"));
        assertEquals(120, box.getInt("w"));

        // The last load record is kept so a reload can be seen as a new record.
        ShadowWebView.LoadDataWithBaseURL before = shadowOf(mWebView).getLastLoadDataWithBaseURL();
        call("reload", "", 9);
        assertNotSame(before, shadowOf(mWebView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void navAndBackButton() throws Exception {
        // From now on the back key calls callback 10 and does not leave the page.
        call("overrideBackButton", "", 10);
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // This answer has no delete, so the callback stays registered for later presses.
        assertEquals("ap.callbacks[10]({});", lastJs());
        assertEquals("home", mActivity.getCurrentPageId());

        // Callback id 0 is passed where the test reads no answer.
        call("nav", "{\"page\":\"second\"}", 0);
        assertEquals("second", mActivity.getCurrentPageId());
        // Navigation also updates the page id in the shared data given to page scripts.
        assertEquals("second", JSSharedData.getPageId());
        call("hwBack", "", 0);
        assertEquals("home", mActivity.getCurrentPageId());

        call("nav", "{\"page\":\"second\"}", 0);
        // With the back stack cleared, hwBack has nowhere to go and finishes the activity.
        call("clearBackStack", "", 0);
        assertFalse(mActivity.isFinishing());
        call("hwBack", "", 0);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void httpRequestsToServer() throws Exception {
        // For a GET the JSON data becomes the query string, so "a b" arrives as q=a+b.
        call("httpReq", new JSONObject().put("url", mStubUrl + "/v1/echo").put("data", "{\"q\":\"a b\"}").toString(), 11);
        JSONObject echo = awaitAnswer(11).getJSONObject("response");
        assertEquals("GET q=a+b", echo.getString("method") + " " + echo.getString("query"));

        // hashSecret and hashHeader ask for a hash of the body to be sent in the X-Hash header.
        call("httpReq", new JSONObject().put("url", mStubUrl + "/v1/echo").put("method", "post").put("data", "{\"n\":1}")
                .put("headers", new JSONObject().put("X-Test", "yes"))
                .put("options", new JSONObject().put("hashSecret", "s3cret").put("hashHeader", "X-Hash")).toString(), 12);
        echo = awaitAnswer(12).getJSONObject("response");
        assertEquals("POST {\"n\":1} yes", echo.getString("method") + " " + echo.getString("body") + " "
                + echo.getJSONObject("headers").getString("x-test"));
        // HMAC-SHA256 of the body with the secret, in hex
        assertEquals("8f0119179f72a1ee1ddd6ea193d72c5430227f4ecb9255eaa54499b96559c4ad",
                echo.getJSONObject("headers").getString("x-hash"));

        // An unknown path returns 404, which the answer reports as error together with the
        // server's unsuccessful response.
        call("httpReq", new JSONObject().put("url", mStubUrl + "/v1/nosuch").toString(), 13);
        JSONObject error = awaitAnswer(13);
        assertEquals(404, error.getInt("error"));
        assertFalse(error.getJSONObject("response").getBoolean("success"));
    }
}
