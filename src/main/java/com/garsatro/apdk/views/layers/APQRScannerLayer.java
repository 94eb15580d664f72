/*
 * Shows a camera scanner across the whole layer and runs an action when a scanned code matches one
 * configured in the layer's JSON text. The constructor checks camera permission, and initLayer
 * builds the scanner view and reads two things from the JSON: the accepted barcode formats and a
 * "codes" object whose keys are code strings and whose object values become actions. didEnterPage
 * starts the camera and willLeavePage stops it, with mIsScannerStarted keeping either from running
 * twice in a row; activity resume and pause broadcasts call the same pair. handleResult runs a
 * matched action, or signals an error and resumes the preview after a delay.
 */
package com.garsatro.apdk.views.layers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.util.MediaUtils;
import com.garsatro.apdk.util.PermissionsHelper;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Layer that implements a camera-based QR (and bar) code scanner.
 * Any internal processing is encapsulated with the ZXing-based barcodescanner library.
 */
public class APQRScannerLayer extends APLayer implements ZXingScannerView.ResultHandler {
    //region ==================== Constants ====================
    private static final String TAG = "APQRScannerLayer";

    /**
     * Request code handed to PermissionsHelper with the camera permission check in the
     * constructor.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 105;

    /**
     * Milliseconds, as postDelayed expects, so an unrecognized code pauses scanning for three
     * seconds.
     */
    private static final int DELAY_BETWEEN_SCANS = 3000;
    //endregion

    //region ==================== Fields ====================

    private Map<String, ActionDataSource> mActions;
    /**
     * Runs the action for a matched code; created in initLayer and set to null in onReleaseMemory.
     */
    private ActionHelper mActionHelper;

    /**
     * True from a startCamera in didEnterPage until the matching stopCamera in willLeavePage.
     */
    private boolean mIsScannerStarted;
    /**
     * Set in the constructor and read again on each activity resume, so a grant given while the
     * activity was paused takes effect on return.
     */
    private boolean mScannerAuthorized;

    //endregion

    //region ==================== Construction ====================

