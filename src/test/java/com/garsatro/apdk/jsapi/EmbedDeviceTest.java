/*
 * Drives an embed layer's JS API under Robolectric for four device features: the location
 * permission dialog, error reports sent through Rollbar, playback of a project audio asset and
 * opening a link in a browser. Each test calls an API method by name with JSON parameters and a
 * callback id, then reads the answer given for that id. Dialog buttons are clicked through the
 * shadow dialog, and the main looper is idled before an answer that depends on the click is read.
 */
package com.garsatro.apdk.jsapi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.garsatro.TestSupport;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.rollbar.android.Rollbar;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location permission, Rollbar, audio and links of an embed layer's JS API. */
@RunWith(RobolectricTestRunner.class)
public class EmbedDeviceTest extends EmbedApiBase {

    /**
     * Requests location services under callbackId, clicks the given button of the newest dialog
     * and returns the "authorized" flag of the answer; idling the main looper first runs any work
     * the click posted to the main thread.
     */
    private boolean pressInLocationDialog(int button, long callbackId) throws Exception {
        call("requestLocationServices", "", callbackId);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return answer(callbackId).getBoolean("authorized");
    }

    @Test
    public void locationServicesOnceGrantedStayGranted() throws Exception {
        // Denying gives false; once ACCESS_FINE_LOCATION is granted, accepting the dialog gives
        // true.
        assertFalse(pressInLocationDialog(DialogInterface.BUTTON_NEGATIVE, 1));
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(pressInLocationDialog(DialogInterface.BUTTON_POSITIVE, 2));
        // After a grant, a third request is answered true without a new dialog, so the newest
        // dialog is still the same object.
        Dialog last = ShadowAlertDialog.getLatestDialog();
        call("requestLocationServices", "", 3);
        assertTrue(answer(3).getBoolean("authorized"));
        assertSame(last, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void rollbarGetsPersonAndLog() throws Exception {
        // A StringBuffer, because the server's handler appends on its own thread while the test
        // thread polls the contents.
        StringBuffer posted = new StringBuffer();
        // Port 0 lets the system pick a free port, which is read back when the endpoint is built.
        HttpServer rollbar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rollbar.createContext("/", exchange -> {
            // The "\A" delimiter makes Scanner return the whole request body as one token.
            posted.append(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        rollbar.start();
        // The tracker gets a token and Rollbar's endpoint is pointed at the local server before
        // any call, so reports land in posted.
        AnalyticsTracker.getInstance().setRollbar("test-token");
        Rollbar.setEndpoint("http://127.0.0.1:" + rollbar.getAddress().getPort() + "/");
        call("rollbar.setPerson", "{\"id\":\"u1\",\"user\":\"ann\",\"email\":\"ann@example.com\"}", 0);
        call("rollbar.log", "{\"level\":\"warning\",\"message\":\"page says hi\"}", 0);
        // Waits for the logged message; the payload must then also carry the level and the email
        // set as person just before.
        TestSupport.await(() -> posted.indexOf("page says hi") >= 0);
        rollbar.stop(0);
        assertTrue(posted.toString(), posted.indexOf("\"warning\"") >= 0 && posted.indexOf("ann@example.com") >= 0);
    }

    @Test
    public void audioOfProjectAsset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a 2000 ms duration with no preparation delay, so seeking to 700 ms
        // stays inside the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        call("audioplay", "{\"asset\":\"asset://sounds/tone.wav\"}", 1);
        // media is a JSON object left open, such as {"mediaId":3, closed by each later call with
        // "}" or with further members, e.g. {"mediaId":3,"time":700}.
        String media = "{\"mediaId\":" + awaitAnswer(1).getInt("mediaId");
        call("audioisplaying", media + "}", 2);
        assertTrue(answer(2).getBoolean("isPlaying"));
        call("audiosetcurrenttime", media + ",\"time\":700}", 0);
        call("audiogetcurrenttime", media + "}", 3);
        assertEquals(700, answer(3).getInt("time"));
        call("audiopause", media + "}", 0);
        call("audioisplaying", media + "}", 4);
        assertFalse(answer(4).getBoolean("isPlaying"));
    }

    @Test
    public void openUrlOpensBrowser() throws Exception {
        // The shadow package manager resolves this view intent only after a browser ResolveInfo is
        // registered for an equal intent.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(view, browser);
        call("openUrl", new JSONObject().put("url", "https://example.com/page").toString(), 0);
        // Only the data URI of the started activity is compared, not its component or flags.
        assertEquals(view.getData(), shadowOf(mActivity).getNextStartedActivity().getData());
    }
}
