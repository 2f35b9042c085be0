package com.bribetor.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public class LocationUtils {

    /**
     * Whether location is switched on for the device. isLocationEnabled needs API 28; before that
     * location counts as on when the GPS or network provider is enabled.
     */
    public static boolean isLocationServicesAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 28) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks whether to open the location settings. Yes opens them, No runs onNo. The dialog is not
     * cancelable, so one of the two buttons must be chosen.
     */
    public static void promptToOpenLocationSettings(final Activity activity, int icon, String title, String message, final Runnable onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("No", (dialog, id) -> onNo.run());
        AlertDialog alert = builder.create();
        alert.show();
    }
}
