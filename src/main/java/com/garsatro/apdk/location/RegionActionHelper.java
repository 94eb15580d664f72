/*
 * Runs a region's action once its enter or exit is reported: triggerRegionAction wraps the checks
 * and the action in a Runnable, run at once or posted to the main thread after a delay. The
 * trigger options are checked first, then the one-time key, which takeOneTimeKey tracks in private
 * SharedPreferences under "account/project/key" so it holds across runs. A trigger that passes
 * shows the local notification when the action has one, else opens its URL; with neither, nothing
 * happens.
 */
package com.garsatro.apdk.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.util.NotificationsHelper;

import java.util.Calendar;

/**
 * Runs the action of a region (geofence or beacon region) that was entered or exited.
 */
public class RegionActionHelper {

    private static final String TAG = "RegionActionHelper";
    /**
     * Times (ms) at which one-time keys last triggered, per account and project.
     */
    private static final String ONE_TIME_PREFS = "apdk_region_one_time_keys";

    /**
     * Applies the trigger options to a transition ("enter"/"exit") and, when they pass, shows the
     * region's local notification or opens its URL, after the given delay (ms).
     */
    public static void triggerRegionAction(final String accountId, final String projectId, final String regionId,
                                           final RegionAction action, final RegionTriggerOptions options,
                                           final String direction, long delay) {
        Runnable trigger = new Runnable() {
            @Override
            public void run() {
                // The time is read when the Runnable runs, so a delayed trigger is judged at the
                // moment it fires. Null options skip both this check and the one-time key.
                if (options != null && !options.matches(direction, Calendar.getInstance())) {
                    Log.i(TAG, "Region " + regionId + " " + direction + " outside its trigger options");
                    return;
                }
                Context context = Application.getInstance();
                // The key is checked after the options, so a transition outside the options does
                // not use it up.
                if (options != null && !TextUtils.isEmpty(options.getOneTimeKey())
                        && !takeOneTimeKey(context, accountId + "/" + projectId + "/" + options.getOneTimeKey(),
                                           options.getOneTimeReset())) {
                    Log.i(TAG, "Region " + regionId + " already triggered for key " + options.getOneTimeKey());
                    return;
                }
                // A notification takes precedence over a URL when the action has both.
                if (action.hasNotification()) {
                    showNotification(context, accountId + "/" + projectId + "/" + regionId, action);
                } else if (!TextUtils.isEmpty(action.getUrl())) {
                    openUrl(context, action.getUrl());
                }
            }
        };
        // With a zero or negative delay the action runs synchronously on the caller's thread.
        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(trigger, delay);
        } else {
            trigger.run();
        }
    }

    /**
     * True (and the key is marked) when the key never triggered or its last trigger is more than
     * resetSeconds ago (resetSeconds > 0).
     */
    private static boolean takeOneTimeKey(Context context, String key, int resetSeconds) {
        SharedPreferences prefs = context.getSharedPreferences(ONE_TIME_PREFS, Context.MODE_PRIVATE);
        // Example with resetSeconds 3600: a key marked 1800 s ago gives 1,800,000 < 3,600,000 ms
        // and returns false; after 4000 s it is marked again and returns true. The 1000L keeps the
        // product in long.
        long now = System.currentTimeMillis();
        if (prefs.contains(key)) {
            long last = prefs.getLong(key, 0L);
            // A resetSeconds of 0 or below means a key, once marked, never triggers again.
            if (resetSeconds <= 0 || now - last < resetSeconds * 1000L) {
                return false;
            }
        }
        // apply writes to disk asynchronously, but the new value is visible at once to the next
        // call.
        prefs.edit().putLong(key, now).apply();
        return true;
    }

    private static void showNotification(Context context, String notificationKey, RegionAction action) {
        Intent intent = new Intent(context, ProjectActivity.class);
        // The project extras come from the action itself, not from the accountId and projectId the
        // trigger was called with.
        intent.putExtra("account", action.getAccountId());
        intent.putExtra("projectId", action.getProjectId());
        if (action.getPageId() != null) {
            intent.putExtra("pageId", action.getPageId());
            intent.putExtra("gotolaunch", true);
        }
        boolean isReleased = APDK.getInstance().isReleased();
        intent.putExtra("isReleased", isReleased);
        intent.putExtra("enableAnalytics", isReleased);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The same account/project/region always yields the same id, so a new trigger replaces
        // that region's earlier notification; it is also the PendingIntent request code, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        int notificationId = notificationKey.hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags);

        NotificationsHelper.checkOrCreateChannel(context);
        Notification notification = new NotificationCompat.Builder(context, NotificationsHelper.NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(action.getTitle())
                .setContentText(action.getText())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the activity is started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity found for region URL " + url);
        }
    }
}
