/*
 * Provides a Java front end to the native library loaded from "apdl". initInstance creates a
 * single process-wide instance and getInstance returns it. The public methods convert their enum
 * arguments to ints and then call private native methods. The private static helpers give native
 * code the storage state, the memory class and a CA certificate path, using the context that
 * restart holds weakly. initInstance must run before getInstance.
 */
package com.garsatro.downloadlibrary;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

public class APDL {

    private static final String TAG = "APDL";

    static {
        // Runs once when the class is initialized, so the native methods are bound before any
        // instance exists; if the library cannot be loaded, the class fails to initialize.
        System.loadLibrary("apdl");
    }

    private static APDL instance = null;

    private long ptrToAPDL; // pointer to the native APDL object

    /**
     * Reuses an existing instance but always calls restart, so a second call runs native init
     * again with the new context and thread count.
     */
    public static void initInstance(Context context, int downloadThreads) {
        if (instance == null) {
            instance = new APDL();
        }

        instance.restart(context, downloadThreads);
    }

    public static void clearInstance() {
        Log.w(TAG, "YOU SHOULD NOT CALL THIS METHOD UNLESS YOU'RE RUNNING A TEST");

        // Native cleanup runs before the reference is dropped; after this, getInstance throws
        // until initInstance is called again.
        if (instance != null) {
            instance.cleanup();
        }

        instance = null;
    }

    /**
     * Throws instead of creating the instance, because creating one needs a context and a thread
     * count that this method does not have.
     */
    synchronized public static APDL getInstance() {
        if (instance == null) {
            throw new RuntimeException("initInstance has not been called");
        }

        return instance;
    }

    /**
     * A weak reference does not keep the context alive; once the context is collected, getContext
     * returns null.
     */
    private WeakReference<Context> contextRef;

    private APDL() {
    }

