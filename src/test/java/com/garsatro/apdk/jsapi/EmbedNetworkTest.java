package com.garsatro.apdk.jsapi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** httpReq of an embed layer's JS API against the stub server's echo. */
@RunWith(RobolectricTestRunner.class)
public class EmbedNetworkTest extends EmbedApiBase {

    private JSONObject request(JSONObject params, long callbackId) throws Exception {
        call("httpReq", params.toString(), callbackId);
        return awaitAnswer(callbackId);
    }

    @Test
    public void getSendsDataAsQuery() throws Exception {
        JSONObject echo = request(new JSONObject().put("url", mServer + "/v1/echo")
                .put("data", "{\"q\":\"a b\"}"), 1).getJSONObject("response");
        assertEquals("GET", echo.getString("method"));
        assertEquals("q=a+b", echo.getString("query"));
    }

    @Test
    public void postSendsJsonBodyAndHash() throws Exception {
        JSONObject echo = request(new JSONObject().put("url", mServer + "/v1/echo").put("method", "post")
                .put("data", "{\"n\":1}").put("headers", new JSONObject().put("X-Test", "yes"))
                .put("options", new JSONObject().put("hashSecret", "s3cret").put("hashHeader", "X-Hash")), 2)
                .getJSONObject("response");
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"n\":1}", echo.getString("body"));
        assertEquals("yes", echo.getJSONObject("headers").getString("x-test"));
        // HMAC-SHA256 of the body with the secret
        assertEquals("8f0119179f72a1ee1ddd6ea193d72c5430227f4ecb9255eaa54499b96559c4ad",
                echo.getJSONObject("headers").getString("x-hash"));
    }

    @Test
    public void errorStatusComesWithBody() throws Exception {
        JSONObject answer = request(new JSONObject().put("url", mServer + "/v1/nosuch"), 3);
        assertEquals(404, answer.getInt("error"));
        assertFalse(answer.getJSONObject("response").getBoolean("success"));
    }
}
