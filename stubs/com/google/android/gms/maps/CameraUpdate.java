// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which comes with Google
// Play services: a camera change made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        /**
         * Gives the camera after the change, from the present camera and the map view's size in
         * pixels. Throws IllegalStateException when the change cannot be made at that size.
         */
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        return change.apply(current, width, height);
    }
}
