// Stand-in for Google Places' Places (com.google.android.libraries.places.api), which sends
// searches to a Google server: here the searches go to the device's Geocoder, so no API key is
// used. Only whether initialize has been called is kept.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static volatile boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
