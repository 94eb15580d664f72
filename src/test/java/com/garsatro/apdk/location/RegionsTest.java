/*
 * Tests region monitoring through the embed API of the project "regions", opened from the project
 * list after logging in against the stub server. Each API call runs on a separate thread, as the
 * WebView bridge does, after which the main looper is idled so work posted to the main thread
 * runs. registerRegion's answer is parsed out of the last script the WebView evaluated. testRegion
 * simulates entering or leaving a region; tests then check the notification shown and the intent
 * it opens, or the view intent started for a URL region. Covered rules include a missing radius or
 * id, direction, one-time keys, an active time window and unregistering.
 */
package com.garsatro.apdk.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.garsatro.TestSupport;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.jsapi.APEmbedAPI;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.now.activities.ProjectListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Regions registered, tested and removed from the embed layer of a project opened from the list, as
 * its page script calls the API.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {

    /** A geofence whose notification opens the page "offers", with more options (JSON members) when given. */
    private static String shop(String id, String options) {
        // Fixed coordinates and a 100 m radius; options is inserted before the closing brace, so
        // it must be "" or start with a comma, e.g. ",\"direction\":\"exit\"".
        return "{\"id\":\"" + id + "\",\"latitude\":52.52,\"longitude\":13.40,\"radius\":100,"
                + "\"localNotification\":{\"pageId\":\"offers\",\"text\":\"Welcome to the shop\"}" + options + "}";
    }

    private WebView mWebView;
    private APEmbedAPI mApi;
    /**
     * register increments before use, so the first registration uses callback id 101 and each
     * later one a fresh id.
     */
    private long mCallbackId = 100;

    @Before
    public void setUp() throws Exception {
        TestSupport.useStubServer();
        TestSupport.logIn();
        // The application holds fine location permission before the project is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // the project is opened from the list, with the intent the list sends
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        final ListView listView = list.findViewById(android.R.id.list);
        // Polls until the list's adapter is set and contains the project "regions".
        TestSupport.await(() -> position(listView) >= 0);
        // Clicking the item makes the list start ProjectActivity; that same intent builds the
        // activity below.
        listView.performItemClick(null, position(listView), 0);
        final ProjectActivity activity =
                Robolectric.buildActivity(ProjectActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Polls until the activity's view tree holds a WebView that has the "GarsaTroJSInterface"
        // object registered.
        TestSupport.await(() -> {
            mWebView = findWebView(activity.getWindow().getDecorView());
            return mWebView != null && shadowOf(mWebView).getJavascriptInterface("GarsaTroJSInterface") != null;
        });
        mApi = (APEmbedAPI) shadowOf(mWebView).getJavascriptInterface("GarsaTroJSInterface");
    }

    /**
     * Index of the project "regions" in the adapter, or -1 while there is no adapter or no such
     * item; every item is cast to GarsaTroProject.
     */
    private static int position(ListView listView) {
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            if ("regions".equals(((GarsaTroProject) listView.getAdapter().getItem(i)).getProjectId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth-first search that returns the first WebView met in child order, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls the API from another thread, as the WebView's bridge does, with URL-encoded JSON like the page script. */
    private void call(final String method, String json, final long callbackId) throws Exception {
        // URLEncoder writes spaces as '+'; replacing them gives %20, e.g. "Welcome to the shop"
        // becomes Welcome%20to%20the%20shop.
        final String params = URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        Thread bridge = new Thread(() -> mApi.apiCall(method, params, callbackId));
        bridge.start();
        // Joining first means anything the call posted to the main looper is queued before the
        // idle runs it.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** registerRegion; returns the callback's argument. */
    private JSONObject register(String json) throws Exception {
        long id = ++mCallbackId;
        call("registerRegion", json, id);
        // The answer must be the last evaluated script, a call to the callback registered under
        // id.
        String script = shadowOf(mWebView).getLastEvaluatedJavascript();
        String prefix = "ap.callbacks[" + id + "](";
        assertTrue(script, script != null && script.startsWith(prefix));
        // The JSON is the text between the prefix and the first ");", e.g. a script ending
        // ({"isAvailable":true}); yields {"isAvailable":true}.
        return new JSONObject(script.substring(prefix.length(), script.indexOf(");")));
    }

    private void call(String method, String json) throws Exception {
        // Callback id 0 is used for calls whose answer the tests do not read.
        call(method, json, 0);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** The single notification shown: title = project name, given text; returns the intent it opens. */
    private static Intent onlyNotification(String text) {
        // Exactly one notification must be shown, titled with the project name and opening
        // ProjectActivity for this account and project.
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Regions project", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TestSupport.ACCOUNT_ID, intent.getStringExtra("account"));
        assertEquals("regions", intent.getStringExtra("projectId"));
        return intent;
    }

    @Test
    public void geofenceNotificationOpensProjectAtItsPage() throws Exception {
        JSONObject answer = register(shop("shop", ""));
        assertTrue(answer.getBoolean("isAvailable"));

        call("testRegion", "{\"id\":\"shop\",\"direction\":\"enter\"}");
        Intent intent = onlyNotification("Welcome to the shop");
        assertEquals("offers", intent.getStringExtra("pageId"));
        // The notification's intent carries the region's page id and sets gotolaunch.
        assertTrue(intent.getBooleanExtra("gotolaunch", false));

        final ProjectActivity opened = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        // An activity built from that intent ends up showing the page "offers".
        TestSupport.await(() -> "offers".equals(opened.getCurrentPageId()));
    }

    @Test
    public void geofenceWithoutRadiusOrIdIsRefused() throws Exception {
        JSONObject answer = register("{\"id\":\"shop\",\"latitude\":52.52,\"longitude\":13.40,\"url\":\"https://example.com/\"}");
        assertFalse(answer.getBoolean("isAvailable"));
        // A region without a radius is refused with this error text, including its trailing
        // semicolon; one without an id is refused the same way.
        assertEquals("Invalid radius;", answer.getString("err"));

        answer = register("{\"latitude\":52.52,\"longitude\":13.40,\"radius\":100,\"url\":\"https://example.com/\"}");
        assertFalse(answer.getBoolean("isAvailable"));
        assertEquals("Invalid geofence ID;", answer.getString("err"));
    }

    @Test
    public void geofenceWithUrlOpensIt() throws Exception {
        assertTrue(register("{\"id\":\"museum\",\"latitude\":48.86,\"longitude\":2.34,\"radius\":50,"
                + "\"url\":\"https://example.com/museum\"}").getBoolean("isAvailable"));

        call("testRegion", "{\"id\":\"museum\",\"direction\":\"enter\"}");
        // A region with a URL starts a view intent for that URL instead of showing a notification.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/museum", started.getDataString());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void beaconRegionNotificationOpensProject() throws Exception {
        // A beacon region given by uuid and major, whose notification names no page, so the opened
        // intent has no pageId.
        JSONObject answer = register("{\"id\":\"door\",\"uuid\":\"B9407F30-F5F8-466E-AFF9-25556B57FE6D\",\"major\":7,"
                + "\"localNotification\":{\"text\":\"At the door\"}}");
        assertTrue(answer.getBoolean("isAvailable"));

        call("testRegion", "{\"id\":\"door\",\"direction\":\"enter\"}");
        Intent intent = onlyNotification("At the door");
        assertNull(intent.getStringExtra("pageId"));

        // Cleared so the check after unregistering sees only new notifications.
        notificationManager().cancelAll();
        call("unregisterRegion", "{\"regionId\":\"door\"}");
        call("testRegion", "{\"id\":\"door\",\"direction\":\"enter\"}");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void triggerOptionsThatDoNotMatchTriggerNothing() throws Exception {
        // A region limited to exit ignores an enter and fires only on exit.
        assertTrue(register(shop("exitOnly", ",\"direction\":\"exit\"")).getBoolean("isAvailable"));
        call("testRegion", "{\"id\":\"exitOnly\",\"direction\":\"enter\"}");
        assertTrue(notifications().isEmpty());
        call("testRegion", "{\"id\":\"exitOnly\",\"direction\":\"exit\"}");
        onlyNotification("Welcome to the shop");
        notificationManager().cancelAll();

        // With a oneTimeKey, the second enter shows nothing.
        assertTrue(register(shop("once", ",\"oneTimeKey\":\"welcome\"")).getBoolean("isAvailable"));
        call("testRegion", "{\"id\":\"once\",\"direction\":\"enter\"}");
        onlyNotification("Welcome to the shop");
        notificationManager().cancelAll();
        call("testRegion", "{\"id\":\"once\",\"direction\":\"enter\"}");
        assertTrue(notifications().isEmpty());

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window starts two hours after the current hour and ends at :59 one hour later,
        // wrapping at midnight; e.g. at 22 h it runs from 0:00 to 1:59, so the current time is
        // outside it.
        String window = String.format(Locale.ENGLISH, ",\"activeStartTime\":\"%d:00\",\"activeEndTime\":\"%d:59\"",
                                      (hour + 2) % 24, (hour + 3) % 24);
        assertTrue(register(shop("later", window)).getBoolean("isAvailable"));
        call("testRegion", "{\"id\":\"later\",\"direction\":\"enter\"}");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void unregisteredGeofenceTriggersNothing() throws Exception {
        assertTrue(register(shop("shop", "")).getBoolean("isAvailable"));
        assertTrue(register(shop("park", "")).getBoolean("isAvailable"));

        // Unregistering one region leaves the other active; the park also uses the shop text,
        // hence the same notification.
        call("unregisterRegion", "{\"regionId\":\"shop\"}");
        call("testRegion", "{\"id\":\"shop\",\"direction\":\"enter\"}");
        assertTrue(notifications().isEmpty());
        call("testRegion", "{\"id\":\"park\",\"direction\":\"enter\"}");
        onlyNotification("Welcome to the shop");
    }
}
