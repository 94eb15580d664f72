/*
 * Turns an incoming link into a project launch. onCreate shows a cancelable progress dialog and
 * passes the intent's URI to downloadShareLinkData, which asks the API to resolve the link into a
 * map of extras. A "uri" key triggers a GET whose response fills the account, project, name and
 * released fields and opens showOpenDialog. An "error" key goes straight to the error callback,
 * and any other result is copied into a ProjectActivity intent. From the dialog the user picks
 * installShortcut, which fetches the project icon and broadcasts a launcher shortcut before
 * opening the project, or openProject, or cancel; the fields filled from the response are what
 * both launch intents carry.
 */
package com.garsatro.apdk.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.garsatro.apdk.R;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.ProjectLayoutInfo;
import com.garsatro.apdk.models.ShareLinkDataResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.downloadlibrary.HttpMethod;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Activity launched for a share link. It resolves the link from the intent data and either
 * opens the project directly or downloads the share link data and offers to open the project
 * or create a shortcut for it.
 */
public class ShareLinkLaunchActivity extends GarsaTroActivity {

    private static final String TAG = ShareLinkLaunchActivity.class.getSimpleName();

    /**
     * Shared by every step: replaced by installShortcut, set to null when cancelled or after
     * dismissal in several callbacks, and checked for null before it is dismissed.
     */
    private ProgressDialog mProgress = null;
    /**
     * These four stay null or false until a successful share link response fills them; openProject
     * and installShortcut put them into the launch intent.
     */
    private String mAccountId = null;
    private String projectId = null;
    private String mProjectName = null;
    private boolean mIsReleased = false;


    /**
     * A missing URI shows an error toast and finishes without setting any content view. Otherwise
     * an empty View becomes the content and the progress dialog stays up while the link resolves;
     * cancelling that dialog finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();

        if(data == null){
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "URI cannot be null");
            }
            Toast.makeText(this, getString(R.string.share_error_loading_project), Toast.LENGTH_SHORT).show();
            this.finish();
        }else{
            View v = new View(this);
            setContentView(v);

            mProgress = new ProgressDialog(this);
            mProgress.setTitle(getString(R.string.share_intent_title));
            mProgress.setMessage(getString(R.string.share_loading_message));
            mProgress.setCancelable(true);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mProgress = null;
                    ShareLinkLaunchActivity.this.finish();
                }
            });
            mProgress.show();

            downloadShareLinkData(data);
        }
    }

    /**
     * Dismisses the progress dialog when the activity stops, so the dialog is not left attached to
     * a window that is going away.
     */
    @Override
    public void onStop(){
        if(mProgress != null){
            mProgress.dismiss();
            mProgress = null;
        }

        super.onStop();
    }

