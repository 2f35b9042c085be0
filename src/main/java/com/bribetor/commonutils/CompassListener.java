package com.bribetor.commonutils;

/**
 * Receives each compass update, with the orientation in degrees or -1.
 */
public interface CompassListener {

	// received new bearing
	public void bearingUpdated(float orientation, int bearingAccuracy);
	
}//CompassListener