    public void restart(Context context, int downloadThreads) {
        contextRef = new WeakReference<>(context);
        // When there is no external files directory, native init receives an empty path rather
        // than null.
        String externalFilesDirPath = "";
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            externalFilesDirPath = externalFilesDir.getAbsolutePath();
        }
        init(externalFilesDirPath, downloadThreads);
    }

    private static Context getContext() {
        // Covers three null cases: no instance, restart never run, or a context that has already
        // been collected.
        if (instance == null || instance.contextRef == null) {
            return null;
        }
        return instance.contextRef.get();
    }

    // Callbacks from native

    private static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as available; read-only mounts and every other state report
        // false.
        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "External Storage Available: " + available);
        }
        return available;
    }

    private static long getHeapSize() {
        Context context = getContext();
        // Falls back to 16 when no context can be reached; otherwise it uses
        // ActivityManager.getMemoryClass, the per-app heap limit in megabytes, so a memory class
        // of 192 is returned as 192.
        int memoryClass = 16;
        if (context == null) {
            memoryClass = 16;
        } else {
            ActivityManager am = (ActivityManager)context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            memoryClass = am.getMemoryClass();
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Memory class: " + memoryClass);
        }
        return memoryClass;
    }

    /**
     * Copies the bundled cacert.pem asset into the app data directory and returns its path.
     * Returns null when there is no context or the copy throws; a partial copy is deleted.
     */
    private static String getPathToSSLcert() {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        // create the file if necessary
        String dest = context.getApplicationInfo().dataDir + File.separator + "cacert.pem";

        File cfile = new File(dest);

        if (!cfile.exists()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = context.getAssets().open("cacert.pem");
                os = new FileOutputStream(dest);
                // Copies in 1024-byte chunks until read returns -1, writing only the bytes read on
                // each pass.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error getting cacert.pem");
                }
                // A partial copy would be taken as valid by later calls.
                cfile.delete();
                // Returning null here instead of the path reports the failed copy to the caller.
                dest = null;
            } finally {
                // Both streams are closed even after a failed copy, and a close failure is only
                // logged so the other stream still gets closed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing asset");
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing cacert.pem dest file");
                    }
                }
            }
        }

        return dest;
    }

    /**
     * Each overload fills in defaults and converts HttpMethod and AssetPriority to ints. This one
     * uses normal priority with replace and prefetch both false, and returns the native call's int
     * result unchanged.
     */
    public int requestAsset(String name, int version, String url, HttpMethod method, AssetReadyCallback callback, AssetErrorCallback errorCallback, AssetProgressCallback progressCallback) {

        // default priority

        return requestAsset(name, version, url, method.getValue(), callback, errorCallback, progressCallback, AssetPriority.PRIORITY_NORMAL.getPriorityValue(), false, false);
    }

    public int requestAsset(String name, int version, String url, HttpMethod method, AssetPriority priority, AssetReadyCallback callback, AssetErrorCallback errorCallback, AssetProgressCallback progressCallback) {

        // priority set

        return requestAsset(name, version, url, method.getValue(), callback, errorCallback, progressCallback, priority.getPriorityValue(), false, false);
    }

    /**
     * Like the other overloads, but passes the caller's replaceTaskIfPresent through to the native
     * request.
     */
    public int requestAsset(String name, int version, String url, HttpMethod method, AssetPriority priority, boolean replaceTaskIfPresent, AssetReadyCallback callback, AssetErrorCallback errorCallback, AssetProgressCallback progressCallback) {

        // priority and force replace set

        return requestAsset(name, version, url, method.getValue(), callback, errorCallback, progressCallback, priority.getPriorityValue(), replaceTaskIfPresent, false);
    }

    /**
     * Sets the prefetch flag to true with lowest priority and no progress callback, and discards
     * the native call's int result.
     */
    public void prefetchAsset(String name, int version, String url, HttpMethod method, AssetReadyCallback callback, AssetErrorCallback errorCallback) {

        // prefetch at lowest priority, without progress callback

        requestAsset(name, version, url, method.getValue(), callback, errorCallback, null, AssetPriority.PRIORITY_LOWEST.getPriorityValue(), false, true);
    }

    public void requestAssetUsingCallingThread(String name, int version, String url, HttpMethod method, boolean replaceTaskIfPresent, AssetReadyCallback callback, AssetErrorCallback errorCallback, AssetProgressCallback progressCallback) {

        // runs on the calling thread, so no priority is passed

        requestAssetUsingCallingThread(name, version, url, method.getValue(), replaceTaskIfPresent, callback, errorCallback, progressCallback);
    }

    /**
     * fetchId is passed through unchanged; only the priority enum is converted.
     */
    public void changeAssetPriority(int fetchId, AssetPriority priority) {
        changeAssetPriority(fetchId, priority.getPriorityValue());
    }

    public void changePriorityToCurrentQueue(AssetPriority currentPriority, AssetPriority newPriority) {

        changePriorityToCurrentQueue(currentPriority.getPriorityValue(), newPriority.getPriorityValue());
    }

    /**
     * Passes null for both the request body and the content type; downloadUrlWithRequestBody is
     * the variant that sends a body.
     */
    public void downloadUrl(String url, HttpMethod method, Map<String, String> headers, DownloadReadyCallback readyCallback, DownloadErrorCallback errorCallback, DownloadProgressCallback progressCallback) {

        // request without a body

        downloadUrl(url, method.getValue(),  null, null, headers, readyCallback, errorCallback, progressCallback);
    }

    public void downloadUrlWithRequestBody(String url, HttpMethod method, String requestBody, String requestContentType, Map<String, String> headers, DownloadReadyCallback readyCallback, DownloadErrorCallback errorCallback, DownloadProgressCallback progressCallback) {

        // request with a body

        downloadUrl(url, method.getValue(), requestBody, requestContentType, headers, readyCallback, errorCallback, progressCallback);
    }

    /**
     * These private natives receive the int values produced by the public methods of this class
     * above.
     */
    private native void changeAssetPriority(int fetchId, int priority);
    private native void changePriorityToCurrentQueue(int currentPriority, int newPriority);
    private native void downloadUrl(String url, int method, String requestBody, String requestContentType, Map<String, String> headers, DownloadReadyCallback readyCallback, DownloadErrorCallback errorCallback, DownloadProgressCallback progressCallback);
    private native void init(String basePath, int numThreads);
    private native int requestAsset(String name, int version, String url, int method, AssetReadyCallback ready, AssetErrorCallback errorCallback, AssetProgressCallback progressCallback, int priority, boolean replaceTaskIfPresent, boolean prefetch);
    private native void requestAssetUsingCallingThread(String name, int version, String url, int method, boolean replaceTaskIfPresent, AssetReadyCallback ready, AssetErrorCallback assetErrorCallback, AssetProgressCallback progressCallback);

    public native void addGlobalHeader(String key, String value);
    /**
     * clearInstance calls this before it drops the singleton reference.
     */
    public native void cleanup();

    public native void clearCache();
    public native void clearDiskCache();
    public native void clearDiskCacheKeepingAssets(String[] assetNames);

    public native String getStoredAssetPath(String name, int version);
}
