/*
 * Drives the project previewer through its own entry points under Robolectric: a stubbed server
 * and a logged-in session, the project list's options menu to pick a layout strategy, then a click
 * on the "layers" project that starts ProjectActivity and waits for its "all" page. Each test then
 * looks up layer views by id on that page and checks their geometry, content and behaviour against
 * the layer data, the device type, scanned frames and local broadcasts. Media playback is observed
 * through ShadowMediaPlayer hooks installed in setUp, which record every data source prepared and
 * every player created. Each opened activity is collected so tearDown can wind it down.
 */
package com.garsatro.apdk.views;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsatro.TestSupport;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.strategies.MeasureOrientation;
import com.garsatro.now.activities.ProjectListActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A project opened from the list, one layer of each type (stubs/data/.../layers.json). */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    /**
     * Every data source the shadow players asked about, in order; tests read the last entry to
     * learn which sound played most recently.
     */
    private final List<DataSource> mPlayed = new ArrayList<>();
    /**
     * Each MediaPlayer created since setUp, so a test can find the one given a particular sound
     * and check its lifecycle state.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Project activities built by open(), newest first; index 0 is the one the current test
     * drives, and tearDown winds down all of them.
     */
    private final List<ActivityController<ProjectActivity>> mOpened = new ArrayList<>();
    /**
     * The activity behind the latest open() or recreate(); sound() and the page lookups read from
     * it.
     */
    private ProjectActivity mActivity;

    @Before
    public void setUp() {
        TestSupport.useStubServer();
        TestSupport.logIn();
        // With storage mounted the app can use its external cache dir, where the asset audio is
        // expected under media/song.wav.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every prepared source reports a 1000 ms duration and no preparation delay, and is
        // recorded first so tests can await a given source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mPlayed.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        // Each controller is taken through pause, stop and destroy in lifecycle order.
        for (ActivityController<ProjectActivity> opened : mOpened) opened.pause().stop().destroy();
    }

    /** Picks the layout strategy in the list menu (0 legacy, 1 stretch) and opens the project from the list. */
    private ProjectPageLayout open(int strategy) throws Exception {
        // setup() runs create, start and resume, so the list activity is live and has begun
        // loading projects.
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        // Choosing the layout-strategy item shows an alert dialog; clicking the item at the given
        // index sets the strategy before any project is opened.
        list.onOptionsItemSelected(menu.findItem(com.garsatro.now.R.id.menu_select_layout_strategy));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(strategy);

        // An answer before the list shows is dropped: refresh.
        list.onOptionsItemSelected(menu.findItem(com.garsatro.now.R.id.menu_refresh));
        ListView listView = list.findViewById(android.R.id.list);
        // Polls until the adapter lists the "layers" project; position returns -1 until then.
        TestSupport.await(() -> position(listView) >= 0);
        listView.performItemClick(null, position(listView), 0);
        // The intent the list started is replayed to build ProjectActivity; inserting at index 0
        // keeps mOpened.get(0) on the latest one when a test opens twice.
        mOpened.add(0, Robolectric.buildActivity(ProjectActivity.class, shadowOf(list).getNextStartedActivity()).setup());
        mActivity = mOpened.get(0).get();
        // After the page id becomes "all", the 100 ms idle lets posted layout and layer setup run
        // before views are inspected.
        TestSupport.await(() -> "all".equals(mActivity.getCurrentPageId()));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return find(mActivity.getWindow().getDecorView(), "all");
    }

    /**
     * Linear scan by project id; a null adapter or no match gives -1, which keeps the await in
     * open() polling.
     */
    private static int position(ListView listView) {
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            if ("layers".equals(((GarsaTroProject) listView.getAdapter().getItem(i)).getProjectId())) return i;
        }
        return -1;
    }

    /**
     * Depth-first search of the view tree; returns the first ProjectPageLayout with that page id
     * in child order, or null if none matches.
     */
    private static ProjectPageLayout find(View view, String pageId) {
        if (view instanceof ProjectPageLayout && pageId.equals(((ProjectPageLayout) view).getPageId())) {
            return (ProjectPageLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProjectPageLayout found = find(((ViewGroup) view).getChildAt(i), pageId);
            if (found != null) return found;
        }
        return null;
    }

    private static View view(ProjectPageLayout page, String layerId) {
        return page.getLayers().get(layerId).getView();
    }

    /**
     * The cast holds only while layer views sit in a FrameLayout, whose margins carry the layer's
     * x and y.
     */
    private static FrameLayout.LayoutParams frame(ProjectPageLayout page, String layerId) {
        return (FrameLayout.LayoutParams) view(page, layerId).getLayoutParams();
    }

    /** Legacy: density times project scale on both axes. */
    private static float legacy() {
        // Example: density 2 and project scale 1.5 give 3, so a 100 pt width becomes 300 px.
        return GarsaTroAPI.getInstance().getDeviceType().getDensity() * GarsaTroProject.getScale(false);
    }

    /** The map of a map layer (the stand-ins keep their camera). */
    private static Object map(View view) {
        // The one-element array lets the callback store the map; idling the looper runs the posted
        // callback first, else null is returned.
        Object[] map = new Object[1];
        if (view instanceof com.google.android.gms.maps.MapView) {
            ((com.google.android.gms.maps.MapView) view).getMapAsync(m -> map[0] = m);
        } else {
            ((com.mapbox.mapboxsdk.maps.MapView) view).getMapAsync(m -> map[0] = m);
        }
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void everyLayerShowsAsItsDataSays() throws Exception {
        // Strategy 0 is legacy, so every size below is the data value times one factor f.
        ProjectPageLayout page = open(0);
        float f = legacy();
        assertEquals(15, page.getLayers().size());
        for (APLayer layer : page.getLayers().values()) {
            LayerDataSource data = layer.getLayerDataSource();
            FrameLayout.LayoutParams lp = frame(page, data.getId());
            // Each layer's x, y, width and height times f, rounded, must match the margins and
            // size of its params; the layer id is the failure message.
            assertArrayEquals(data.getId(), new int[] {Math.round(data.getX().floatValue() * f),
                    Math.round(data.getY().floatValue() * f), Math.round(data.getWidth().floatValue() * f),
                    Math.round(data.getHeight().floatValue() * f)}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        }

        GradientDrawable fill = (GradientDrawable) view(page, "rect").getBackground();
        assertEquals(0xFF3366CC, fill.getColor().getDefaultColor());
        TextView label = (TextView) view(page, "label");
        assertEquals(0xFFCC0000, label.getCurrentTextColor());
        // Text size in pixels is the 12 pt size scaled by f and rounded, e.g. 36 when f is 3.
        assertEquals(Math.round(12 * f), label.getTextSize(), 0.01);
        // Multi-line text sits in a ScrollView whose first child is the TextView.
        TextView text = (TextView) ((ScrollView) view(page, "ntext")).getChildAt(0);
        assertEquals("Line one\nLine two\nLine three", text.getText().toString());

        // A 300 pt image in a 100 pt frame, scrolled 50 pt down.
        ScrollView image = (ScrollView) view(page, "img");
        // With f at 3 the image child is 900 px high and the scroll offset 150 px.
        assertEquals(Math.round(300 * f), image.getChildAt(0).getLayoutParams().height);
        assertEquals(Math.round(50 * f), image.getScrollY());

        // The web layer wraps its WebView in a container; the page loads its configured URL.
        WebView web = (WebView) ((ViewGroup) view(page, "web")).getChildAt(0);
        assertEquals("https://example.com/web.html", shadowOf(web).getLastLoadedUrl());

        // Both map kinds start at the camera given in the layer data: Google by target latitude
        // and zoom, Mapbox by longitude.
        CameraPosition google = ((GoogleMap) map(view(page, "gmap"))).getCameraPosition();
        assertEquals(52.5163, google.target.latitude, 1e-9);
        assertEquals(14, google.zoom, 1e-6);
        assertEquals(2.2945, ((MapboxMap) map(view(page, "mapbox"))).getCameraPosition().target.getLongitude(), 1e-9);

        // Asset video (autoplay) and asset audio (button) play the project's files.
        VideoView video = (VideoView) view(page, "avideo");
        // The video path is set asynchronously, so the test polls before checking it ends in the
        // project's media/clip.mp4.
        TestSupport.await(() -> shadowOf(video).getVideoPath() != null);
        assertTrue(shadowOf(video).getVideoPath().endsWith("media/clip.mp4"));
        assertTrue(video.isPlaying());
        // The asset audio is prepared from the external cache dir; the idle afterwards lets the
        // button finish its setup before being clicked.
        TestSupport.await(() -> mPlayed.contains(DataSource.toDataSource(mActivity.getExternalCacheDir() + "/media/song.wav")));
        ShadowLooper.idleMainLooper();
        ImageButton audio = (ImageButton) view(page, "aaudio");
        audio.performClick();
        // A click on the playing control swaps its icon to the platform pause drawable.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(audio.getDrawable()).getCreatedFromResId());

        // The hotspot is invisible and runs its tap action: a text share.
        View hotspot = view(page, "hot");
        // A down at time 0 and an up at time 10 at the same point form a tap; the started chooser
        // carries the share intent in EXTRA_INTENT.
        hotspot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hotspot.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shared from a hotspot", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Stretch: per axis, density times device size over reference size. */
    private static void assertStretched(FrameLayout.LayoutParams rect) {
        // Example: density 2, device width 800 and reference width 400 give 100 × 2 × 800 / 400 =
        // 400 px for the rect's width.
        DeviceType device = GarsaTroAPI.getInstance().getDeviceType();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals(Math.round(100 * density * device.getDeviceWidth() / device.getRefDeviceWidth()), rect.width);
        assertEquals(Math.round(40 * density * device.getDeviceHeight() / device.getRefDeviceHeight()), rect.height);
    }

    @Test
    public void stretchFollowsRotationAndDiffersFromLegacy() throws Exception {
        assertStretched(frame(open(1), "rect"));
        // The landscape qualifier plus recreate() rebuilds the activity in the new configuration;
        // the await waits for its new page.
        RuntimeEnvironment.setQualifiers("+land");
        mActivity = mOpened.get(0).recreate().get();
        TestSupport.await(() -> find(mActivity.getWindow().getDecorView(), "all") != null);
        FrameLayout.LayoutParams stretch = frame(find(mActivity.getWindow().getDecorView(), "all"), "rect");
        // A width above 400 shows the device type was measured again after rotation.
        assertTrue(GarsaTroAPI.getInstance().getDeviceType().getDeviceWidth() > 400);
        assertStretched(stretch);
        ProjectPageLayout land = find(mActivity.getWindow().getDecorView(), "all");
        // The "wide" layer's horizontal scroll is the negated, strategy-scaled -40, so scroll
        // offsets follow the same strategy as sizes.
        assertEquals(-land.mLayoutStrategy.scaleMeasure(-40, MeasureOrientation.HORIZONTAL),
                ((HorizontalScrollView) view(land, "wide")).getScrollX());

        // A second open with strategy 0 goes to index 0 of mOpened; its rect is 100 × 40 times f,
        // and its width must differ from the stretched one.
        FrameLayout.LayoutParams legacy = frame(open(0), "rect");
        assertEquals(Math.round(100 * legacy()), legacy.width);
        assertEquals(Math.round(40 * legacy()), legacy.height);
        assertNotEquals(stretch.width, legacy.width);
    }

    /** A camera frame with a QR code where the scanner reads (the layer-sized corner, turned upright). */
    private static byte[] frame(String code, Camera camera) throws Exception {
        // The frame matches the camera's preview size so the scanner can read it as a real
        // preview.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 120, 120);
        // A YUV 4:2:0 frame is width × height luma bytes plus half as many chroma bytes; 255 fills
        // it white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                // Only the luma plane is written: row size.height - 120 + y puts the code in the
                // bottom-left 120-pixel corner, e.g. rows 360 to 479 of a 480-high preview.
                frame[(size.height - 120 + y) * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedCodeRunsItsActionAndUnknownCodeComplains() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registering camera 0 lets Camera.open find a camera once the permission is granted.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ProjectPageLayout page = open(0);
        ZXingScannerView scanner = (ZXingScannerView) view(page, "qr");
        // This handle supplies the preview size for frame() and is passed along with each frame.
        Camera camera = Camera.open();
        // A second child appears once the scanner has added its preview.
        TestSupport.await(() -> scanner.getChildCount() > 1); // opened on a camera thread
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // A code that is no known action plays the error sound and shows the unrecognised-code
        // toast.
        scanner.onPreviewFrame(frame("SOMETHING-ELSE", camera), camera);
        ShadowLooper.idleMainLooper();
        assertEquals(sound(R.raw.error), mPlayed.get(mPlayed.size() - 1));
        assertEquals(mActivity.getString(R.string.error_unrecognized_code), ShadowToast.getTextOfLatestToast());

        // After a pause (the sound's player is released once it has played) a code whose action stays on the page beeps; after leaving the app and
        // coming back, the next known code beeps and opens its page.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The error sound's player must be in END, released after playing, before the next scan.
        MediaPlayer error = mPlayers.stream().filter(p -> sound(R.raw.error).equals(shadowOf(p).getDataSource())).findFirst().get();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(error).getState());
        scanner.onPreviewFrame(frame("OPEN-LINK", camera), camera);
        ShadowLooper.idleMainLooper();
        assertEquals(sound(R.raw.beep), mPlayed.get(mPlayed.size() - 1));
        // Pause then resume stands for leaving the app and coming back; the short idle lets the
        // scanner restart.
        mOpened.get(0).pause().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // A code for another page beeps and then switches the current page, which is polled for.
        scanner.onPreviewFrame(frame("GO-PAGE2", camera), camera);
        ShadowLooper.idleMainLooper();
        assertEquals(sound(R.raw.beep), mPlayed.get(mPlayed.size() - 1));
        TestSupport.await(() -> "page2".equals(mActivity.getCurrentPageId()));
        // page2's scanner skips what is not a format name or an action
        assertTrue(find(mActivity.getWindow().getDecorView(), "page2").getLayers().containsKey("qr2"));
    }

    /**
     * The android.resource URI of a raw sound, in the form matched against recorded sources.
     */
    private DataSource sound(int rawId) {
        return DataSource.toDataSource("android.resource://" + mActivity.getPackageName() + "/" + rawId);
    }

    private static void send(Intent intent) {
        // Sent through the app-local broadcast manager, then the looper is idled so receivers run
        // before the caller asserts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void broadcastsMoveHideAndReloadLayers() throws Exception {
        ProjectPageLayout page = open(0);
        float f = legacy();
        // Height is left out of the intent, so the rect keeps its 40 pt height while x, y and
        // width change.
        send(new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "rect")
                .putExtra("x", 50).putExtra("y", 60).putExtra("width", 70));
        FrameLayout.LayoutParams lp = frame(page, "rect");
        assertEquals(Math.round(50 * f), lp.leftMargin);
        assertEquals(Math.round(60 * f), lp.topMargin);
        assertEquals(Math.round(70 * f), lp.width);
        assertEquals(Math.round(40 * f), lp.height);

        // Hiding gives INVISIBLE, not GONE.
        send(new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "label").putExtra("visible", false));
        assertEquals(View.INVISIBLE, view(page, "label").getVisibility());

        WebView web = (WebView) ((ViewGroup) view(page, "web")).getChildAt(0);
        // Navigating away and then reloading checks that reload returns to the layer's own URL.
        web.loadUrl("https://example.com/elsewhere.html");
        send(new Intent("com.garsatro.apdk.APLAYER_RELOAD").putExtra("layerId", "web"));
        assertEquals("https://example.com/web.html", shadowOf(web).getLastLoadedUrl());

        // An audio layer unloads on reload and gets its JS API back.
        WebView audio = (WebView) ((ViewGroup) view(page, "audio")).getChildAt(0);
        // After the audio layer's reload its WebView has the JavaScript interface registered
        // again.
        send(new Intent("com.garsatro.apdk.APLAYER_RELOAD").putExtra("layerId", "audio"));
        assertNotNull(shadowOf(audio).getJavascriptInterface("GarsaTroJSInterface"));
    }
}
