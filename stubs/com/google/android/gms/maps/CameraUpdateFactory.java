// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), which comes with
// Google Play services: makes the camera changes GoogleMap.animateCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on latLng at the given zoom, keeping the bearing. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(zoom)
                        .bearing(current.bearing)
                        .build();
            }
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return cameraPosition;
            }
        });
    }

    /**
     * Centres on the bounds' centre, north up, at the zoom that fits the bounds in the map view
     * less padding pixels on each side. Applying it throws IllegalStateException when the padding
     * leaves no room, which includes a map view that has not been laid out yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                int roomX = width - 2 * padding;
                int roomY = height - 2 * padding;
                if (roomX <= 0 || roomY <= 0) {
                    throw new IllegalStateException("Map view of " + width + "x" + height
                            + " px has no room for the bounds after " + padding + " px padding");
                }
                LatLng center = bounds.getCenter();
                double spanLongitude = bounds.northeast.longitude - bounds.southwest.longitude;
                if (spanLongitude < 0) {
                    spanLongitude += 360;
                }
                // The centre is half way in latitude, not in projected y, so the taller half
                // decides the height needed.
                double centerY = WebMercator.worldY(center.latitude);
                double halfHeight = Math.max(
                        Math.abs(WebMercator.worldY(bounds.northeast.latitude) - centerY),
                        Math.abs(WebMercator.worldY(bounds.southwest.latitude) - centerY));
                double worldWidth = spanLongitude / 360 * WebMercator.WORLD_SIZE;
                double worldHeight = 2 * halfHeight;
                double scale = Math.min(roomX / worldWidth, roomY / worldHeight);
                float zoom = (float) (Math.log(scale) / Math.log(2));
                return new CameraPosition.Builder()
                        .target(center)
                        .zoom(zoom)
                        .bearing(0)
                        .build();
            }
        });
    }
}
