/*
 * Shows a bearing view and a Google map together for one selected location, and keeps both in step
 * with compass and position updates. extractLocation parses the map, centre and bearing modes from
 * the colon-separated bundle message into mapBehaviour, and passes the location and mode on to the
 * renderer and bearing view once they exist. Compass and location callbacks redraw the bearing
 * view and call refreshMapPerspective. That method rotates and centres the map through
 * mapBehaviour, but only once the map, the present location and the selected location are all
 * known. A long press on either view opens MapMenu, whose result either finishes the activity or
 * replaces the three modes.
 */
package com.bribetor.locations;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.wear.widget.SwipeDismissFrameLayout;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.bribetor.commonutils.BearingView;
import com.bribetor.commonutils.CompassBearing;
import com.bribetor.commonutils.MapBehaviour;
import com.bribetor.commonutils.MapRenderer;
import com.bribetor.commonutils.ValidationException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShowBearingAndMapWearable extends BaseActivityWearable implements GoogleMap.OnMapLongClickListener {

	/**
	 * Starting modes only; extractLocation overwrites them with the modes in the launch message.
	 */
	private final MapBehaviour mapBehaviour = new MapBehaviour(MapBehaviour.MENU_CENTRE_TARGET, MapBehaviour.MENU_BEARING_LOCATION, DEFAULT_INITIAL_MAP_PADDING); 
    private BearingView bearingView;
	private MapRenderer mapRenderer;
	private MapFragment mapFragment;

	/**
	 * Guards the onResume extraction so it runs only on the first resume.
	 */
	private final AtomicBoolean firstTime = new AtomicBoolean(true);

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    // The layout is set and the location extracted before super.onCreate, so those fields are
	    // in place when the base onCreate runs.
	    setContentView(R.layout.activity_bearing_and_map);
	    
		try {
			// Extract the location name
			extractLocation();
		}catch(ValidationException e) {
			// A bad message is only logged, so the activity still opens with whatever fields were
			// set.
			Log.e("Locations","Error extracting location");
		}
		
		super.onCreate(savedInstanceState);
	      
	    // Close the activity when swiped away
    	SwipeDismissFrameLayout layout = findViewById(R.id.root_container_bearing_and_map);
	    layout.addCallback(new SwipeDismissFrameLayout.Callback() {

        @Override
        public void onDismissed(SwipeDismissFrameLayout layout) {
            finish();
        }
    });

		// Tells the user that a long press opens the settings menu.
		Toast.makeText(this, "Long press for menu",Toast.LENGTH_SHORT).show();
 		

	}
	
	@Override
	public void onStarted() {	
	    // The views are built here rather than in onCreate, so bearingView and mapRenderer stay
	    // null until then; the other callbacks check for null for this reason.
	    super.onStarted();
	    Log.i("Locations","onStarted");
	    
		try {
			
		    final FrameLayout topFrameLayout = (FrameLayout)findViewById(R.id.root_container_bearing_and_map);
	        
	        //This is the view that shows the bearing
			bearingView = new BearingView(this, activityHelper,selectedLocation,selectedLocationName,2f,15,true);
	        
	        // Display it in a table layout
	        TableLayout tableLayout = (TableLayout)findViewById(R.id.tablelayoutCombined);
	        // Weight .5 gives the bearing row half of the table's share, with the map container
	        // taking the rest.
	        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT,.5f);
	                
	        TableRow.LayoutParams trparam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT,1f);
	        TableRow tableRow = new TableRow(this);
	        tableRow.setLayoutParams(tlp);
	        bearingView.setLayoutParams(trparam);
	        tableRow.addView(bearingView);
	        tableLayout.addView(tableRow);
	        
	        bearingView.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {  
	            	openMapMenu();
	          		return true;
	            }});
	        
	        // Add the map
	        mapRenderer = new MapRenderer(this,activityHelper,false,false,null);
	        final FrameLayout mapFrameLayout = (FrameLayout)findViewById(R.id.map_container_bearing_and_map);
	        // Lets the top layout take the system window insets first, then sets the map
	        // container's margins to them; the cast requires that container to sit in a TableRow.
	        final View.OnApplyWindowInsetsListener wearableWindowInsetListener = new View.OnApplyWindowInsetsListener() {
	            @Override
	            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
	                insets = topFrameLayout.onApplyWindowInsets(insets);
	                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams)mapFrameLayout.getLayoutParams();
	                layoutParams.setMargins(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
	                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
	                mapFrameLayout.setLayoutParams(layoutParams);
	                return insets;
	            }
	        };
	        
	        topFrameLayout.setOnApplyWindowInsetsListener(wearableWindowInsetListener);
        
	        // Add the map to it
	        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map_bearing_and_map);
	        // The map loads asynchronously; until it is ready, getGoogleMap() may be null, which
	        // refreshMapPerspective checks for.
	        mapFragment.getMapAsync(mapRenderer);

			// Runs again now that bearingView and mapRenderer exist, so the selected location and
			// bearing mode reach them.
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
        intent.putExtra("mapMode", mapBehaviour.getMapMode());
        // From the bearing view the centre mode is sent as -1, while a long press on the map sends
        // the real centre mode.
        intent.putExtra("centreMode", -1);
        intent.putExtra("bearingMode", bearingView.getBearingMode());
        // The result comes back to onActivityResult under MAP_MENU.
        startActivityForResult(intent,MAP_MENU);
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		Log.i("Locations","onResume");

		if(mapRenderer!=null) {
			mapRenderer.onResume();
		}
        
        // compareAndSet makes this extraction happen once, on the first resume, and never on later
        // ones.
        if (firstTime.compareAndSet(true, false)) {
        	try {
				extractLocation();
			} catch (ValidationException e) {
				Log.e("Locations","Error opening location",e);
			}
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("Locations","onPause");
		
		if(mapRenderer!=null) {
			mapRenderer.onPause();
		}
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		super.onEnterAmbient(ambientDetails);
		// Forwards ambient state so the map fragment can switch its own display.
		mapFragment.onEnterAmbient(ambientDetails);
	}

	@Override
	public void onExitAmbient() {
		super.onExitAmbient();
		mapFragment.onExitAmbient();
	}
	
   	/** Called to indicate that the navigable map is ready
	 * 
	 */
	@Override
	public void mapIsReady() { 
		// Now we are ready to set up the map
			mapRenderer.getGoogleMap().setOnMapLongClickListener(this);
		
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// Show the menu
        Intent intent = new Intent(this, MapMenu.class);
        intent.putExtra("Source",getClass().getName());
        intent.putExtra("mapMode", mapBehaviour.getMapMode());
        intent.putExtra("centreMode", mapBehaviour.getCentreMode());
        // Unlike the bearing-view menu, this passes all three current modes from mapBehaviour.
        intent.putExtra("bearingMode", mapBehaviour.getBearingMode());
        startActivityForResult(intent,MAP_MENU);
		
	}
	
   	/** Called with the result of the map menu
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
   		// A cancelled menu leaves all modes as they were.
   		if(resultCode !=Activity.RESULT_OK) {
   			return;
   		}
   		switch(requestCode) {
    	case MAP_MENU:
    		// Close the activity
    		if("true".equals(data.getExtras().getString("ExitMap"))) {
    			// The menu sets ExitMap to "true" to close this screen entirely.
    			finish();
    			return;
    		}
    		
    		// Update the map mode
    		int mapMode = data.getExtras().getInt("mapMode");
    		// getInt gives 0 for any mode the menu did not return.
    		int centreMode = data.getExtras().getInt("centreMode");
    		int bearingMode = data.getExtras().getInt("bearingMode");

    		mapBehaviour.setMapMode(mapMode);
    		mapBehaviour.setCentreMode(centreMode);
    		mapBehaviour.setBearingMode(bearingMode);
            // Applies the new modes at once instead of waiting for the next sensor update.
            refreshMapPerspective();

    	break;
   		}
	}
    
    /** Refresh the bearing and map
     * 
     */
 	@Override
 	public void bearingUpdated(float bearing, int bearingAccuracy) { 
 		super.bearingUpdated(bearing, bearingAccuracy);
        if (bearingView != null) {
        	bearingView.invalidate();
        }
        
        // Every compass update also re-orients the map.
        refreshMapPerspective();
 	}
	
 	/** Extract the selected location and the map, centre and
 	 * bearing modes from the bundle
    */
	@Override
	protected void extractLocation() throws ValidationException  {

		// The base class sets the selected location fields that are used below.
		super.extractLocation();
		
		final String locationString = getBundleMessage();
		if (locationString!=null) {
			
			// Each field is found by its fixed index in the colon-split message; a short message
			// throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
			int mapMode = Integer.parseInt(locationString.split(":")[MSG_INDEX_MAP_MAP_MODE]);
			mapBehaviour.setMapMode(mapMode);
			
			int centreMode = Integer.parseInt(locationString.split(":")[MSG_INDEX_MAP_CENTRE_MODE]);
			mapBehaviour.setCentreMode(centreMode);
			
			int bearingMode = Integer.parseInt(locationString.split(":")[MSG_INDEX_MAP_BEARING_MODE]);
			mapBehaviour.setBearingMode(bearingMode);
			
			// On the call from onCreate the renderer and view are still null, so only the later
			// calls reach them.
			if (mapRenderer!= null) {
				mapRenderer.setSelectedLocation(selectedLocationLatLng);
			}
			
			if(bearingView!=null) {
				bearingView.setBearingMode(bearingMode);
			}
				
		} else {
			Log.i("Locations","No data in bundle");
		} 
	}
	
	/** Store the new location
	 * 
	 *@param location location indicates the new location
	 */
	@Override
	public void onLocationChanged(final Location location) {

		Log.i("Locations","Location changed to " + location);
		
		if(mapRenderer != null) {
			mapRenderer.onLocationChanged(location);
	        refreshMapPerspective();
		}
		
		// Redrawn here only when there is no compass, since with a compass bearingUpdated already
		// redraws it.
		if ((bearingView!=null)&& activityHelper.getCompassBearing().getOrientation()==CompassBearing.NO_COMPASS_BEARING_AVAILABLE)  {
			bearingView.invalidate();
		}
		
	}

	/** Reorient the map based on the current compass bearing,
	 * the bearing to the selected location, and the user mode
	 * 
	 */
	private void refreshMapPerspective() {
		// Skips the update until the map is loaded and both the present and selected locations are
		// known.
		if (mapRenderer != null && 
				mapRenderer.getGoogleMap() != null &&
				activityHelper.getPresentLocation()!=null &&
				selectedLocation!=null) {

			mapBehaviour.updateMap(activityHelper.getCompassBearing(),
					activityHelper.getBearingFromLocation(),
					new LatLng(activityHelper.getPresentLocation().getLatitude(),activityHelper.getPresentLocation().getLongitude()),
					mapRenderer,
					selectedLocationLatLng);
		}
	}




}
