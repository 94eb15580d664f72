/*
 * Exercises the embed JS API's authentication cache, its key-value global store and its events.
 * Stored values belong to the current project: switching JSSharedData's project id hides them
 * until it is set back. An events listener keeps its callback id, so each emit calls it again
 * until the event is turned off.
 */
package com.garsatro.apdk.jsapi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Authentication cache, global storage and events of an embed layer's JS API. */
@RunWith(RobolectricTestRunner.class)
public class EmbedStorageTest extends EmbedApiBase {

    @Test
    public void authenticationExpires() throws Exception {
        // With expires 1 and a 1100 ms sleep, the flag reads true at once and false afterwards, so
        // the entry lasts less than 1.1 s.
        call("setIsAuthenticated", "{\"key\":\"vip\",\"value\":true,\"expires\":1}", 1);
        // Setting the flag gives no answer for its callback id.
        assertNull(answer(1));
        call("isAuthenticated", "{\"key\":\"vip\"}", 2);
        assertTrue(answer(2).getBoolean("isAuthenticated"));
        Thread.sleep(1100);
        call("isAuthenticated", "{\"key\":\"vip\"}", 3);
        assertFalse(answer(3).getBoolean("isAuthenticated"));
    }

    @Test
    public void globalStorePerAccountAndProject() throws Exception {
        call("globalStore.write", "{\"key\":\"k\",\"value\":\"v 1\"}", 1);
        assertEquals(0, answer(1).length());
        call("globalStore.read", "{\"key\":\"k\"}", 2);
        assertEquals("v 1", answer(2).getString("value"));
        // Under another project id the key is not found; the id is set back so the remaining steps
        // use the first store.
        JSSharedData.setProjectId("other");
        call("globalStore.read", "{\"key\":\"k\"}", 3);
        assertNull(answer(3));
        JSSharedData.setProjectId("jsapi");

        // The direct store and read methods share the same store, so the clear at the end also
        // removes "s", and a missing key then reads as "" rather than null.
        mApi.store("{\"key\":\"s\",\"value\":\"x\"}");
        assertEquals("x", mApi.read("{\"key\":\"s\"}"));
        call("globalStore.delete", "{\"key\":\"k\"}", 4);
        assertEquals(0, answer(4).length());
        call("globalStore.read", "{\"key\":\"k\"}", 5);
        assertNull(answer(5));
        call("globalStore.clear", "", 6);
        assertEquals(0, answer(6).length());
        assertEquals("", mApi.read("{\"key\":\"s\"}"));
    }

    @Test
    public void eventsReachListenersUntilOff() throws Exception {
        // The listener is registered under callback id 7 and gets no answer at registration.
        assertNoAnswer("events.on", "{\"event\":\"ping\"}", 7);
        call("events.emit", "{\"event\":\"ping\",\"value\":{\"n\":1}}", 0);
        call("events.emit", "{\"event\":\"ping\",\"value\":{\"n\":2}}", 0);
        // kept (not deleted) for the next event
        assertEquals("ap.callbacks[7]({\"event\":\"ping\",\"value\":{\"n\":2}});", lastJs());
        call("events.off", "{\"event\":\"ping\"}", 0);
        // After off, an emit for the event produces no answer at all.
        assertNoAnswer("events.emit", "{\"event\":\"ping\"}", 0);
    }
}
