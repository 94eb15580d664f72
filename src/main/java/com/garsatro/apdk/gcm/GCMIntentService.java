package com.garsatro.apdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.util.NotificationsHelper;
import com.google.android.gms.gcm.GcmListenerService;
import com.rollbar.android.Rollbar;

import java.util.Random;

/**
 * Handles the received push notifications and determines whether it should be
 * presented to the user.
 */
public class GCMIntentService extends GcmListenerService {

    private static final String TAG = "GCMIntentService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Received push notification");
        }

        // Messages without a sender, or from any sender other than R.string.gcm_sender_id, are dropped silently
        // with no logging or tracking.
        if (from == null || !from.equals(getString(R.string.gcm_sender_id)))
            return;

        String notificationMessage = data.getString("message");

        // A null or empty "message" shows nothing. It is reported to Rollbar only when Rollbar is
        // initialised, and always to analytics.
        if (TextUtils.isEmpty(notificationMessage)) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Omitting push notification since it doesn't have any message");
            }
            if (Rollbar.isInit()) {
                Rollbar.reportMessage("Received push notification without any message");
            }
            AnalyticsTracker.getInstance().trackError("Invalid Push Notification", "No message specified");
            return;
        }

        Random random = new Random();
        String timestamp = data.getString("timestamp");
        int notifId;

        // With no timestamp, or one that doesn't parse, the id is random, so the notification
        // never replaces an earlier one.
        if (timestamp == null) {
            notifId = random.nextInt();
        } else {
            try {
                // The fraction is truncated, so "1234.9" gives id 1234. Values above 2147483647,
                // such as 1.5e12, clamp to Integer.MAX_VALUE, so such notifications share one id.
                notifId = Double.valueOf(Double.parseDouble(timestamp)).intValue();
            } catch (NumberFormatException e) {
                notifId = random.nextInt();
            }
        }

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Got push notification: " + notifId);
        }

        // Creates an explicit intent for ProjectActivity in your app
        Intent resultIntent = new Intent(this, ProjectActivity.class);
        Bundle extras = new Bundle();
        String released = data.getString("released");
        // Only the exact lowercase string "true" counts. The same flag also turns analytics on.
        boolean isReleased = released != null && released.equals("true");
        extras.putString("account", data.getString("accountId"));
        extras.putString("projectId", data.getString("appId"));
        String pageId = data.getString("apPageId");
        // The launch-page jump is requested only when a page id is present.
        if (pageId != null) {
            extras.putString("pageId", pageId);
            extras.putBoolean("gotolaunch", true);
        }
        extras.putBoolean("isReleased", isReleased);
        extras.putBoolean("enableAnalytics", isReleased);
        resultIntent.putExtras(extras);

        // This ensures that navigating backward from the Activity leads out of
        // the app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent
        stackBuilder.addParentStack(ProjectActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // The notification id as request code gives each notification its own PendingIntent.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notifId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Make sure that the notification channel has been already created
        NotificationsHelper.checkOrCreateChannel(getApplicationContext());

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "GarsaTroNotificationChannel")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(data.getString("name"))
                .setContentText(notificationMessage)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setCategory("msg")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(Color.GREEN, 300, 100)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Posting with an id already in use replaces that notification.
            mNotificationManager.notify(notifId, notification);
        }

        // This is tracked even when the notification manager is unavailable and nothing was shown.
        AnalyticsTracker.getInstance().trackEvent("Push Notification Received", "Link to Page", "");
    }
}
