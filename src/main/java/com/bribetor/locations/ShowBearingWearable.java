/*
 * Shows a single bearing view pointing toward the selected location on a swipe-dismissable screen.
 * The layout is set and the location extracted before super.onCreate, and the view is built later
 * in onStarted. Compass updates always redraw it, while location updates redraw it only when no
 * compass is available. A long press opens MapMenu, whose result either finishes the activity or
 * changes the bearing mode.
 */
package com.bribetor.locations;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.wear.widget.SwipeDismissFrameLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bribetor.commonutils.BearingView;
import com.bribetor.commonutils.CompassBearing;
import com.bribetor.commonutils.ValidationException;

/** Show a compass bearing relative to a location
 * 
 *
 */
public class ShowBearingWearable extends BaseActivityWearable  {

    /**
     * Null until onStarted builds it, so extractLocation and the callbacks check it first.
     */
    private BearingView bearingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    
		// The layout must be set before the lookup of the swipe container below.
		setContentView(R.layout.frameview_bearing);

		try {
			// Extract the location name
			extractLocation();
		}catch(ValidationException e) {
			// Only logged, so the screen still opens even if the message is bad.
			Log.e("Locations","Error extracting location");
		}
		
	    // Close the activity when swiped away
    	SwipeDismissFrameLayout layout = findViewById(R.id.root_container_bearing);
	    layout.addCallback(new SwipeDismissFrameLayout.Callback() {
	
	        @Override
	        public void onDismissed(SwipeDismissFrameLayout layout) {
	            finish();
	        }
	    });
	    
		// Runs last, after the layout, the location fields and the swipe callback are in place.
		super.onCreate(savedInstanceState);		
		
		Toast.makeText(this, "Long press for menu",Toast.LENGTH_SHORT).show();

	}
	
	@Override
	public void onStarted() {	
	    super.onStarted();
	    
	    Log.i("Locations","doStart");
	    try {
	        // The inset listener only passes the insets to the top layout and returns them
	        // unchanged otherwise.
	        final FrameLayout topFrameLayout = (FrameLayout)findViewById(R.id.root_container_bearing);
	        topFrameLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
	            @Override
	            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
	                // Apply the insets to the top frame layout
	                insets = topFrameLayout.onApplyWindowInsets(insets);
	                return insets;
	            }
	        });
	        
	        //This view shows the bearing
			bearingView = new BearingView(this, activityHelper,selectedLocation,selectedLocationName,1.5f,20,true);
	        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	        // Index 0 inserts the bearing view beneath any children the layout already has.
	        topFrameLayout.addView(bearingView,0,flp);
	        
	        bearingView.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {  
	            	openMapMenu();
	          		return true;
	            }});
	        
			// Runs again now that bearingView exists, so the bearing mode from the message is
			// applied to it.
			extractLocation();
		} catch (Exception e) {
			activityHelper.handleException(e, this);
		}
	}

	/** Show the map menu
	 * 
	 */
	private void openMapMenu() {

        Intent intent = new Intent(this, MapMenu.class);
        intent.putExtra("Source",getClass().getName());
        // No map mode is sent and the centre mode is -1, because this screen has no map.
        intent.putExtra("centreMode", -1);
        intent.putExtra("bearingMode", bearingView.getBearingMode());
        startActivityForResult(intent,MAP_MENU);
	}

    @Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
   		// If the menu is cancelled, nothing changes.
   		if(resultCode !=Activity.RESULT_OK) {
   			return;
   		}
    	switch(requestCode){
    		case MAP_MENU:
    		// Close the compass activity
    		if("true".equals(data.getExtras().getString("ExitMap"))) {
    			finish();
    			return;
    		}
    		
    		// Update the bearing mode
    		int bearingMode = data.getExtras().getInt("bearingMode");
    		
    		// Only the bearing mode matters here; any map or centre mode in the result is ignored.
    		bearingView.setBearingMode(bearingMode);
    		break;
    	}
	}
    
	/** Invalidate and reset the bearing view
	 * 
	 */
	@Override
	public void bearingUpdated(float bearing, int bearingAccuracy) {  
	    super.bearingUpdated(bearing, bearingAccuracy);	

        if (bearingView != null) {
	    	bearingView.invalidate();
	    }
	}

	/** Store the new location
	 * 
	 *@param location location indicates the new location
	 */
	@Override
	public void onLocationChanged(final Location location) {

		super.onLocationChanged(location);
		
		// Redrawn on a position change only when there is no compass, since otherwise compass
		// updates already redraw it.
		if ((bearingView!=null)&& activityHelper.getCompassBearing().getOrientation()==CompassBearing.NO_COMPASS_BEARING_AVAILABLE)  {
			bearingView.invalidate();
		}	
	}

	
 	/** Extract the selected location and the bearing mode from the bundle
    */
	@Override
	protected void extractLocation() throws ValidationException  {
		
		super.extractLocation();
		
		final String locationString = getBundleMessage();
		if(locationString!=null) {
			
			// The mode is parsed only once the view exists, so the call from onCreate skips this
			// and the call from onStarted applies it.
			if (bearingView!= null) {
				int bearingMode = Integer.parseInt(locationString.split(":")[MSG_INDEX_MAP_BEARING_MODE]);	
				bearingView.setBearingMode(bearingMode);
			}
		} else {
			Log.i("Locations","No data in bundle");
		} 
	}

}
