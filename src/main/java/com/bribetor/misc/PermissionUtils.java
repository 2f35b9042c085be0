package com.bribetor.misc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * The runtime permissions the app needs before it can start location updates.
 */
public class PermissionUtils {

    /**
     * Returns the first required permission the activity does not hold, or null when it holds
     * them all.
     */
    public static String checkHasPermissions(Activity activity) {
        for (String permission : getRequiredPermissions(activity)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return permission;
            }
        }
        return null;
    }

    /**
     * The fused location client needs fine location.
     */
    public static String[] getRequiredPermissions(Activity activity) {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
