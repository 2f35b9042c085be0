// Part of the stand-in for Google Maps (com.google.android.gms.maps), which comes with Google Play
// services: the Web Mercator projection the stand-in map uses. World coordinates are pixels at
// zoom 0, where the whole world is WORLD_SIZE pixels square with north-west at (0, 0); at zoom z
// every length is 2^z times larger.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class WebMercator {

    static final double WORLD_SIZE = 256;
    /** Beyond this latitude the square Web Mercator world ends. */
    private static final double MAX_LATITUDE = 85.05112878;
    /** WGS 84 equatorial radius in metres, the sphere Web Mercator uses. */
    private static final double EARTH_RADIUS = 6378137;

    private WebMercator() {
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * WORLD_SIZE;
    }

    static double worldY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_SIZE;
    }

    static LatLng fromWorld(double x, double y) {
        double longitude = x / WORLD_SIZE * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD_SIZE))));
        return new LatLng(latitude, longitude);
    }

    /** Zoom-0 world pixels per metre on the ground at the given latitude. */
    static double worldPixelsPerMetre(double latitude) {
        return WORLD_SIZE / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude)));
    }

    /** The x distance from one world x to another, the short way round the world. */
    static double wrappedDeltaX(double fromX, double toX) {
        double delta = (toX - fromX) % WORLD_SIZE;
        if (delta >= WORLD_SIZE / 2) {
            delta -= WORLD_SIZE;
        } else if (delta < -WORLD_SIZE / 2) {
            delta += WORLD_SIZE;
        }
        return delta;
    }
}
