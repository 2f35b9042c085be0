// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model), which comes with
// Google Play services: where the map's camera looks (target), how close (zoom) and which way is
// up (bearing, degrees clockwise from north).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    /** Kept between 0 inclusive and 360 exclusive. */
    public final float bearing;

    private CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        float normalised = bearing % 360;
        if (normalised < 0) {
            normalised += 360;
        }
        this.bearing = normalised;
    }

    public static final class Builder {

        private LatLng target;
        private float zoom;
        private float bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
