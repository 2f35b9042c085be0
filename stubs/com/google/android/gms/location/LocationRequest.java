// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): how often
// location updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The stand-in always asks the GPS provider, so the priority is not kept. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The time between updates, in milliseconds, passed on to LocationManager. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager takes no fastest interval, so it is not kept. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
