package com.garsatro.apdk.views;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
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
import com.garsatro.now.activities.ProjectListActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The layers of a project opened from the project list, one of each type (stubs/data/.../layers.json). */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    private final List<String> mPlayed = new ArrayList<>();
    private ProjectActivity mActivity;

    @Before
    public void setUp() {
        TestSupport.useStubServer();
        TestSupport.logIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mPlayed.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** Chooses a layout strategy in the list menu (0 legacy, 1 stretch), opens the project from the list. */
    private ProjectPageLayout open(int strategy) throws Exception {
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(com.garsatro.now.R.id.menu_select_layout_strategy));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(strategy);

        Intent tmp = new Intent(list, ProjectActivity.class).putExtra("account", "acc1").putExtra("projectId", "layers");
        mActivity = Robolectric.buildActivity(ProjectActivity.class, tmp).setup().get();
        TestSupport.await(() -> "all".equals(mActivity.getCurrentPageId()));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return find(mActivity.getWindow().getDecorView(), "all");
    }

    private static int position(ListView listView) {
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            if ("layers".equals(((GarsaTroProject) listView.getAdapter().getItem(i)).getProjectId())) return i;
        }
        return -1;
    }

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

    private static FrameLayout.LayoutParams frame(ProjectPageLayout page, String layerId) {
        return (FrameLayout.LayoutParams) view(page, layerId).getLayoutParams();
    }

    /** Legacy: one factor for both axes, device density times the project scale. */
    private static float legacy() {
        return GarsaTroAPI.getInstance().getDeviceType().getDensity() * GarsaTroProject.getScale(false);
    }

    private static <T> T map(View mapView, Class<T> type) {
        Object[] map = new Object[1];
        if (mapView instanceof com.google.android.gms.maps.MapView) {
            ((com.google.android.gms.maps.MapView) mapView).getMapAsync(m -> map[0] = m);
        } else {
            ((com.mapbox.mapboxsdk.maps.MapView) mapView).getMapAsync(m -> map[0] = m);
        }
        ShadowLooper.idleMainLooper();
        return type.cast(map[0]);
    }

    @Test
    public void everyLayerShowsAsItsDataSays() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ProjectPageLayout page = open(0);
        float f = legacy();
        assertEquals(15, page.getLayers().size());
        for (APLayer layer : page.getLayers().values()) {
            LayerDataSource data = layer.getLayerDataSource();
            FrameLayout.LayoutParams lp = frame(page, data.getId());
            assertSame(data.getId(), page, layer.getView().getParent());
            assertEquals(data.getId(), Math.round(data.getX().floatValue() * f), lp.leftMargin);
            assertEquals(data.getId(), Math.round(data.getY().floatValue() * f), lp.topMargin);
            assertEquals(data.getId(), Math.round(data.getWidth().floatValue() * f), lp.width);
            assertEquals(data.getId(), Math.round(data.getHeight().floatValue() * f), lp.height);
        }

        GradientDrawable fill = (GradientDrawable) view(page, "rect").getBackground();
        assertEquals(0xFF3366CC, fill.getColor().getDefaultColor());
        TextView label = (TextView) view(page, "label");
        assertEquals("Label", label.getText().toString());
        assertEquals(0xFFCC0000, label.getCurrentTextColor());
        assertEquals(Math.round(12 * f), label.getTextSize(), 0.01);
        TextView text = (TextView) ((ScrollView) view(page, "ntext")).getChildAt(0);
        assertEquals("Line one\nLine two\nLine three", text.getText().toString());

        // The image is 300 points tall in a 100 point frame, scrolled 50 points down.
        ScrollView image = (ScrollView) view(page, "img");
        assertEquals(Math.round(300 * f), image.getChildAt(0).getLayoutParams().height);
        assertEquals(Math.round(50 * f), image.getScrollY());

        WebView web = (WebView) ((ViewGroup) view(page, "web")).getChildAt(0);
        assertEquals("https://example.com/web.html", shadowOf(web).getLastLoadedUrl());

        com.google.android.gms.maps.model.CameraPosition google = map(view(page, "gmap"),
                com.google.android.gms.maps.GoogleMap.class).getCameraPosition();
        assertEquals(52.5163, google.target.latitude, 1e-9);
        assertEquals(14, google.zoom, 1e-6);
        com.mapbox.mapboxsdk.camera.CameraPosition mapbox = map(view(page, "mapbox"),
                com.mapbox.mapboxsdk.maps.MapboxMap.class).getCameraPosition();
        assertEquals(2.2945, mapbox.target.getLongitude(), 1e-9);

        // Asset video (autoplay) and asset audio (button) play the project's files.
        VideoView video = (VideoView) view(page, "avideo");
        TestSupport.await(() -> shadowOf(video).getVideoPath() != null);
        assertTrue(shadowOf(video).getVideoPath().endsWith("media/clip.mp4"));
        assertTrue(video.isPlaying());
        TestSupport.await(() -> mPlayed.stream().anyMatch(s -> s.endsWith("media/song.wav")));
        ShadowLooper.idleMainLooper();
        ImageButton audio = (ImageButton) view(page, "aaudio");
        audio.performClick();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(audio.getDrawable()).getCreatedFromResId());

        // The hotspot is invisible and runs its tap action: a text share.
        View hotspot = view(page, "hot");
        hotspot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hotspot.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shared from a hotspot", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stretchAndLegacySizeTheSameLayerDifferently() throws Exception {
        FrameLayout.LayoutParams legacy = frame(open(0), "rect");
        FrameLayout.LayoutParams stretch = frame(open(1), "rect");

        DeviceType device = GarsaTroAPI.getInstance().getDeviceType();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals(Math.round(100 * density * device.getDeviceWidth() / device.getRefDeviceWidth()), stretch.width);
        assertEquals(Math.round(40 * density * device.getDeviceHeight() / device.getRefDeviceHeight()), stretch.height);
        assertEquals(Math.round(40 * legacy()), legacy.height);
        assertNotEquals(legacy.height, stretch.height);
    }

    /**
     * A camera frame (luminance plane) showing the text as a QR code. The scanner turns a portrait
     * frame upright and reads the layer-sized part at its top left: the frame's bottom-left corner.
     */
    private static byte[] frame(String code, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 120, 120);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                frame[(size.height - 120 + y) * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedCodeRunsItsActionAndUnknownCodeComplains() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProjectPageLayout page = open(0);
        ZXingScannerView scanner = (ZXingScannerView) view(page, "qr");
        Camera camera = Camera.open();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("DBG scanner children=" + scanner.getChildCount() + " w=" + scanner.getWidth() + " h=" + scanner.getHeight() + " attached=" + scanner.isAttachedToWindow());
        for (int i = 0; i < scanner.getChildCount(); i++) System.out.println("DBG child " + scanner.getChildAt(i) + " " + scanner.getChildAt(i).getWidth());
        System.out.println("DBG preview " + camera.getParameters().getPreviewSize().width + "x" + camera.getParameters().getPreviewSize().height);

        byte[] fr = frame("SOMETHING-ELSE", camera);
        try {
            System.out.println("DBG direct " + new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(new com.google.zxing.PlanarYUVLuminanceSource(fr, 640, 480, 0, 0, 640, 480, false)))));
        } catch (Exception e) { System.out.println("DBG direct fail " + e); }
        System.out.println("DBG orient " + me.dm7.barcodescanner.core.DisplayUtils.getScreenOrientation(mActivity));
        java.lang.reflect.Field rh = ZXingScannerView.class.getDeclaredField("mResultHandler"); rh.setAccessible(true);
        System.out.println("DBG handler " + rh.get(scanner));
        java.lang.reflect.Method m = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredMethod("getFramingRectInPreview", int.class, int.class); m.setAccessible(true);
        System.out.println("DBG rect " + m.invoke(scanner, 480, 640));
        System.out.println("DBG lum " + scanner.buildLuminanceSource(fr, 480, 640));
        scanner.onPreviewFrame(fr, camera);
        System.out.println("DBG looper " + shadowOf(android.os.Looper.getMainLooper()).isIdle());
        ShadowLooper.idleMainLooper();
        System.out.println("DBG after " + mPlayed + " toast=" + ShadowToast.getTextOfLatestToast() + " idle=" + shadowOf(android.os.Looper.getMainLooper()).isIdle());
        assertTrue(mPlayed.get(mPlayed.size() - 1).endsWith("/" + R.raw.error));
        assertEquals(mActivity.getString(R.string.error_unrecognized_code), ShadowToast.getTextOfLatestToast());

        // Scanning resumes after a pause; the known code beeps and opens its page.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        scanner.onPreviewFrame(frame("GO-PAGE2", camera), camera);
        ShadowLooper.idleMainLooper();
        assertTrue(mPlayed.get(mPlayed.size() - 1).endsWith("/" + R.raw.beep));
        TestSupport.await(() -> "page2".equals(mActivity.getCurrentPageId()));
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void broadcastsMoveHideAndReloadLayers() throws Exception {
        ProjectPageLayout page = open(0);
        float f = legacy();
        send(new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "rect")
                .putExtra("x", 50).putExtra("y", 60).putExtra("width", 70));
        FrameLayout.LayoutParams lp = frame(page, "rect");
        assertEquals(Math.round(50 * f), lp.leftMargin);
        assertEquals(Math.round(60 * f), lp.topMargin);
        assertEquals(Math.round(70 * f), lp.width);
        assertEquals(Math.round(40 * f), lp.height);

        send(new Intent("com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES").putExtra("layerId", "label").putExtra("visible", false));
        assertEquals(View.INVISIBLE, view(page, "label").getVisibility());
        assertEquals(View.VISIBLE, view(page, "rect").getVisibility());

        WebView web = (WebView) ((ViewGroup) view(page, "web")).getChildAt(0);
        web.loadUrl("https://example.com/elsewhere.html");
        send(new Intent("com.garsatro.apdk.APLAYER_RELOAD").putExtra("layerId", "web"));
        assertEquals("https://example.com/web.html", shadowOf(web).getLastLoadedUrl());
    }
}
