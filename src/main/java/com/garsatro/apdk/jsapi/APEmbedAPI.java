/*
 * Connects JavaScript running in a layer's WebView to native features. JS calls apiCall with a
 * method name, URL-encoded JSON parameters and a callback id. The call is routed to a handler,
 * most of them from the JSSharedMethods base. Replies are sent by evaluating
 * "ap.callbacks[id](...)" on the main thread through the JavascriptEvaluator. Per-instance state
 * is the back-button callback id and two location flags; the enabled flag is saved per account,
 * project and layer in the project preferences. Once disableEvaluator runs, any later replies are
 * dropped, because callback checks the evaluator for null.
 */
package com.garsatro.apdk.jsapi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.BundledAssetLoader;
import com.garsatro.apdk.util.PermissionsHelper;
import com.garsatro.apdk.views.layers.APEmbedLayer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APEmbedAPI extends JSSharedMethods {
    public static final String TAG = "APEmbedAPI";

    /**
     * Set to null by disableEvaluator; the posted callback Runnable checks for null, so replies
     * that arrive after disabling are discarded.
     */
    private JavascriptEvaluator mJSEvaluator;

    /**
     * Used both for reload and as the last part of the location-preference key.
     */
    private String layerId;

    /**
     * Zero means JS has not taken over the back button; otherwise it holds the id passed with the
     * latest overrideBackButton call.
     */
    private long overrideBackButtonCallback;

    /**
     * Lazily filled cache shared by all instances, so the asset is read at most once while it
     * stays non-null.
     */
    public static String mJSEmbedScript;

    /**
     * True once location access was accepted for this layer; loaded from preferences in the
     * constructor so the prompt is not shown again.
     */
    private boolean enableLocationSettings;
    /**
     * Set when the runtime permission prompt is launched; other code reads and clears it through
     * the accessors below.
     */
    private boolean requestingLocationPermission;


    public APEmbedAPI(WebView pWebView, @NonNull String pLayerId, String analyticsPageName) {
        super(analyticsPageName);
        mJSEvaluator = new JavascriptEvaluator(pWebView);
        layerId = pLayerId;
        overrideBackButtonCallback = 0;
        // Defaults to false when no choice has been saved for this account, project and layer.
        enableLocationSettings = APDK.getInstance().getProjectPreferences().getBoolean(getEnableLocationSettingsKey(pLayerId), false);
        requestingLocationPermission = false;
    }

    @NonNull
    private static String getEnableLocationSettingsKey(@NonNull String pLayerId) {
        // For account "a1", project "p2" and layer "home" the key is "els_a1_p2_home".
        return "els_" + APDK.getInstance().getAccountId() + "_" + APDK.getInstance().getProjectId() + "_" + pLayerId;
    }

    public boolean isOverridingBackButton() {
        // Only positive ids count, so an id of 0 or below leaves the back button with its normal
        // behaviour.
        return overrideBackButtonCallback > 0;
    }

    public void callCallbackForBackButton() {
        // The reference is kept (false) so the same JS function can run again on each later back
        // press.
        if (isOverridingBackButton())
            callback(new JSONObject(), overrideBackButtonCallback, false);
    }

    @NonNull
    public static String getJSEmbedScript() {
        // Check if embed script has already been loaded once
        if (mJSEmbedScript == null) {
            // Only the first call reads the asset; later calls return the cached string.
            mJSEmbedScript = BundledAssetLoader.getBundledAssetContent(Application.getInstance(), "androidEmbed.js");
        }
        return mJSEmbedScript;
    }

    public void disableEvaluator() {
        // Call order matters: the evaluator is disabled before the reference is cleared, and after
        // this every callback becomes a no-op.
        mJSEvaluator.disable();
        mJSEvaluator = null;
    }

    /**
     * Entry point for the API calls made from the embedded JavaScript; dispatches on the method name
     * and answers through the callback bound to the given callback Id.
     */
    @JavascriptInterface
    public void apiCall(@NonNull String method, @NonNull String parameters, long callbackId) {
        // A missing or empty method name is ignored without logging or replying.
        if ((method == null) || (method.isEmpty())) { return; }

        if (method.equals("echo")) {
            Log.i(TAG, "Echo");
            JSONObject json = getJsonFromString(parameters);
            // Echo returns the decoded and parsed parameters, or {} if they could not be parsed.
            callback(json, callbackId);

        } else if (method.equals("alert")) {
            final JSONObject json = getJsonFromString(parameters);
            // Dialogs need the main thread; JS bridge calls arrive on a WebView thread.
            new Handler(Application.getInstance().getMainLooper()).post(() -> alert(json, callbackId));

        } else if (method.equals("httpReq")) {
            JSONObject json = getJsonFromString(parameters);
            httpRequest(json, callbackId);

        } else if (method.equals("getLayout")) {
            Map<String, Map<String, Serializable>> layoutInfo = getLayout();
            // When no layout is available, JS gets no reply at all and its callback is never
            // called.
            if (layoutInfo != null) {
                JSONObject json = new JSONObject(layoutInfo);
                callback(json, callbackId);
            }
            else {
                Log.e(TAG, "Error getting the current layout");
            }

        } else if (method.equals("setLayerFrame")) {
            JSONObject json = getJsonFromString(parameters);
            setLayerFrame(json);

        } else if (method.equals("registerRegion")) {
            JSONObject json = getJsonFromString(parameters);
            registerRegion(json, callbackId);

        } else if (method.equals("unregisterRegion")) {
            JSONObject json = getJsonFromString(parameters);
            unregisterRegion(json);

        } else if (method.equals("testRegion")) {
            JSONObject json = getJsonFromString(parameters);
            testRegion(json);

        } else if (method.equals("nav")) {
            JSONObject json = getJsonFromString(parameters);
            navigate(json);

        } else if (method.equals("getUid")) {
            getUid(callbackId);

        } else if (method.equals("reload")) {
            // Reloads this instance's own layer; the parameters are ignored.
            reload(layerId);

        } else if (method.equals("setIsAuthenticated")) {
            JSONObject json = getJsonFromString(parameters);
            setIsAuthenticated(json);
            // A null response makes callback emit "ap.callbacks[id]();", so the JS function is
            // called with no argument.
            callback(null, callbackId);

        } else if (method.equals("isAuthenticated")) {
            JSONObject json = getJsonFromString(parameters);
            boolean isAuthenticated = isAuthenticated(json);
            Map<String, Object> response = new HashMap<>();
            response.put("isAuthenticated", isAuthenticated);
            callback(new JSONObject(response), callbackId);

        } else if (method.equals("overrideBackButton")) {
            // No reply is sent now; this id is called later through callCallbackForBackButton.
            overrideBackButtonCallback = callbackId;

        } else if (method.equals("hwBack")) {
            final ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
            if (projectActivity != null) {
                projectActivity.simulateHardwareBackButtonPressed();
            }
            
        } else if (method.equals("clearBackStack")) {
            final ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
            if (projectActivity != null) {
                projectActivity.clearBackStack();
            }

        } else if (method.equals("globalStore.read")) {
            JSONObject json = getJsonFromString(parameters);
            String value = globalStorageRead(json);
            // An empty stored value and a missing one look the same to JS: both produce a call
            // with no argument instead of {"value": ...}.
            if (!value.equals(""))
            {
                Map<String, String> response = new HashMap<>();
                response.put("value", value);
                callback(new JSONObject(response), callbackId);
            }
            else {
                callback(null, callbackId);
            }

        } else if (method.equals("globalStore.write")) {
            JSONObject json = getJsonFromString(parameters);
            Map<String, String> response = new HashMap<>();
            // JS always gets an object back: {} on success, {"error": ...} on failure.
            if (!globalStorageWrite(json)) {
                response.put("error", "Error writing data");
            }
            callback(new JSONObject(response), callbackId);

        } else if (method.equals("globalStore.delete")) {
            JSONObject json = getJsonFromString(parameters);
            Map<String, String> response = new HashMap<>();
            if (!globalStorageDelete(json)) {
                response.put("error", "Error deleting data for that key");
            }
            callback(new JSONObject(response), callbackId);

        } else if (method.equals("globalStore.clear")) {
            Map<String, String> response = new HashMap<>();
            if (!globalStorageClear()) {
                response.put("error", "Error clearing data");
            }
            callback(new JSONObject(response), callbackId);

        } else if (method.equals("events.on")) {
            JSONObject json = getJsonFromString(parameters);
            // The callback id is kept as the listener; events.emit later calls it through the
            // holder built in addEventListener.
            _addEventListener(json, callbackId);

        } else if (method.equals("events.off")) {
            JSONObject json = getJsonFromString(parameters);
            removeListenersForEvent(json);

        } else if (method.equals("events.emit")) {
            JSONObject json = getJsonFromString(parameters);
            callEventCallbacks(json);

        } else if (method.equals("requestLocationServices")) {
            // Posted to the main looper because requestLocationServices may build and show an
            // AlertDialog.
            new Handler(Application.getInstance().getMainLooper()).post(() -> requestLocationServices(callbackId));

        } else if (method.equals("rollbar.setPerson")) {
            JSONObject json = getJsonFromString(parameters);
            setRollbarPerson(json);

        } else if (method.equals("rollbar.log")) {
            JSONObject json = getJsonFromString(parameters);
            rollbarLog(json);

        } else if (method.equals("audioplay")) {
            JSONObject json = getJsonFromString(parameters);
            audioPlay(json, callbackId);

        } else if (method.equals("audiopause")) {
            JSONObject json = getJsonFromString(parameters);
            audioPause(json);

        } else if (method.equals("audiogetcurrenttime")) {
            JSONObject json = getJsonFromString(parameters);
            Map<String, Serializable> response = new HashMap<>();
            response.put("time", audioGetCurrentTime(json));
            callback(new JSONObject(response), callbackId);

        } else if (method.equals("audiosetcurrenttime")) {
            JSONObject json = getJsonFromString(parameters);
            audioSetCurrentTime(json);

        } else if (method.equals("audioisplaying")) {
            JSONObject json = getJsonFromString(parameters);
            Map<String, Serializable> response = new HashMap<>();
            response.put("isPlaying", audioIsPlaying(json));
            callback(new JSONObject(response), callbackId);

        } else if (method.equals("openUrl")) {
            JSONObject json = getJsonFromString(parameters);
            openUrl(json);

        } else if (method.equals("streamingAudioPlay")) {
            JSONObject json = getJsonFromString(parameters);
            playStreamingAudio(json, callbackId);

        } else if (method.equals("streamingAudioStop")) {
            stopStreamingAudio(callbackId);

        } else if (method.equals("streamingAudioIsPlaying")) {
            isStreamingPlaying(callbackId);

        } else {
            // Unknown methods are only logged, and JS gets no reply.
            Log.w(TAG, "Unrecognized method call");
        }
    }

    @NonNull
    private JSONObject getJsonFromString(@Nullable String parametersString) {
        JSONObject jsonRepresentation;
        if (TextUtils.isEmpty(parametersString)) {
            jsonRepresentation = new JSONObject();
        } else {
            try {
                String jsonString = URLDecoder.decode(parametersString, "UTF-8");
                jsonRepresentation = new JSONObject(jsonString);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Invalid JSON encoding", e);
                jsonRepresentation = new JSONObject();
            } catch (JSONException e) {
                Log.e(TAG, "Invalid JSON string", e);
                jsonRepresentation = new JSONObject();
            }
        }
        return jsonRepresentation;
    }

    /**
     * Utility method which can be invoked to call a  JS function that's bound to a callback Id.
     *
     * @param response          The JSON object which will be passed as a parameter to the callback's function.
     * @param callbackId        The function's callback Id.
     * @param deleteCallbackRef Parameter specifying if the reference to the function (ap.callbacks[id], where id is the
     *                          value of the callback's Id) should be deleted after the method is called.
     */
    private void callback(@Nullable final JSONObject response, final long callbackId, final boolean deleteCallbackRef) {
        // Id 0 means the caller registered no callback, so nothing is posted.
        if (callbackId != 0)
        {
            // The script runs on the main looper, whichever thread called this.
            Handler mainHandler = new Handler(Application.getInstance().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String callbackCall;
                    if (response != null) {
                        // Locale.ENGLISH keeps %d as ASCII digits; id 7 with {"x":1} gives
                        // "ap.callbacks[7]({"x":1});".
                        callbackCall = String.format(Locale.ENGLISH, "ap.callbacks[%d](%s);", callbackId, response.toString());
                    } else {
                        callbackCall = String.format(Locale.ENGLISH, "ap.callbacks[%d]();", callbackId);
                    }

                    if (deleteCallbackRef) {
                        // With deletion the script becomes, for example,
                        // "ap.callbacks[7]({"x":1});delete ap.callbacks[7];", making the callback
                        // one-shot.
                        callbackCall += String.format(Locale.ENGLISH, "delete ap.callbacks[%d];", callbackId);
                    }

                    if (mJSEvaluator != null)
                        mJSEvaluator.evaluateJavascript(callbackCall);
                }
            });
        }
    }

    @Override
    public void callback(JSONObject response, Object callback) {
        // The base-class form deletes the JS reference after one call. The cast unboxes a Long and
        // throws ClassCastException for any other type.
        callback(response, (long) callback, true);
    }

    public JavascriptEvaluator getJSEvaluator() {
        return mJSEvaluator;
    }

    public String getJSEvaluatorInterfaceName() {
        // The name under which this object is exposed to JavaScript in the WebView.
        return "GarsaTroJSInterface";
    }


    /**
     * JS API call for requesting access to the location of the device.
     * When granted, the API call will return {authorized: true}.
     */
    private void requestLocationServices(final long callbackId) {
        final Map<String, Serializable> response = new HashMap<>();

        // If location was already accepted for this layer, JS gets {authorized: true} at once with
        // no dialog.
        if(enableLocationSettings){
            response.put("authorized", true);
            callback(new JSONObject(response), callbackId);

        }else {

            final ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
            // With no activity to host the dialog, the request ends here and JS is never answered.
            if (projectActivity == null) {
                if (Log.isLoggable(TAG, Log.WARN))
                    Log.w(TAG, "Project Activity is no longer available");
                return;
            }

            new AlertDialog.Builder(projectActivity)
                    .setTitle(R.string.message_enable_location_title)
                    .setMessage(R.string.message_enable_location_access)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // When pressing OK, the permission is checked again so that an
                            // existing grant is saved right away.
                            boolean isLocationAccepted = PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                            if (isLocationAccepted) {
                                // Saving the flag means later requests for this layer skip the
                                // dialog, including after a restart.
                                enableLocationSettings = true;
                                requestingLocationPermission = false;

                                SharedPreferences.Editor editor = APDK.getInstance().getProjectPreferences().edit();
                                editor.putBoolean(getEnableLocationSettingsKey(layerId), true);
                                editor.apply();

                                response.put("authorized", true);
                                callback(new JSONObject(response), callbackId);
                            } else {
                                // Marks that the system prompt is pending. This branch sends no
                                // reply, and the request code lets the permission result be
                                // matched to this layer.
                                requestingLocationPermission = true;
                                PermissionsHelper.checkPermissions(APDK.getInstance().getProjectActivity(), Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_rationale_location_js, APEmbedLayer.JS_LOCATION_PERMISSION_REQUEST_CODE);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Declining is not saved, so the next request shows the dialog again.
                            response.put("authorized", false);
                            callback(new JSONObject(response), callbackId);
                        }
                    })
                    .create()
                    .show();

        }
    }

    public boolean isLocationSettingsEnabled() {
        return enableLocationSettings;
    }

    public boolean isRequestingLocationPermission() {
        return requestingLocationPermission;
    }

    public void setRequestingLocationPermission(boolean requestingLocationPermission) {
        this.requestingLocationPermission = requestingLocationPermission;
    }

    @Override
    protected APJSEventHolder addEventListener(String eventName, final Object callback) {
        // Each listener wraps the JS callback id, and every event call keeps the JS reference
        // (false) so it can fire many times.
        return new APJSEventHolder(this, callback) {
            @Override
            public void callCallback(JSONObject args) {
                APEmbedAPI.this.callback(args, (long) callback, false);
            }
        };
    }

    @JavascriptInterface
    public void store(@Nullable String parametersString) {
        // Unlike apiCall, the parameters are parsed as plain JSON without URL-decoding; null is
        // treated as {}. Failures are only logged, and the caller gets no result.
        try {
            if (parametersString == null) {
                parametersString = "{}";
            }

            JSONObject parameters = new JSONObject(parametersString);
            globalStorageWrite(parameters);
        }catch (JSONException ex){
            Log.e(TAG, "Exception when reading parameters to store", ex);
        }
    }

    @JavascriptInterface
    @Nullable
    public String read(@Nullable String parametersString) {
        // Returns "" when the parameters are not valid JSON; otherwise returns whatever
        // globalStorageRead gives. The value goes straight back to the calling JS.
        String val="";
        try {
            if (parametersString == null) {
                parametersString = "{}";
            }

            JSONObject parameters = new JSONObject(parametersString);
            val = globalStorageRead(parameters);
        }catch (JSONException ex){
            Log.e(TAG, "Exception when reading parameters to read", ex);
        }
        return val;
    }
}
