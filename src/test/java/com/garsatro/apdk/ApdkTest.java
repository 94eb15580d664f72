/*
 * Robolectric tests of APDK project loading against the stub API server. Each test starts with the
 * stub host set, the test account logged in, project "model" and the released flag false. load()
 * clears both result holders, requests the current project, and waits until either the project or
 * an error arrives. Tests cover the parsed model project, falling back to the stored copy when the
 * host is dead or failing, an empty project id, failures that have no error listener, clearCache,
 * and the static animation and scale helpers.
 */
package com.garsatro.apdk;

import android.os.Looper;

import com.garsatro.TestSupport;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.LocalStorageData;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.models.enums.LayerType;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static com.garsatro.apdk.data.ActionHandlerDataSource.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApdkTest {

    /**
     * Set by the success and error callbacks and read by the await conditions.
     */
    private final AtomicReference<GarsaTroProject> mProject = new AtomicReference<>();
    private final AtomicReference<AssetError> mError = new AtomicReference<>();

    @Before
    public void setUp() {
        TestSupport.useStubServer();
        TestSupport.logIn();
        APDK apdk = APDK.getInstance();
        apdk.setAccountId(TestSupport.ACCOUNT_ID);
        apdk.setProjectId("model");
        // With released false, the project request carries released=0, as the last check of
        // loadsStoresAndFallsBackToCache expects.
        apdk.setReleased(false);
    }

    private void load() throws Exception {
        // Cleared first, so await cannot return on an earlier load's result.
        mProject.set(null);
        mError.set(null);
        APDK.getInstance().getCurrentProjectData(new JsonDownloadReady<GarsaTroProject>() {
            @Override
            public void onResponse(GarsaTroProject project) {
                mProject.set(project);
            }
        }, new DownloadErrorCallback(Application.getInstance()) {
            @Override
            public void downloadError(byte[] data, AssetError error, String message, int status, String type) {
                mError.set(error);
            }
        });
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mProject.get() != null || mError.get() != null;
            }
        });
    }

    @Test
    public void loadsStoresAndFallsBackToCache() throws Exception {
        load();
        assertNull(mError.get());
        assertModelProject(mProject.get());
        // The successful load also stored the project, so a cache read with the same false flag
        // yields the same model.
        assertModelProject(GarsaTroProject.loadFromCache("model", false));

        // Nothing listens on this host, yet the load reports no error and gives the full project,
        // with its snapshot id, from the stored copy.
        GarsaTroSession.getInstance().setApiHost("http://127.0.0.1:" + deadPort());
        load();
        assertNull(mError.get());
        assertModelProject(mProject.get());
        assertEquals("model-snap-3", APDK.getInstance().getSnapshotId());

        // the cached copy's snapshot id is not asked for by the next load
        List<String> queries = new CopyOnWriteArrayList<>();
        // Answers every request with 503 and records its query string. The single "released=0"
        // entry shows one request was made, without the cached copy's snapshot id.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        GarsaTroSession.getInstance().setApiHost("http://127.0.0.1:" + failing.getAddress().getPort());
        load();
        failing.stop(0);
        assertEquals(Collections.singletonList("released=0"), queries);
    }

    /** A loopback port that nothing listens on. */
    private static int deadPort() throws Exception {
        // Binding port 0 gets a free port. The socket closes on return, so nothing is listening on
        // that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void assertModelProject(GarsaTroProject project) {
        assertNotNull(project);
        assertTrue(project.isLoaded());
        assertEquals("Model project", project.getName());
        assertEquals("start", project.getLaunchPageId());
        ProjectPage start = project.getPageById("start");
        assertSame(project, start.getProject());
        assertEquals("master", start.getPortraitMasterPageId());
        assertTrue(start.isLandscapeSafeZoneMode());
        assertEquals(0xFF202020, start.getPortraitBackgroundColor());
        assertEquals(5, start.getPortraitLayers().size());

        LayerDataSource photo = start.getPortraitLayers().get(0);
        assertEquals(LayerType.IMAGE, photo.getType());
        assertEquals(640.0, photo.getScrollerWidth().doubleValue(), 0);
        // The image layer's asset is looked up by its path for this project, and its stored
        // version must be 3.
        assertEquals(3, com.garsatro.apdk.data.AssetDao.getAsset(photo.getPath(), project).getVersion());
        assertEquals(60.5, start.getPortraitLayers().get(1).getHeight().doubleValue(), 0);
        assertFalse(start.getPortraitLayers().get(3).isVisible());

        ActionDataSource auto = start.getPortraitActions().get(ActionTrigger.AUTO);
        assertEquals(ActionTrigger.AUTO, auto.getTrigger());
        assertEquals(1500, auto.getWait());
        assertEquals("next", auto.getHandler().getLink());
        assertEquals(ANIMATION_SLIDE_UP, auto.getHandler().getAnimationTo());

        LayerDataSource spot = start.getPortraitLayers().get(4);
        ActionDataSource tap = spot.getActions().get(ActionTrigger.SINGLE_TAP);
        assertEquals(ActionTrigger.SINGLE_TAP, tap.getTrigger());
        assertEquals(3, tap.getHandler().getType());
        assertEquals("someone@example.com", spot.getActions().get(ActionTrigger.DOUBLE_TAP).getHandler().getTo());
        assertEquals("web", spot.getActions().get(ActionTrigger.LONG_PRESS).getHandler().getContext());
        assertEquals("docs/guide.pdf", spot.getActions().get(ActionTrigger.SWIPE_UP).getHandler().getAssetPath());
    }

    @Test
    public void emptyProjectIdIsBadRequest() throws Exception {
        // An empty project id fails as BAD_REQUEST, and no project arrives.
        APDK.getInstance().setProjectId("");
        load();
        assertEquals(AssetError.BAD_REQUEST, mError.get());
        assertNull(mProject.get());
    }

    /** A load with no error listener whose answer fails: the failure reaches no one. */
    private void loadWithoutErrorListener(String host) throws Exception {
        GarsaTroSession.getInstance().setApiHost(host);
        // Idling first leaves no queued work, so the loop below sees when the failure's callback
        // post arrives.
        Looper main = Looper.getMainLooper();
        shadowOf(main).idle();
        APDK.getInstance().getCurrentProjectData(new JsonDownloadReady<GarsaTroProject>() {
            @Override
            public void onResponse(GarsaTroProject project) {
                mProject.set(project);
            }
        }, null);
        long end = System.currentTimeMillis() + 10000;
        // Polls until the main looper has queued work or 10 s pass. Idling then runs it, and with
        // a null error listener the project must still be null.
        while (shadowOf(main).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(main).idle();
        assertNull(mProject.get());
    }

    @Test
    public void failuresWithoutErrorListenerOfProjectNeverLoaded() throws Exception {
        // No earlier load in this test stored this id, so neither failure can be answered from a
        // stored copy.
        APDK.getInstance().setProjectId("never-loaded");
        loadWithoutErrorListener("http://127.0.0.1:" + deadPort());

        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A 200 response whose body is the four-byte JSON literal null: it succeeds but holds
            // no project.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("null".getBytes("UTF-8"));
            exchange.close();
        });
        empty.start();
        loadWithoutErrorListener("http://127.0.0.1:" + empty.getAddress().getPort());
        empty.stop(0);
    }

    @Test
    public void clearCacheLeavesEmptyUsableTables() throws Exception {
        load();
        Dao<LocalStorageData, Integer> storage = Application.getInstance().getDatabase().getLocalStorageDao();
        LocalStorageData data = new LocalStorageData();
        data.setKey("k");
        data.setValue("v");
        storage.create(data);

        // Empties both the project table and local storage; the load and insert after it show both
        // tables still work.
        APDK.getInstance().clearCache();

        assertNull(GarsaTroProjectDao.getProjectByRemoteId("model", false));
        assertEquals(0, storage.countOf());
        load();
        assertNotNull(GarsaTroProjectDao.getProjectByRemoteId("model", false));
        // A row with no key or value can still be inserted, bringing the count to exactly 1.
        storage.create(new LocalStorageData());
        assertEquals(1, storage.countOf());
    }

    @Test
    public void animationsAndScale() {
        // JS nav: {type, direction} names; a slide without direction goes left, other types have none.
        int slide = getAnimationFromValue("slide");
        // "slide" with a null direction resolves to sliding left.
        assertEquals(ANIMATION_SLIDE_LEFT, getAnimationTo(slide, getAnimationDirectionFromValue(slide, null)));
        assertEquals(ANIMATION_SLIDE_DOWN, getAnimationFrom(slide, getAnimationDirectionFromValue(slide, "DOWN")));
        int fade = getAnimationFromValue("fade");
        // "fade" ignores the given direction.
        assertEquals(ANIMATION_FADE, getAnimationFrom(fade, getAnimationDirectionFromValue(fade, "up")));
        int none = getAnimationFromValue(null);
        assertEquals(ANIMATION_NONE, getAnimationTo(none, getAnimationDirectionFromValue(none, "left")));
        // An unknown name such as "spin" gives no animation, even with an explicit direction.
        assertEquals(ANIMATION_NONE, getAnimationTo(getAnimationFromValue("spin"), DIRECTION_LEFT));

        // A scanned code's handler from JSON, run as an action: it needs a trigger.
        ActionHandlerDataSource handler = new ActionHandlerDataSource(new JsonParser()
                .parse("{\"type\":1,\"link\":\"p\",\"animation\":\"slide\",\"direction\":\"right\"}").getAsJsonObject());
        // The direction "right" in the JSON makes the handler's from-animation a right slide.
        assertEquals(ANIMATION_SLIDE_RIGHT, handler.getAnimationFrom());
        // An ActionDataSource built from just a handler still gets a non-null trigger.
        assertNotNull(new ActionDataSource(handler).getTrigger());

        // Safe zone: the reference screen fits the device, touching it on one side.
        assertEquals(1.0f, GarsaTroProject.getScale(false), 0f);
        DeviceType device = GarsaTroAPI.getInstance().getDeviceType();
        // The scaled reference size must fit the device within 0.01 and match it on at least one
        // side. For example, a 320×480 reference on a 640×1200 device passes only with scale 2:
        // 640×960 fits, and its width matches.
        float scale = GarsaTroProject.getScale(true);
        float w = scale * device.getRefDeviceWidth();
        float h = scale * device.getRefDeviceHeight();
        assertTrue(w <= device.getDeviceWidth() + 0.01f && h <= device.getDeviceHeight() + 0.01f);
        assertTrue(Math.abs(w - device.getDeviceWidth()) < 0.01f || Math.abs(h - device.getDeviceHeight()) < 0.01f);
    }
}
