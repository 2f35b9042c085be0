// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the
// outcome of connecting to Play services. The stand-in services are part of the app, so only
// success is ever reported.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
