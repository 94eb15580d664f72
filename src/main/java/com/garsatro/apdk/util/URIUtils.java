/*
 * Splits java.net.URI paths and queries into plain strings and opens URLs outside the app. tel:
 * links go to the phone helper and everything else to any activity that can view them, with
 * analytics for each outcome.
 */
package com.garsatro.apdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.garsatro.apdk.R;
import com.garsatro.apdk.models.AnalyticsTracker;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class URIUtils {

    private static final String TAG = "URIUtils";

    @NotNull
    public static List<String> getPathSegments(@NotNull URI uri) {
        String path = uri.getPath();
        List<String> segments = new LinkedList<>();
        // A path shorter than two characters, such as "/" or empty, gives no segments; otherwise
        // the leading slash is cut and the rest split, so "/a/b/" gives ["a", "b"] because split
        // drops trailing empty strings.
        if (path != null && path.length() >= 2) {
            Collections.addAll(segments, path.substring(1).split("/"));
        }
        return segments;
    }

    @NotNull
    public static String getQueryParameter(@NotNull URI url, @NotNull String attributeName) {
        // getQuery returns the decoded query, so encoded separators are split like real ones; the
        // first matching token wins, and an absent key gives "" just like an empty value.
        String query = url.getQuery();
        if (query != null && !query.isEmpty()) {
            String[] tokens = query.split("&");
            for (String token : tokens) {
                if (token.startsWith(attributeName + "=")) {
                    String[] segments = token.split("=", 2);
                    // Everything after the first "=" is returned, e.g. "a=x=y" gives "x=y".
                    return segments.length < 2 ? "" : segments[1];
                }
            }
        }
        return "";
    }

    public static void openUrlExternally(Activity activity, String urlString, String category, String analyticsPath) {

        if (activity == null || urlString == null || urlString.isEmpty()) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Invalid params");
            return;
        }

        Uri uri = Uri.parse(urlString);
        // The prefix check is case-sensitive on the raw string, so "TEL:" takes the view intent
        // path instead.
        if(urlString.startsWith("tel:")){
            PhoneCallsHelper.makePhoneCall(activity, uri, category, analyticsPath);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            if (i.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(i);
                AnalyticsTracker.getInstance().trackEvent(category, "Open URL in browser", analyticsPath);
            } else {

                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "No activity found for this URI");

                Toast.makeText(activity, R.string.error_message_no_app_for_url, Toast.LENGTH_SHORT).show();
                AnalyticsTracker.getInstance().trackError("Failed to open browser", "Cannot resolve activity");
            }
        }
    }
}
