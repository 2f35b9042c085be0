package com.bribetor.commonutils;

import android.location.Location;
import android.os.Bundle;

/**
 * Common methods we implement in the location activities
 */
public interface ILocationsActivity {

	/**
	 * Called by ActivityHelper. onStarted comes before onConnected, and onLocationChanged can
	 * receive null.
	 */
	public void onConnected(Bundle bundle);
	public void onLocationChanged(Location location);
	public void onStarted();
	public void mapIsReady();
	/** Respond to reading from compass **/
	void bearingUpdated(float orientation, int bearingAccuracy);

}//ILocationsActivity
