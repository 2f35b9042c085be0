// Stand-in for Google Play services' DataEventBuffer (com.google.android.gms.wearable): the data
// item changes passed to WearableListenerService.onDataChanged. The stand-in data layer carries
// messages only, so none is ever made.
package com.google.android.gms.wearable;

public class DataEventBuffer {
}
