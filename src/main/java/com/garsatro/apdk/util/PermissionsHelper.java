package com.garsatro.apdk.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.garsatro.apdk.Application;

public class PermissionsHelper {

    /**
     * Returns true only if the permission is already granted. Otherwise it shows the rationale
     * toast when the system advises it, starts a request when an activity is given, and returns
     * false. The outcome then arrives with requestCode. rationaleResId is a string resource id.
     */
    public static boolean checkPermissions(@Nullable Activity fromActivity, String permissionString, int rationaleResId, int requestCode) {
        // Checks against the application context, so this works even when fromActivity is null.
        if (ContextCompat.checkSelfPermission(Application.getInstance(), permissionString) != PackageManager.PERMISSION_GRANTED) {

            if (fromActivity != null && ActivityCompat.shouldShowRequestPermissionRationale(fromActivity, permissionString)) {
                Toast.makeText(fromActivity, rationaleResId, Toast.LENGTH_LONG).show();
            }

            if (fromActivity != null) {
                ActivityCompat.requestPermissions(fromActivity, new String[]{permissionString}, requestCode);
            }

            return false;
        } else {
            return true;
        }
    }

    public static boolean checkPermission(String permissionString) {
        return ContextCompat.checkSelfPermission(Application.getInstance(), permissionString) == PackageManager.PERMISSION_GRANTED;
    }
}