    /**
     * Returns true without adding any items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Install the shortcut
     */
    private void installShortcut(){
        // Icon download callback. An error result or bytes that don't decode to an image show the
        // error toast and finish; otherwise the icon is scaled to the launcher icon size and used
        // for the shortcut.
        IAssetListener shortcutListener = new IAssetListener() {
            @Override
            public void onComplete(AssetDownloadDTO dto) {
                if(dto.isError()){

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, dto.getAssetError().name());
                    }

                    Toast.makeText(ShareLinkLaunchActivity.this, getString(R.string.share_error_loading_project), Toast.LENGTH_SHORT).show();
                    if(mProgress != null)
                        mProgress.dismiss();
                    ShareLinkLaunchActivity.this.finish();
                }else{
                    // decodeByteArray returns null for bytes that are not an image, and the null
                    // check below catches that case.
                    Bitmap iconBitmap = BitmapFactory.decodeByteArray(dto.getData(), 0, dto.getData().length);

                    // Serves twice, as the shortcut's target and for the immediate launch.
                    // NEW_TASK lets the launcher start it from the shortcut as a task of its own.
                    Intent openProjectIntent = new Intent(getApplicationContext(), ProjectActivity.class);
                    openProjectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openProjectIntent.putExtra("account", mAccountId);
                    openProjectIntent.putExtra("projectId", projectId);
                    openProjectIntent.putExtra("isReleased", mIsReleased);
                    openProjectIntent.putExtra("enableAnalytics", true);

                    // Get the proper icon size
                    int iconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

                    if(iconBitmap == null){
                        Toast.makeText(ShareLinkLaunchActivity.this, getString(R.string.share_error_loading_project), Toast.LENGTH_SHORT).show();
                        if(mProgress != null)
                            mProgress.dismiss();
                        ShareLinkLaunchActivity.this.finish();
                        return;
                    }

                    // Scaled square to app_icon_size pixels, with filtering; for example, a
                    // 512x512 icon with a 48 px dimension becomes 48x48.
                    iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true);

                    // Create the intent for install shortcut
                    Intent shortcutIntent = new Intent();
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, openProjectIntent);
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mProjectName);
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
                    // The launcher install broadcast: the target intent, the name and the bitmap
                    // travel as the standard shortcut extras.
                    shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    Context context = getApplicationContext();
                    assert context != null;
                    context.sendBroadcast(shortcutIntent);

                    // Open the project as well
                    startActivity(openProjectIntent);
                    if(mProgress != null)
                        mProgress.dismiss();
                    ShareLinkLaunchActivity.this.finish();
                }
            }
        };

        // Requests the project's icon. The result arrives in shortcutListener above, which
        // dismisses the dialog created next and finishes the activity.
        GarsaTroAPI.getInstance().getProjectIcon(mAccountId, projectId, 0, false, shortcutListener);

        // A fresh dialog replaces the field, because the first one was dismissed and cleared when
        // the share link response arrived.
        mProgress = new ProgressDialog(this);
        mProgress.setTitle(getString(R.string.share_intent_title));
        mProgress.setMessage(getString(R.string.share_loading_message));
        mProgress.setCancelable(true);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mProgress = null;
                ShareLinkLaunchActivity.this.finish();
            }
        });
        mProgress.show();
    }

    /**
     * Open the project via intent
     */
    private void openProject(){
        // NEW_TASK together with CLEAR_TASK makes ProjectActivity the root of a fresh task.
        Intent openProjectIntent = new Intent(this, ProjectActivity.class);
        openProjectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Set up the necessary extras
        Bundle projectBundle = new Bundle();
        // The same keys as the shortcut target: account, projectId and isReleased from the
        // response, with enableAnalytics always true.
        projectBundle.putString("account", mAccountId);
        projectBundle.putString("projectId", projectId);
        projectBundle.putBoolean("isReleased", mIsReleased);
        projectBundle.putBoolean("enableAnalytics", true);

        // Load the project
        openProjectIntent.putExtras(projectBundle);
        startActivity(openProjectIntent);
        if(mProgress != null)
            mProgress.dismiss();
        ShareLinkLaunchActivity.this.finish();
    }

    /**
     * Resolves the share link and either downloads its data from the GarsaTro API to show the
     * open dialog, or opens the project directly.
     */
    private void downloadShareLinkData(Uri uri){

        // The callbacks hold the activity only weakly; if the activity has already been collected
        // when the download ends, they do nothing.
        final WeakReference<ShareLinkLaunchActivity> activityRef = new WeakReference<ShareLinkLaunchActivity>(this);
        JsonDownloadReady<ShareLinkDataResponse> listener = new JsonDownloadReady<ShareLinkDataResponse>() {
            @Override
            public void onResponse(@Nullable ShareLinkDataResponse response) {
                ShareLinkLaunchActivity activity = activityRef.get();
                if(activity != null){
                    // Success needs a non-null response whose getSuccess is true; anything else
                    // shows the error toast and finishes.
                    if(response != null && response.getSuccess()) {
                        activity.mAccountId = response.getAccountId();
                        activity.projectId = response.getProjectId();
                        activity.mProjectName = response.getProjectName();
                        // A missing type counts as released, and so does the exact value "live";
                        // any other string gives false.
                        activity.mIsReleased = response.getType() == null || response.getType().equals("live");

                        if (activity.mProgress != null) {
                            activity.mProgress.dismiss(); activity.mProgress = null;
                        }
                        // The progress dialog is closed before the choice dialog appears.
                        activity.showOpenDialog(response);
                    }else{
                        Toast.makeText(activity, R.string.share_error_loading_project, Toast.LENGTH_SHORT).show();
                        if(mProgress != null)
                            mProgress.dismiss();
                        activity.finish();
                    }
                }
            }
        };

        // Logs the message, closes the progress dialog, shows the toast and finishes. It is also
        // called directly below for errors found while the link is resolved.
        DownloadErrorCallback errorListener = new DownloadErrorCallback(this) {
            @Override
            public void downloadError(byte[] dataBytes, AssetError assetError, String errorString, int httpCode, String contentType) {
                Log.e(TAG, errorString);

                ShareLinkLaunchActivity activity = activityRef.get();
                if(activity != null){
                    if (activity.mProgress != null) {
                        activity.mProgress.dismiss(); activity.mProgress = null;
                    }

                    Toast.makeText(activity, activity.getString(R.string.share_error_loading_project), Toast.LENGTH_SHORT).show();
                    if(mProgress != null)
                        mProgress.dismiss();
                    activity.finish();
                }
            }
        };

        // Get Data from Share Link URL
        Map<String,Serializable> extras = GarsaTroAPI.getInstance().getShareLinkData(uri.toString());
        if(extras.get("uri") != null){
            String requestUrl = (String)extras.get("uri");
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "GET " + requestUrl);
            }

            // A plain GET of the resolved URL; the result arrives in listener or errorListener.
            APDL.getInstance().downloadUrl(requestUrl, HttpMethod.HTTP_GET, null, listener, errorListener, null);
        }else if(extras.get("error") != null){
            AssetError error = (AssetError)extras.get("error");
            String message = (String)extras.get("errorString");
            // Error extras go through the same callback with an empty body and HTTP 403, so the
            // user sees the same toast as for a failed download.
            errorListener.downloadError(new byte[0], error, message, HttpURLConnection.HTTP_FORBIDDEN, "text/plain");
        }else{
            // With neither key present, the extras are the launch parameters themselves. They are
            // copied into the intent one by one, and the project opens without the choice dialog.
            Intent openProjectIntent = new Intent(this, ProjectActivity.class);
            openProjectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            for(Map.Entry<String,Serializable> entry : extras.entrySet()){
                openProjectIntent.putExtra(entry.getKey(), entry.getValue());
            }

            // Load the project
            startActivity(openProjectIntent);
            if(mProgress != null)
                mProgress.dismiss();
            ShareLinkLaunchActivity.this.finish();
        }
    }

    /**
     * Displays an open dialog for the share link, which calls one of the following methods:
     * {@link ShareLinkLaunchActivity#installShortcut} or {@link ShareLinkLaunchActivity#openProject}
     */
    private void showOpenDialog(ShareLinkDataResponse data){
        // The title is the project name; the buttons depend on whether the project has a layout
        // for this device.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(data.getProjectName());

        HashMap<String,ProjectLayoutInfo> layoutTypes = data.getLayoutTypes();
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();

        // Layout keys are the device type followed by p for portrait or l for landscape; for
        // example, a device type value X is looked up as Xp and Xl.
        String portraitType = deviceType.getDeviceType() + "p";
        String landscapeType = deviceType.getDeviceType() + "l";

        // Check if the project has a layout for this device type in either orientation
        if(!layoutTypes.keySet().contains(portraitType) && !layoutTypes.keySet().contains(landscapeType)){
            builder.setMessage(String.format(getString(R.string.share_error_not_available), deviceType.getDeviceTypeName()));
            builder.setNegativeButton(R.string.share_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ShareLinkLaunchActivity.this.finish();
                }
            });
            builder.show();
        }else {
            // Create shortcut
            builder.setPositiveButton(R.string.share_button_create_shortcut, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    installShortcut();
                    dialogInterface.dismiss();
                }
            });

            // Open
            builder.setNeutralButton(R.string.share_button_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openProject();
                    dialogInterface.dismiss();
                }
            });

            builder.setNegativeButton(R.string.share_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ShareLinkLaunchActivity.this.finish();
                }
            });

            // Only the Cancel button finishes the activity directly; the other two buttons hand
            // over to installShortcut or openProject.
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
}
