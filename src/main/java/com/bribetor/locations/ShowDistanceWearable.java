package com.bribetor.locations;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.bribetor.commonutils.MapRenderer;
import com.bribetor.commonutils.ValidationException;

/** Show distance relative to a location
 * 
 *
 */
public class ShowDistanceWearable extends BaseActivityWearable {

	private TextView distance;
	/**
	 * -1 means there is no earlier reading yet. It is passed as-is on the first fix.
	 */
	private float prevDistanceToLocation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_distance);
		distance = (TextView)findViewById(R.id.distance);
		
		try {
			// Extract the location name
			extractLocation();
		}catch(ValidationException e) {
			Log.e("Locations","Error extracting location");
		}
		
		super.onCreate(savedInstanceState);		
		
	}


	@Override
	public void bearingUpdated(float bearing, int bearingAccuracy) {  
	    super.bearingUpdated(bearing, bearingAccuracy);	
	}

	/** Store the new location
	 * 
	 *@param location location indicates the new location
	 */
	@Override
	public void onLocationChanged(final Location location) {
		Log.i("Locations","Location changed to " + location);
		if (location != null) showDistanceToTarget(location);
	}
	
	/** Show the distance to the target
	 * 
	 * @param location
	 */
	private void showDistanceToTarget(Location location) {
		
		// Gives the distance in metres.
		float distanceBetween = location.distanceTo(selectedLocation);
		distance.setText(MapRenderer.formatDistanceToLocation(distanceBetween,prevDistanceToLocation,false));
		// Kept so the next update can be compared with this one.
		prevDistanceToLocation = distanceBetween;
	
	}


    
}
