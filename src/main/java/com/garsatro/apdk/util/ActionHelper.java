/*
 * Turns touch gestures and an optional timed trigger on a page element into configured actions:
 * page navigation, sharing, opening a link externally, running JavaScript, or opening a downloaded
 * asset. A view routes its touch events into onTouch, which feeds both a scale detector and a
 * gesture detector. Their callbacks look up the matching ActionTrigger in the action map and pass
 * the entry to doAction, which dispatches on the handler's numeric type. startTimer schedules the
 * AUTO action and posts it back through a Handler, and stopTimer cancels it. An optional image
 * layer, held weakly, supplies the picture for image shares.
 */
package com.garsatro.apdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.AssetContentProvider;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.downloadlibrary.APDL;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as the listener for both detectors it creates. GestureDetector also registers a listener as
 * its double-tap listener when the listener implements OnDoubleTapListener, as
 * SimpleOnGestureListener does, so onDoubleTap and onSingleTapConfirmed are delivered too.
 */
public class ActionHelper extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    private static final String TAG = "ActionHelper";

    /**
     * Used for toasts, string lookups and starting activities from the asset and share paths,
     * including inside download callbacks.
     */
    private Context mContext;
    /**
     * Keyed by trigger, so each trigger maps to at most one action. May be null, and every lookup
     * below checks for that first.
     */
    private HashMap<ActionTrigger, ActionDataSource> mActions;
    /**
     * Non-null only while an AUTO action is scheduled; stopTimer clears it.
     */
    private Timer mTimer;
    private String mAnalyticsPath;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Weak so the helper does not keep the layer alive; once it is cleared, doSocialAction falls
     * back to a text share.
     */
    private WeakReference<APImageLayer> mImageLayer;

    private static final String CATEGORY = "Hotspot";
    /**
     * Minimum distance in pixels along the dominant axis for a fling to count as a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum fling speed in pixels per second along the same axis.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /**
     * ActionHelper
     *
     * Simple helper class for setting up and running actions from a pre-defined list
     *
     * @param context
     * @param actions - List of actions containing a trigger and action handler
     * @param analyticsPath - Analytics path for analyitics callbacks
     * @param sourcePageId - ID of page containing this action helper
     */
    public ActionHelper(Context context, HashMap<ActionTrigger, ActionDataSource> actions, String analyticsPath, String sourcePageId) {
        mContext = context;
        mActions = actions;
        mAnalyticsPath = analyticsPath;

        // Both detectors are built once here, so onTouch only has to forward events to them.
        mGestureDetector = new GestureDetector(mContext, this);
        mScaleGestureDetector = new ScaleGestureDetector(mContext, this);
    }

    public void setImageLayer(APImageLayer view) {
        // Without this call mImageLayer stays null, and every social action becomes a text share.
        mImageLayer = new WeakReference<>(view);
    }

    /**
     * doAction
     *
     * Execute the action based on the type
     *
     * @param action
     */
    public void doAction(@Nullable ActionDataSource action) {

        // A null action is ignored. onFling, for example, passes mActions.get(SWIPE_RIGHT), which
        // is null when only SWIPE_LEFT is configured.
        if (action != null) {//safe-check

            Log.v("ActionHelper", "Do Action: " + action.getTrigger().toString());

            ActionHandlerDataSource actionHandler = action.getHandler();

            // Types 1 to 5 are handled; any other value matches no case and does nothing.
            switch (actionHandler.getType()) {
                case 1://page
                    doPageAction(actionHandler);
                    break;
                case 2://social
                    doSocialAction(actionHandler);
                    break;
                case 3://link
                    doBrowserAction(actionHandler);
                    break;
                case 4://javascript
                    doJavaScriptAction(actionHandler);
                    break;
                case 5://open asset
                    doOpenAssetAction(actionHandler);
                    break;
            }
        }
    }

    private void doJavaScriptAction(ActionHandlerDataSource actionHandler) {

        String javaScript = actionHandler.getJavaScript();
        //make sure that the event is not empty
        if (!TextUtils.isEmpty(javaScript)) {
            String context = actionHandler.getContext();
            //in case the context is empty, or "undefined" - it's a global script
            if (!TextUtils.isEmpty(context) && !"undefined".equals(context)) {
                Intent jsExecuteIntent = new Intent("com.garsatro.apdk.APLAYER_EXECUTE_JS");
                jsExecuteIntent.putExtra("layerId", context);
                jsExecuteIntent.putExtra("code", actionHandler.getJavaScript());
                // The broadcast goes through the application-level LocalBroadcastManager, so only
                // receivers registered with that same instance get it.
                LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(jsExecuteIntent);
            }
            else {//execute on global level
                APGlobalAPI.getInstance().runScript(javaScript);
            }
        }
    }

    private void doBrowserAction(ActionHandlerDataSource actionHandler) {
        String link = actionHandler.getLink();
        // Opening and analytics are left to URIUtils, which is given the Hotspot category and this
        // helper's analytics path.
        URIUtils.openUrlExternally(APDK.getInstance().getProjectActivity(), link, CATEGORY, mAnalyticsPath);
    }

    private void doPageAction(ActionHandlerDataSource actionHandler) {
        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        // With no project activity, nothing is shown and no analytics event is tracked.
        if (projectActivity != null) {
            String pageId = actionHandler.getLink();
            projectActivity.showPageId(pageId, actionHandler.getAnimationTo(), actionHandler.getAnimationFrom(), true, false);
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Link to Page", mAnalyticsPath);
        }
    }

    private void doOpenAssetAction(ActionHandlerDataSource actionHandler) {

        // A null handler or a blank path returns before the "opening" toast, so the user sees
        // nothing.
        if (actionHandler == null) return;
        if (actionHandler.getAssetPath() == null || actionHandler.getAssetPath().trim().isEmpty()) return;

        String assetPath = actionHandler.getAssetPath();

        GarsaTroProject project = APDK.getInstance().getProject();

        // Shown before the request starts, because the result arrives later through the listener.
        Toast.makeText(Application.getInstance(), R.string.opening_asset, Toast.LENGTH_SHORT).show();
        GarsaTroAPI.getInstance().getAsset(project, assetPath, false, new IAssetListener() {
            @Override
            public void onComplete(AssetDownloadDTO assetInfo) {
                if (assetInfo.isError()) {
                    Toast.makeText(mContext, R.string.error_message_asset_not_available, Toast.LENGTH_SHORT).show();
                }
                else {
                    // A successful download can still yield an empty stored path, and that is
                    // reported with the same "not available" toast.
                    String filePath = APDL.getInstance().getStoredAssetPath(assetInfo.getAssetName(), assetInfo.getAssetVersion());
                    if (TextUtils.isEmpty(filePath)) {
                        Log.w(TAG, "Cannot access the asset, probably SD card is not available");
                        Toast.makeText(mContext, R.string.error_message_asset_not_available, Toast.LENGTH_SHORT).show();
                    } else {

                        // The file is exposed through the content provider's URI rather than its
                        // stored path, and the read grant below lets the receiving app open it.
                        Uri assetUri = AssetContentProvider.getUriForAsset(assetInfo.getAssetName(), assetInfo.getAssetVersion());

                        //open the file
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(assetUri);//content provider uri
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Checking resolveActivity first avoids an ActivityNotFoundException when
                        // no app can view the asset type.
                        if (intent.resolveActivity(mContext.getPackageManager()) != null)
                            mContext.startActivity(intent);
                        else
                            Toast.makeText(mContext, R.string.error_message_no_app_for_asset, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Nullable
    public static String getMimeType(String filePath) {
        String mimeType = null;

        if (!TextUtils.isEmpty(filePath)) {
            int dot = filePath.lastIndexOf(".");
            if (dot != -1) {
                String extension = filePath.substring(dot);
                if (extension.length() > 1) {
                    extension = extension.substring(1);
                }
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null) {
                    extension = extension.toLowerCase(Locale.ENGLISH);
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
        }
        return mimeType;
    }

    private void doSocialAction(final ActionHandlerDataSource actionHandler) {
        // The image path is used only when the handler asks for an image share and a layer was
        // set; every other case shares text.
        if (actionHandler.isImageShare() && mImageLayer != null) {
            final APImageLayer imageLayer = mImageLayer.get();

            if (imageLayer == null) {
                //do default text-based share
                doTextShare(actionHandler);
            } else {
                final Asset imageAsset = imageLayer.getImage();
                if (imageAsset == null) {
                    // A layer with no asset only logs an error, and nothing is shared.
                    if (Log.isLoggable(TAG, Log.ERROR))
                        Log.e(TAG, "Image layer does not have the asset set");
                } else {
                    // The stored-file key comes from the account id plus the asset, and the same
                    // key is used for the content URI in doImageShare.
                    final String imageName = AssetDao.getUniqueAssetId(APDK.getInstance().getAccountId(), imageAsset);
                    String imagePath = APDL.getInstance().getStoredAssetPath(imageName, imageAsset.getVersion());
                    // Not yet stored locally: download first and share from the callback. A
                    // download error ends silently with no toast.
                    if (TextUtils.isEmpty(imagePath)) {
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, "File not stored, downloading...");

                        GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), imageAsset.getPath(), false, new IAssetListener() {
                            @Override
                            public void onComplete(AssetDownloadDTO asset) {
                                if (!asset.isError()) {
                                    String path = APDL.getInstance().getStoredAssetPath(asset.getAssetName(), asset.getAssetVersion());
                                    if (TextUtils.isEmpty(path)) {
                                        //cannot access the file, show the error dialog
                                        Toast.makeText(mContext, mContext.getString(R.string.error_sharing_image), Toast.LENGTH_SHORT).show();
                                    } else {
                                        //perform sharing
                                        doImageShare(imageName, asset.getAssetVersion(), actionHandler);
                                    }
                                }
                            }
                        });

                    } else {
                        //perform sharing
                        doImageShare(imageName, imageAsset.getVersion(), actionHandler);
                    }
                }
            }
        } else {
            //do default text-based share
            doTextShare(actionHandler);
        }
    }

    /**
     * The image is shared by content URI with a read grant. Unlike doTextShare, the recipient
     * extra is set even when getTo() is empty.
     */
    private void doImageShare(String imageName, int imageVersion, ActionHandlerDataSource actionHandler) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri assetUri = AssetContentProvider.getUriForAsset(imageName, imageVersion);

        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, assetUri);

        shareIntent.putExtra("isChildPage", true);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, actionHandler.getSubject());
        shareIntent.putExtra(Intent.EXTRA_TEXT, actionHandler.getBody());
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{actionHandler.getTo()});

        try {
            // A chooser is always shown. The analytics event is tracked only if startActivity does
            // not throw.
            mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.share_with)));
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Share content", mAnalyticsPath);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getString(R.string.error_sharing_image), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().trackError("Failed to share content", e.getMessage());
        }
    }

    private void doTextShare(ActionHandlerDataSource actionHandler) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra("isChildPage", true);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, actionHandler.getSubject());
        shareIntent.putExtra(Intent.EXTRA_TEXT, actionHandler.getBody());
        // The recipient extra is added only when an address is present.
        if (!TextUtils.isEmpty(actionHandler.getTo())) {
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{actionHandler.getTo()});
        }
        try {
            mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.share_with)));
            AnalyticsTracker.getInstance().trackEvent(CATEGORY, "Share content", mAnalyticsPath);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getString(R.string.error_sharing_text), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().trackError("Failed to share content", e.getMessage());
        }
    }

    public void startTimer() {
        // Cancels any earlier schedule first, so repeated calls leave at most one pending AUTO
        // action.
        stopTimer();
        if (mActions != null && mActions.containsKey(ActionTrigger.AUTO)) {
            final ActionDataSource action = mActions.get(ActionTrigger.AUTO);
            // Created on the calling thread, so that thread must have a Looper. The timer's
            // background thread posts through it, and doAction then runs back on the caller's
            // thread.
            final Handler handler = new Handler();
            mTimer = new Timer();
            // Fires once after getWait() milliseconds; it does not repeat.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            doAction(action);
                        }
                    });
                }
            }, action.getWait());

        }
    }

    public void stopTimer() {
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the reference is dropped and
            // startTimer builds a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onDown " + mAnalyticsPath);

        return true; //per documentation, must return true or else onFling will not work
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onSingleTapUp " + mAnalyticsPath);

        if (mActions != null && mActions.containsKey(ActionTrigger.DOUBLE_TAP)) {
            return super.onSingleTapUp(e);

        } else if (mActions != null && mActions.containsKey(ActionTrigger.SINGLE_TAP)) {
            ActionDataSource action = mActions.get(ActionTrigger.SINGLE_TAP);
            doAction(action);
            return true;

        } else if (APDK.getInstance().isCompiledAsPreviewer()) {
            ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
            if (projectActivity != null) projectActivity.toggleActionBarVisibility();

            return true;

        } else {
            return super.onSingleTapUp(e);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onSingleTapConfirmed " + mAnalyticsPath);

        if (mActions != null && mActions.containsKey(ActionTrigger.DOUBLE_TAP)) {
            if (mActions.containsKey(ActionTrigger.SINGLE_TAP)) {
                ActionDataSource action = mActions.get(ActionTrigger.SINGLE_TAP);
                doAction(action);
                return true;

            } else if (APDK.getInstance().isCompiledAsPreviewer()) {
                ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
                if (projectActivity != null) projectActivity.toggleActionBarVisibility();

                return true;

            } else {
                return super.onSingleTapConfirmed(e);
            }
        } else {
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onLongPress " + mAnalyticsPath);
        // The super call comes first; the LONG_PRESS action, if any, runs after it.
        super.onLongPress(e);
        if (mActions != null && mActions.containsKey(ActionTrigger.LONG_PRESS)) {
            ActionDataSource action = mActions.get(ActionTrigger.LONG_PRESS);
            doAction(action);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onFling " + mAnalyticsPath);

        boolean result;
        if (mActions != null && (
                mActions.containsKey(ActionTrigger.SWIPE_DOWN) ||
                mActions.containsKey(ActionTrigger.SWIPE_UP) ||
                mActions.containsKey(ActionTrigger.SWIPE_LEFT) ||
                mActions.containsKey(ActionTrigger.SWIPE_RIGHT))) {

            result = true;

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // A tie, where |diffX| equals |diffY|, is treated as vertical.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        ActionDataSource action = mActions.get(ActionTrigger.SWIPE_RIGHT);
                        doAction(action);
                    } else {
                        ActionDataSource action = mActions.get(ActionTrigger.SWIPE_LEFT);
                        doAction(action);
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        ActionDataSource action = mActions.get(ActionTrigger.SWIPE_DOWN);
                        doAction(action);
                    } else {
                        ActionDataSource action = mActions.get(ActionTrigger.SWIPE_UP);
                        doAction(action);
                    }
                }
            }
        } else {
            result = super.onFling(e1, e2, velocityX, velocityY);
        }
        return result;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onDoubleTap " + mAnalyticsPath);

        boolean result;
        if (mActions != null && mActions.containsKey(ActionTrigger.DOUBLE_TAP)) {
            ActionDataSource action = mActions.get(ActionTrigger.DOUBLE_TAP);
            doAction(action);
            result = true;
        } else {
            result = super.onDoubleTap(e);
        }
        return result;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onScale " + mAnalyticsPath + " " + detector.getScaleFactor());
        float scale = detector.getScaleFactor();
        if (scale > 1.25) {
            if (mActions != null && mActions.containsKey(ActionTrigger.PINCH_OUT)) {
                ActionDataSource action = mActions.get(ActionTrigger.PINCH_OUT);
                doAction(action);
                return true;
            }
        } else if (scale < .75) {
            if (mActions != null && mActions.containsKey(ActionTrigger.PINCH_IN)) {
                ActionDataSource action = mActions.get(ActionTrigger.PINCH_IN);
                doAction(action);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onScaleBegin " + mAnalyticsPath + " " + scaleGestureDetector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "onScaleEnd " + mAnalyticsPath + " " + scaleGestureDetector.getScaleFactor());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;

        if (mScaleGestureDetector != null) {
            if (mScaleGestureDetector.onTouchEvent(event)) {
                result = true;
            }
        }

        if (mGestureDetector != null) {
            if (mGestureDetector.onTouchEvent(event)) {
                result = true;
            }
        }

        return result;
    }
}
