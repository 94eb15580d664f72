package com.garsatro.apdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.garsatro.apdk.R;
import com.garsatro.apdk.models.AnalyticsTracker;

/**
 * Opens the dialer for tel: links.
 */
public class PhoneCallsHelper {

    private static final String TAG = "PhoneCallsHelper";

    /**
     * Shows the dialer with the number of telUri filled in; the user starts the call, so no
     * CALL_PHONE permission is needed.
     */
    public static void makePhoneCall(Activity activity, Uri telUri, String analyticsCategory, String analyticsPath) {
        if (activity == null || telUri == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Invalid params");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            AnalyticsTracker.getInstance().trackEvent(analyticsCategory, "Make phone call", analyticsPath);
        } else {
            Toast.makeText(activity, R.string.error_message_no_app_for_url, Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().trackError("Failed to make phone call", "Cannot resolve activity");
        }
    }
}
