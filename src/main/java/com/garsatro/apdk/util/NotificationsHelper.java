/*
 * Creates the app's single notification channel on Android O and later, named after the app and
 * with lights and vibration on. A static flag makes later calls do nothing once the channel has
 * been created in this process.
 */
package com.garsatro.apdk.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.garsatro.apdk.R;

public class NotificationsHelper {

    public static final String NOTIFICATION_CHANNEL = "GarsaTroNotificationChannel";

    private static boolean channelCreated = false;

    public static void checkOrCreateChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {

            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);

            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
                // The flag is set only after the manager was found, so a null manager lets the
                // next call try again.
                channelCreated = true;
            }
        }
    }
}
