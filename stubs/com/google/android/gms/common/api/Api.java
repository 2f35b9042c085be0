// Stand-in for Google Play services' Api (com.google.android.gms.common.api): names an API to add
// to a GoogleApiClient. The stand-ins need no setup per API, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
