/*
 * Exercises the APDL download library against an in-process HTTP server on a loopback port the
 * system picks. The server routes by path: /asset/ returns fixed bytes as image/png and counts
 * hits, /echo joins the method, body and three request headers with "|", /slow blocks on a
 * class-wide latch, and every other path gets a 404 with a JSON body. Callbacks append result
 * arrays to mResults, and awaitResult polls until a given count has arrived, so tests read results
 * by arrival order. Asset names carry System.nanoTime so cached copies from other runs don't
 * answer.
 */
package com.garsatro.downloadlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.garsatro.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * APDL as the app starts it (its Application calls initInstance), against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class APDLTest {

    /**
     * Body for /asset/ and /slow, compared byte for byte with what callbacks and disk copies hold.
     */
    private static final byte[] ASSET = "asset-bytes".getBytes(StandardCharsets.UTF_8);

    private static HttpServer sServer;
    private static String sUrl;
    /**
     * Atomic because the handler runs on the server's pool threads; tests compare it before and
     * after to count network fetches.
     */
    private static final AtomicInteger sAssetHits = new AtomicInteger();
    /**
     * Counted down only in stopServer, so /slow requests hang up to 20 seconds unless aborted.
     */
    private static final CountDownLatch sRelease = new CountDownLatch(1);

    /**
     * Synchronized because callbacks may land on worker threads while the test thread polls the
     * size.
     */
    private final List<Object[]> mResults = Collections.synchronizedList(new ArrayList<Object[]>());

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; sUrl is built from the bound port after start.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request body is read fully before replying, so /echo can return it.
            byte[] request = readAll(exchange.getRequestBody());
            int status = 200;
            String type = "text/plain";
            byte[] body;
            if (path.startsWith("/asset/")) {
                sAssetHits.incrementAndGet();
                type = "image/png";
                body = ASSET;
            } else if (path.equals("/echo")) {
                body = (exchange.getRequestMethod() + "|" + new String(request, StandardCharsets.UTF_8) + "|"
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                        + exchange.getRequestHeaders().getFirst("X-Apdl-Global") + "|"
                        + exchange.getRequestHeaders().getFirst("X-Apdl-Request")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/slow")) {
                try {
                    sRelease.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = ASSET;
            } else {
                status = 404;
                type = "application/json";
                body = "{\"error\":\"gone\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // The known body length becomes the Content-Length; the body is then written and the
            // exchange closed.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool keeps blocked /slow handlers from stopping other requests being served.
        sServer.setExecutor(Executors.newCachedThreadPool());
        sServer.start();
        sUrl = "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // Freeing blocked /slow handlers first lets stop(0) end without waiting on them.
        sRelease.countDown();
        sServer.stop(0);
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private AssetReadyCallback assetReady() {
        // Ready results store name, data and content type; error results store name, error and
        // status, so tests read index 1 and 2 from either.
        return new AssetReadyCallback(null) {
            @Override
            public void assetReady(String name, int version, byte[] data, String contentType) {
                mResults.add(new Object[]{name, data, contentType});
            }
        };
    }

    private AssetErrorCallback assetError() {
        return new AssetErrorCallback(null) {
            @Override
            public void assetError(String name, int version, AssetError error, String message, int httpStatus) {
                mResults.add(new Object[]{name, error, httpStatus});
            }
        };
    }

    /**
     * Returns the count-th result, 1-based, once at least that many have arrived.
     */
    private Object[] awaitResult(final int count) throws Exception {
        TestSupport.await(() -> mResults.size() >= count);
        return mResults.get(count - 1);
    }

    @Test
    public void assetDownloadsOnceThenComesFromTheCaches() throws Exception {
        APDL apdl = APDL.getInstance();
        String name = "images/logo-" + System.nanoTime() + ".png";
        // Snapshot of the hit count; the asset must reach the server exactly once.
        int hits = sAssetHits.get();

        apdl.requestAsset(name, 3, sUrl + "/asset/logo.png", HttpMethod.HTTP_GET, assetReady(), assetError(), null);
        Object[] first = awaitResult(1);
        assertArrayEquals(ASSET, (byte[]) first[1]);
        assertEquals("image/png", first[2]);
        // The stored path for version 3 holds the bytes; version 4 was never stored, so its path
        // is empty.
        String path = apdl.getStoredAssetPath(name, 3);
        assertArrayEquals(ASSET, Files.readAllBytes(new File(path).toPath()));
        assertEquals("", apdl.getStoredAssetPath(name, 4));

        apdl.clearCache(); // memory gone: the disk copy answers
        apdl.requestAsset(name, 3, sUrl + "/asset/logo.png", HttpMethod.HTTP_GET, assetReady(), assetError(), null);
        // A null URL means this answer can only come from the disk copy.
        apdl.requestAssetUsingCallingThread(name, 3, null, HttpMethod.HTTP_GET, false, assetReady(), assetError(), null);
        assertEquals(2, mResults.size()); // delivered before returning; the queued one waits for the looper
        Object[] cached = awaitResult(3);
        assertEquals(name, cached[0]);
        assertArrayEquals(ASSET, (byte[]) cached[1]);
        assertEquals("image/png", cached[2]);
        // Three deliveries but one server hit: the second and third came from caches.
        assertEquals(hits + 1, sAssetHits.get());

        // Keeping only "other" removes this asset's disk copy, so its stored path becomes empty.
        apdl.clearDiskCacheKeepingAssets(new String[]{"other"});
        assertEquals("", apdl.getStoredAssetPath(name, 3));
    }

    @Test
    public void postCarriesBodyContentTypeAndHeaders() throws Exception {
        APDL apdl = APDL.getInstance();
        // The global header goes on every request; the per-call map adds another, and the echo
        // shows both.
        apdl.addGlobalHeader("X-Apdl-Global", "global-1");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Apdl-Request", "request-1");

        // The non-ASCII character checks that the body reaches the server as UTF-8, since the echo
        // decodes it that way.
        apdl.downloadUrlWithRequestBody(sUrl + "/echo", HttpMethod.HTTP_POST, "{\"k\":\"\u00e9\"}", "application/json",
                headers, new DownloadReadyCallback(null) {
                    @Override
                    public void downloadReady(byte[] body, int httpStatus, String contentType) {
                        mResults.add(new Object[]{new String(body, StandardCharsets.UTF_8), httpStatus, contentType});
                    }
                }, null, null);

        Object[] result = awaitResult(1);
        assertEquals("POST|{\"k\":\"\u00e9\"}|application/json|global-1|request-1", result[0]);
        assertEquals(200, result[1]);
        // The callback's content type is the server's response type, not the request's.
        assertEquals("text/plain", result[2]);
    }

    @Test
    public void notFoundReachesTheErrorCallbacks() throws Exception {
        APDL apdl = APDL.getInstance();
        // On a 404 only the error callback should fire; had the ready one fired first, result[0]
        // would be "ready".
        apdl.downloadUrl(sUrl + "/missing", HttpMethod.HTTP_GET, null, new DownloadReadyCallback(null) {
            @Override
            public void downloadReady(byte[] body, int httpStatus, String contentType) {
                mResults.add(new Object[]{"ready"});
            }
        }, new DownloadErrorCallback(null) {
            @Override
            public void downloadError(byte[] body, AssetError error, String message, int httpStatus, String contentType) {
                mResults.add(new Object[]{new String(body, StandardCharsets.UTF_8), error, httpStatus, contentType});
            }
        }, null);
        Object[] result = awaitResult(1);
        assertEquals("{\"error\":\"gone\"}", result[0]);
        assertEquals(AssetError.NOT_FOUND, result[1]);
        assertEquals(404, result[2]);
        assertEquals("application/json", result[3]);

        String name = "missing-" + System.nanoTime();
        // A failed asset request reports NOT_FOUND with its status and leaves nothing stored.
        apdl.requestAsset(name, 1, sUrl + "/missing", HttpMethod.HTTP_GET, assetReady(), assetError(), null);
        Object[] assetResult = awaitResult(2);
        assertEquals(AssetError.NOT_FOUND, assetResult[1]);
        assertEquals(404, assetResult[2]);
        assertEquals("", apdl.getStoredAssetPath(name, 1));
    }

    @Test
    public void cleanupAbortsPendingRequestsAndInitRestarts() throws Exception {
        APDL apdl = APDL.getInstance();
        // one more than the Application's five workers, so at least one waits in the queue
        for (int i = 0; i < 6; i++) {
            // Each request blocks on /slow until the latch is released.
            apdl.requestAsset("slow-" + i, 1, sUrl + "/slow", HttpMethod.HTTP_GET, assetReady(), assetError(), null);
        }
        // cleanup ends both running and queued requests, each with ABORTED and status 0, and no
        // extra results.
        apdl.cleanup();
        awaitResult(6);
        for (Object[] result : mResults) {
            assertEquals(AssetError.ABORTED, result[1]);
            assertEquals(0, result[2]);
        }
        assertEquals(6, mResults.size());

        // initInstance with five workers brings the library back, and a new request succeeds as
        // the seventh result.
        APDL.initInstance(RuntimeEnvironment.getApplication(), 5);
        apdl.requestAsset("after-" + System.nanoTime(), 1, sUrl + "/asset/after", HttpMethod.HTTP_GET,
                assetReady(), assetError(), null);
        assertArrayEquals(ASSET, (byte[]) awaitResult(7)[1]);
    }
}