    public APQRScannerLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerDataSource, analyticsPath, sourcePageId, layoutStrategy);
        // The boolean result only decides whether didEnterPage may start the camera; the view is
        // built either way.
        mScannerAuthorized = PermissionsHelper.checkPermissions(APDK.getInstance().getProjectActivity(), Manifest.permission.CAMERA, R.string.permission_rationale_camera, CAMERA_PERMISSION_REQUEST_CODE);
        initLayer(context, layerDataSource, analyticsPath, sourcePageId);
    }
    //endregion

    //region ==================== APLayer overrides ====================

    @Override
    protected void onReleaseMemory() {
        mActionHelper = null;
    }

    @Override
    public void didEnterPage() {
        // All three must hold: permission granted, camera not already running, and a view to
        // start.
        if (mScannerAuthorized && !mIsScannerStarted && mView != null) {
            // The scanner view drops its handler after each result, so it is handed back first.
            ((ZXingScannerView) mView).setResultHandler(this);
            ((ZXingScannerView) mView).startCamera();
            ((ZXingScannerView) mView).setAutoFocus(true);
            mView.setKeepScreenOn(true);
            mIsScannerStarted = true;
        }
    }

    @Override
    public void willLeavePage() {
        if (mIsScannerStarted && mView != null) {
            ((ZXingScannerView) mView).stopCamera();
            mView.setKeepScreenOn(false);
            mIsScannerStarted = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Permission is checked again before restarting, because it may have changed while the
        // activity was paused.
        if ("com.garsatro.apdk.APLAYER_ACTIVITY_RESUMED".equals(intent.getAction())) {
            mScannerAuthorized = PermissionsHelper.checkPermission(Manifest.permission.CAMERA);
            didEnterPage();
        } else if ("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED".equals(intent.getAction())) {
            willLeavePage();
        }
    }

    //endregion

    //region ==================== ZXingScannerView.ResultHandler implementation ====================

    @Override
    public void handleResult(Result result) {
        // A null result leaves resultString null, which falls through to the error branch below.
        String resultString = null;

        if (result != null) {
            resultString = result.getText();
        }

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Scanned code: " + resultString);
        }

        // Matching is by exact key, e.g. a scanned "ABC" runs the action under key "ABC" but not
        // one under "abc".
        if (resultString != null && mActions.containsKey(resultString)) {
            MediaUtils.playSoundResource(mView.getContext(), R.raw.beep);

            mActionHelper.doAction(mActions.get(resultString));
        } else {
            MediaUtils.playSoundResource(mView.getContext(), R.raw.error);
            Toast.makeText(mView.getContext(), R.string.error_unrecognized_code, Toast.LENGTH_SHORT).show();

            // To avoid spamming unnecessary errors, prevent scanner from scanning again for some time
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ZXingScannerView) mView).resumeCameraPreview(APQRScannerLayer.this);
                }
            }, DELAY_BETWEEN_SCANS);
        }
    }

    //endregion

    //region ==================== Private methods ====================

    private void initLayer(Context context, LayerDataSource layerDataSource, String analyticsPath, String sourcePageId) {
        // Raw layer JSON; it is parsed only after the view is set, so bad JSON still leaves a
        // working scanner with no actions.
        String text = layerDataSource.getText();

        mActions = new HashMap<>();
        mActionHelper = new ActionHelper(context, null, analyticsPath, sourcePageId);

        // Replaces the library's drawn viewfinder with BlankViewFinder, which draws nothing and
        // frames the whole layer.
        ZXingScannerView scannerView = new ZXingScannerView(context) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new BlankViewFinder(context);
            }
        };

        // Registered here for the first start; didEnterPage registers it again before each later
        // start.
        scannerView.setResultHandler(this);

        mIsScannerStarted = false;
        setViewWithoutListeners(scannerView);

        // Parse layer data
        JsonElement data = null;

        try {
            JsonParser parser = new JsonParser();
            // Any JSON value passes this step; for a non-object, getFormats falls back to all
            // formats and getAsJsonObject below throws IllegalStateException, which is caught.
            data = parser.parse(text);
        } catch (JsonParseException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Could not parse json data for scanner", e);
            }
        }

        if (data != null) {
            List<BarcodeFormat> formats = getFormats(data);

            scannerView.setFormats(formats);

            JsonObject actionList = null;

            try {
                JsonElement codes = data.getAsJsonObject().get("codes");

                // A missing "codes" key is turned into the same exception as a non-object value,
                // so both reach one warning path.
                if (codes == null) {
                    throw new IllegalStateException("No codes specified");
                }

                actionList = codes.getAsJsonObject();
            } catch (IllegalStateException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Not valid JSON data for this layer", e);
                }
            }

            // On any failure above actionList stays null, mActions stays empty, and every scan is
            // reported as unrecognized.
            if (actionList != null) {
                for (Map.Entry<String, JsonElement> code : actionList.entrySet()) {
                    // Each value must be a JSON object; a code with any other value is skipped.
                    if (!code.getValue().isJsonObject()) {
                        continue;
                    }
                    ActionHandlerDataSource actionHandler = new ActionHandlerDataSource(code.getValue().getAsJsonObject());
                    ActionDataSource action = new ActionDataSource(actionHandler);

                    mActions.put(code.getKey(), action);
                }
            }
        }
    }

    /**
     * Reads "formats" as a single BarcodeFormat name or an array of names, e.g.
     * {"formats":["QR_CODE","EAN_13"]} gives those two and {"formats":"QR_CODE"} gives one.
     * Non-object data or a missing key gives ALL_FORMATS; an empty array gives an empty list,
     * since the loop runs zero times.
     */
    private List<BarcodeFormat> getFormats(JsonElement data) {
        List<BarcodeFormat> formatList;

        if (data == null || !data.isJsonObject()) {
            formatList = ZXingScannerView.ALL_FORMATS;
        } else {
            JsonObject obj = data.getAsJsonObject();

            if (!obj.has("formats")) {
                formatList = ZXingScannerView.ALL_FORMATS;
            } else {
                formatList = new LinkedList<>();

                JsonElement formatsElement = obj.get("formats");

                try {
                    if (formatsElement.isJsonArray()) {
                        JsonArray array = formatsElement.getAsJsonArray();

                        for (int i = 0; i < array.size(); i++) {
                            String currentFormat = array.get(i).getAsString();
                            BarcodeFormat format = BarcodeFormat.valueOf(currentFormat);
                            formatList.add(format);
                        }
                    } else {
                        String currentFormat = formatsElement.getAsString();
                        BarcodeFormat format = BarcodeFormat.valueOf(currentFormat);
                        formatList.add(format);
                    }
                } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException exc) {
                    // An unknown name, or an entry that is not a name (object, null, array).
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Unknown format", exc);
                    }

                    // One bad entry discards those already added, e.g. ["QR_CODE","FOO"] yields
                    // ALL_FORMATS rather than QR_CODE alone.
                    formatList = ZXingScannerView.ALL_FORMATS;
                }
            }
        }

        return formatList;
    }

    //endregion

    //region ==================== View finder ====================

    class BlankViewFinder extends View implements IViewFinder {
        public BlankViewFinder(Context context) {
            super(context);
        }

        /**
         * Nothing is drawn, so there is nothing to prepare.
         */
        @Override
        public void setupViewFinder() {
        }

        @Override
        public Rect getFramingRect() {
            // The frame runs from the top-left corner to the layer's scaled width and height, e.g.
            // a 200x100 layer at scale 2 gives Rect(0, 0, 400, 200).
            return new Rect(0, 0, mLayoutStrategy.scaleMeasure(getLayerDataSource().getWidth(), MeasureOrientation.HORIZONTAL),
                    mLayoutStrategy.scaleMeasure(getLayerDataSource().getHeight(), MeasureOrientation.VERTICAL));
        }
    }

    //endregion
}
