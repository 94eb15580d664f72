/*
 * Plays the "player" stub project through ProjectActivity and checks page changes, the back stack,
 * layer actions, rotation and the offline cache. `listIntent` builds the same extras a tapped list
 * entry carries. `start` launches an activity and records its controller so that `tearDown` can
 * wind it down. `open` also waits until a given page is current. `root`, `page`, `notice` and
 * `layer` find views by fixed child positions under the content view. `touch` replays a gesture as
 * a timed series of motion events.
 */
package com.garsatro.apdk.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsatro.TestSupport;
import com.garsatro.apdk.R;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a project (stubs/data/accounts/acc1/projects/player.json): pages, back stack, actions, cache. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    /**
     * Holds every controller made by start(), so tearDown can wind each one down after the test.
     */
    private final List<ActivityController<ProjectActivity>> mControllers = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test talks to the stub server as a logged-in user; the tests in this class rely on
        // both being set before any activity starts.
        TestSupport.useStubServer();
        TestSupport.logIn();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order, so activities from one test are not
        // still alive in the next.
        for (ActivityController<ProjectActivity> controller : mControllers) {
            controller.pause().stop().destroy();
        }
    }

    /** The intent ProjectListFragment sends for a tapped project. */
    private static Intent listIntent(String projectId) {
        // The pageId and gotolaunch extras are left out; tests that need them add them to the
        // returned intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class);
        Bundle extras = new Bundle();
        extras.putString("account", TestSupport.ACCOUNT_ID);
        extras.putString("projectId", projectId);
        extras.putBoolean("isReleased", false);
        extras.putBoolean("enableAnalytics", false);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private ProjectActivity start(Intent intent) {
        // setup() drives create, start, resume and visible. The project may still be loading when
        // this returns.
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private ProjectActivity open(Intent intent, String pageId) throws Exception {
        ProjectActivity activity = start(intent);
        // Unlike start(), this blocks until the named page is the current one.
        TestSupport.await(() -> pageId.equals(activity.getCurrentPageId()));
        return activity;
    }

    private static ProjectPageLayout page(ProjectActivity activity, String pageId) {
        // The root's first child holds one ProjectPageLayout per page still attached. A page
        // released after an animation drops out of it, and then this returns null.
        ViewGroup pages = (ViewGroup) root(activity).getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ProjectPageLayout page = (ProjectPageLayout) pages.getChildAt(i);
            if (pageId.equals(page.getPageId())) return page;
        }
        return null;
    }

    private static ViewGroup root(ProjectActivity activity) {
        // The activity's own layout is the first child of the content frame.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextView notice(ProjectActivity activity) {
        // The notice TextView sits beside the pages container, as the root's second child.
        return (TextView) root(activity).getChildAt(1);
    }

    private static View layer(ProjectActivity activity, String pageId, String layerId) {
        // Layers are keyed by layer id. An unknown page makes page() return null, and this then
        // throws.
        return page(activity, pageId).getLayers().get(layerId).getView();
    }

    private static void touch(View view, float... xyxy) {
        // Coordinates come in x,y pairs. The first pair is DOWN, inner pairs are MOVE and the last
        // is UP; an odd count reads past the array.
        int action = MotionEvent.ACTION_DOWN;
        for (int i = 0; i < xyxy.length; i += 2) {
            // With 5,5,5,5: i=0 is DOWN, i=2 gives 4 < 4 false, so UP, which makes a tap. With
            // eight values the events are DOWN, MOVE, MOVE, UP.
            if (i > 0) action = (i + 2 < xyxy.length) ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Event times are i*5 ms, so 0, 10, 20, 30 for four pairs.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 5, action, xyxy[i], xyxy[i + 1], 0));
        }
    }

    @Test
    public void playsPagesWithLayerChangesGesturesAutoActionAndBack() throws Exception {
        ProjectActivity activity = open(listIntent("player"), "start");
        assertEquals("Player project", activity.getTitle().toString());

        // setLayerFrame's broadcast moves and hides a layer of the page shown.
        int left = ((FrameLayout.LayoutParams) layer(activity, "start", "go").getLayoutParams()).leftMargin;
        // A broadcast of this action carries a layer id plus the properties to change: x moves the
        // layer, visible=false hides it.
        Intent change = new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES")
                .putExtra("layerId", "go").putExtra("x", 60).putExtra("visible", false);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(change);
        // LocalBroadcastManager delivers on the main looper, so it must run before the layer
        // changes can be seen.
        ShadowLooper.idleMainLooper();
        View go = layer(activity, "start", "go");
        assertTrue(((FrameLayout.LayoutParams) go.getLayoutParams()).leftMargin > left);
        assertEquals(View.INVISIBLE, go.getVisibility());

        // A tap on the hotspot slides to its page; the page left is released after the animation.
        touch(go, 5, 5, 5, 5);
        assertEquals("second", activity.getCurrentPageId());
        // Advancing 400 ms lets the slide animation end, after which the start page is removed
        // from the container.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(page(activity, "start"));
        activity.onBackPressed();
        assertEquals("start", activity.getCurrentPageId());

        // A swipe left on the page, then the next page's auto action leads to the empty page.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The x coordinate falls from 300 to 20 at a fixed height, which makes a leftward swipe.
        touch(page(activity, "start"), 300, 300, 200, 300, 100, 300, 20, 300);
        assertEquals("third", activity.getCurrentPageId());
        assertEquals(View.GONE, notice(activity).getVisibility());
        // The third page's auto action runs later, so the test waits for it instead of checking at
        // once.
        TestSupport.await(() -> "empty".equals(activity.getCurrentPageId()));
        assertEquals(View.VISIBLE, notice(activity).getVisibility());
        assertEquals(activity.getString(R.string.missing_layout, "Empty"), notice(activity).getText().toString());
    }

    @Test
    public void rotationRepaintsShownPageInItsNewOrientation() throws Exception {
        ProjectActivity activity = open(listIntent("player"), "start");
        WebView note = (WebView) ((ViewGroup) layer(activity, "start", "note")).getChildAt(0);
        // Copying the current configuration changes only the orientation.
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change goes to the existing decor view, so the same activity instance handles it
        // without being recreated.
        activity.getWindow().getDecorView().dispatchConfigurationChanged(land);

        // The landscape layout has no layers; the portrait layers are released; the landscape
        // auto action runs.
        assertTrue(page(activity, "start").getLayers().isEmpty());
        assertEquals(View.VISIBLE, notice(activity).getVisibility());
        // The portrait layer's WebView was blanked when it was released.
        assertEquals("about:blank", shadowOf(note).getLastLoadedUrl());
        TestSupport.await(() -> !"start".equals(activity.getCurrentPageId()));
    }

    @Test
    public void opensAtIntentPageAndRunsShareAndOpenAssetActions() throws Exception {
        // As a push message opens it: the named page on top of the launch page.
        Intent intent = listIntent("player").putExtra("pageId", "second").putExtra("gotolaunch", true);
        ProjectActivity activity = open(intent, "second");

        touch(layer(activity, "second", "share"), 5, 5, 5, 5);
        // getNextStartedActivity removes the intent from the queue, so later calls see only newer
        // starts.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Player share text", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The download library keeps files only on mounted storage, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        // Registering a viewer for content: VIEW intents gives the open-asset action an app to
        // resolve to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        touch(layer(activity, "second", "open"), 5, 5, 5, 5);
        Intent[] view = new Intent[1];
        // A one-element array lets the lambda keep the intent it pops, since a second poll would
        // return null.
        TestSupport.await(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The viewer needs read permission on the content URI, or the provider would refuse it.
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Read through the provider; left open, since closing a descriptor under Robolectric needs
        // java.io opened to it on this JDK.
        InputStream in = activity.getContentResolver().openInputStream(view[0].getData());
        String expected = new String(Files.readAllBytes(new File(
                "stubs/data/accounts/acc1/projects/player/assets/1/docs/guide.txt").toPath()), StandardCharsets.UTF_8);
        // The delimiter \A matches only at the start of input, so next() returns the whole stream.
        assertEquals(expected, new Scanner(in, "UTF-8").useDelimiter("\\A").next());

        // Back from the pushed page reaches the launch page put under it by gotolaunch. A second
        // back has no page left and finishes.
        activity.onBackPressed();
        assertEquals("start", activity.getCurrentPageId());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadedProjectOpensFromCacheWhenServerIsStopped() throws Exception {
        // A separate server whose URL the session then uses, so stopping it cuts off the API for
        // the later opens.
        StubServer server = StubServer.start(0, new File("stubs/data"));
        GarsaTroSession.getInstance().setApiHost(server.getUrl());
        open(listIntent("player"), "start");
        server.stop();

        // With the server down this open can only succeed from what the first open stored.
        open(listIntent("player"), "start");

        // A project never loaded shows why it failed.
        ProjectActivity failed = start(listIntent("never-loaded"));
        TestSupport.await(() -> notice(failed).getVisibility() == View.VISIBLE);
        String text = notice(failed).getText().toString();
        // Which AssetError occurs is not fixed, so any translated error text passes.
        assertTrue(text, Arrays.stream(AssetError.values()).map(ErrorTranslator::getErrorString).anyMatch(text::equals));
        // No page was shown, so the current page id stays empty.
        assertEquals("", failed.getCurrentPageId());
    }
}
