// Stand-in for Google Play services' LocationServices (com.google.android.gms.location): the entry
// point to the location stand-ins.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();

    /** Answers the GPS provider's last known fix through the client's context. */
    public static final FusedLocationProviderApi FusedLocationApi = client ->
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
