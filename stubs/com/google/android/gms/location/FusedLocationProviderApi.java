// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location):
// the older, GoogleApiClient-based location API.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** The last known fix, or null when there is none. */
    Location getLastLocation(GoogleApiClient client);
}
