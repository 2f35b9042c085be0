// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), which comes with
// Google Play services: told when a MapFragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
