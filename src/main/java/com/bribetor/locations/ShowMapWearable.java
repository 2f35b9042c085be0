/*
 * Shows a selected location on a watch map, together with the wearer's present position and a text
 * line giving the distance to it. The base activity drives the lifecycle. onStarted builds the
 * MapRenderer, fits the map inside the screen insets, requests the map and reads the map, centre
 * and bearing modes from the bundle message. Location and bearing callbacks then re-aim the map
 * through MapBehaviour. A long press opens MapMenu with the current modes, and its result either
 * closes this activity or replaces the modes and refreshes the view. Most steps check the renderer
 * for null because it is only created in onStarted.
 */
package com.bribetor.locations;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.wear.widget.SwipeDismissFrameLayout;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.commonutils.MapBehaviour;
import com.bribetor.commonutils.MapRenderer;
import com.bribetor.commonutils.ValidationException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShowMapWearable extends BaseActivityWearable implements GoogleMap.OnMapLongClickListener {

	private TextView distance;
	private MapFragment mapFragment;
	private MapRenderer mapRenderer;
	
	/**
	 * Starts with target centring, bearing from location and the default padding; extractLocation
	 * and the MapMenu result both overwrite these modes.
	 */
	private final MapBehaviour mapBehaviour = new MapBehaviour(MapBehaviour.MENU_CENTRE_TARGET, MapBehaviour.MENU_BEARING_LOCATION, DEFAULT_INITIAL_MAP_PADDING);

	/**
	 * Lets onResume run extractLocation only on the first resume; compareAndSet tests and flips
	 * the flag to false in one step.
	 */
	private final AtomicBoolean firstTime = new AtomicBoolean(true);
	
	/**
	 * Distance from the previous fix, passed to the formatter alongside the new one; it holds -1
	 * until the first fix is measured.
	 */
	private float prevDistanceToLocation = -1.0F;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_maps);
		
		super.onCreate(savedInstanceState);

		this.distance = (TextView) findViewById(R.id.distance);
				
		// Close the activity when the layout is swiped away
		SwipeDismissFrameLayout layout = (SwipeDismissFrameLayout)findViewById(R.id.root_container_map);
		layout.addCallback(new SwipeDismissFrameLayout.Callback() {
		    @Override
		    public void onDismissed(SwipeDismissFrameLayout layout) {
		    	ShowMapWearable.this.finish();
		    }
		});

		
		Toast.makeText(this,  "Long press on map for menu", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStarted() {
		Log.i("Locations", "onStarted");
		// Any failure during setup, including one thrown by extractLocation, goes to
		// activityHelper.handleException instead of leaving the lifecycle callback.
		try {
			
			// The renderer is the getMapAsync callback below, so it must exist before the map is
			// requested; later methods treat a null renderer as not started yet.
			this.mapRenderer = new MapRenderer(this, this.activityHelper, false, false, null);
			
			final FrameLayout topFrameLayout = (FrameLayout) this.findViewById(R.id.root_container_map);
			final FrameLayout mapFrameLayout = (FrameLayout) findViewById(R.id.map_container);

			// Watch screens can report system window insets; copying them as margins on the map
			// container keeps the map inside the visible area, after the top layout has applied
			// them itself.
			topFrameLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					insets = topFrameLayout.onApplyWindowInsets(insets);
					
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapFrameLayout.getLayoutParams();
					
					// Add Wearable insets to FrameLayout container holding map as margin
					params.setMargins(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
					mapFrameLayout.setLayoutParams(params);
	
					return insets;
				}
			});
			
			this.mapFragment = (MapFragment)this.getFragmentManager().findFragmentById(R.id.map);
		    this.mapFragment.getMapAsync(this.mapRenderer);
		    
		    // Reading the bundle here, once the renderer exists, lets the selected location reach
		    // the renderer.
		    this.extractLocation();
			
		} catch (Exception e) {
			this.activityHelper.handleException(e, this);
		}	
	}
	
	@Override
	protected void extractLocation() throws ValidationException {
		super.extractLocation();
		
		// Fields are separated by ':' and each mode is the integer at its MSG_INDEX_ constant;
		// Integer.parseInt throws NumberFormatException for a non-numeric field, and too few
		// fields throws ArrayIndexOutOfBoundsException, both passing to the caller.
		String bundleString = this.getBundleMessage();
		if (bundleString != null) {
			int mapMode = Integer.parseInt(bundleString.split(":")[MSG_INDEX_MAP_MAP_MODE]);
			this.mapBehaviour.setMapMode(mapMode);
		
			int centreMode = Integer.parseInt(bundleString.split(":")[MSG_INDEX_MAP_CENTRE_MODE]);
			this.mapBehaviour.setCentreMode(centreMode);
			
			int bearingMode = Integer.parseInt(bundleString.split(":")[MSG_INDEX_MAP_BEARING_MODE]);
			this.mapBehaviour.setBearingMode(bearingMode);
			
			// When called before onStarted has made the renderer, the modes are still stored but
			// the selected location is not handed on.
			if (this.mapRenderer != null) {
			
				this.mapRenderer.setSelectedLocation(this.selectedLocationLatLng);
			}
		} else {
			Log.i("Locations", "No data in bundle");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i("Locations", "onResume");
		
		if (this.mapRenderer != null) {
			this.mapRenderer.onResume();
		}
		
		// onStarted already calls extractLocation; this runs it once more on the first resume
		// only, and later resumes skip it.
		if (this.firstTime.compareAndSet(true,  false)) {
			try {
				this.extractLocation();
			} catch (ValidationException ve) {
				// A validation failure here is only logged, so the map stays open with whatever
				// modes were already set.
				Log.e("Locations", "Error opening location", ve);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.i("Locations", "onPause");

		if (this.mapRenderer != null) {
			this.mapRenderer.onPause();
		}
	}
		
	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		super.onEnterAmbient(ambientDetails);
		// mapFragment is assigned in onStarted; the fragment switches its own drawing between
		// ambient and interactive.
		this.mapFragment.onEnterAmbient(ambientDetails);
	}

	@Override
	public void onExitAmbient() {
		super.onExitAmbient();
		this.mapFragment.onExitAmbient();
	}

	@Override
	public void mapIsReady() {
		// The listener can only be attached once the renderer holds a GoogleMap, which is why it
		// is set here and not in onStarted.
		this.mapRenderer.getGoogleMap().setOnMapLongClickListener(this);
	}
	
	@Override
	public void onMapLongClick(LatLng latLng) {
        // The current modes go to the menu as extras so it can start from them; onActivityResult
        // reads them back under the same keys.
        Intent intent = new Intent(this, MapMenu.class);
               
        // Pass the source activity class name to the menu
        intent.putExtra("Source", this.getClass().getName());
        
        // Map the current map behaviours to the menu
		intent.putExtra("mapMode", this.mapBehaviour.getMapMode());
		intent.putExtra("centreMode", this.mapBehaviour.getCentreMode());
		intent.putExtra("bearingMode", this.mapBehaviour.getBearingMode());
        
      	// MAP_MENU is the request code onActivityResult matches.
      	startActivityForResult(intent, MAP_MENU);		
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only an OK result for MAP_MENU is handled; a cancelled menu or any other request leaves
		// the modes unchanged.
		switch (resultCode) {
		
		case RESULT_OK:
			switch (requestCode) {
				case MAP_MENU:
					// An ExitMap value of "true" closes the map as well; otherwise the three modes
					// replace the current ones, and Bundle.getInt gives 0 for any key that is
					// absent.
					if ("true".equals(data.getExtras().getString("ExitMap"))) {
						this.finish();
					} else {
						// Copy the map mode, centre mode and bearing mode from the map menu
						int mapMode = data.getExtras().getInt("mapMode");
						int centreMode = data.getExtras().getInt("centreMode");
						int bearingMode = data.getExtras().getInt("bearingMode");
						
						this.mapBehaviour.setMapMode(mapMode);
						this.mapBehaviour.setCentreMode(centreMode);
						this.mapBehaviour.setBearingMode(bearingMode);
						// Redraws at once instead of waiting for the next location or bearing
						// update.
						this.refreshMapPerspective();
					}
					break;
			}
		}
    }
	
	@Override
	public void bearingUpdated(float bearing, int accuracy) {
		// The base class handles the reading first; the refresh then re-aims the map with the
		// activityHelper's current bearings.
		super.bearingUpdated(bearing, accuracy);
		this.refreshMapPerspective();
	}	
	
	@Override
	public void onLocationChanged(Location location) {
		Log.i("Locations", "Location changed to " + location);
		
		// Fixes that arrive before onStarted are ignored, including the distance text.
		if (this.mapRenderer != null) {
			this.mapRenderer.onLocationChanged(location);
			this.refreshMapPerspective();
			this.showDistanceToTarget(location);
		}
		
	}	
	
	private void showDistanceToTarget(final Location realPresentLocation) {
		if (realPresentLocation != null) {
			// Location.distanceTo gives metres from this fix to the selectedLocation set by the
			// base extractLocation.
			float distanceToLocation = realPresentLocation.distanceTo(this.selectedLocation);
			
			this.distance.setText(MapRenderer.formatDistanceToLocation(distanceToLocation, this.prevDistanceToLocation, false));
			// Stored after formatting, so the next call compares its reading against this one.
			prevDistanceToLocation = distanceToLocation;
			
		} else {
			Log.w("Locations", "Can't show distance to target as presentLocation is null");
		}
	}

	private void refreshMapPerspective() {	
		// Every input must be present: the renderer, its GoogleMap (only there after getMapAsync
		// completes), a present location and a selected location. If any is missing the call does
		// nothing, and the next update tries again.
		if ((this.mapRenderer != null) && (this.mapRenderer.getGoogleMap() != null) && (this.activityHelper.getPresentLocation() != null) && (this.selectedLocationLatLng != null)) {
			
			this.mapBehaviour.updateMap(this.activityHelper.getCompassBearing(), this.activityHelper.getBearingFromLocation(), new LatLng(this.activityHelper.getPresentLocation().getLatitude(), this.activityHelper.getPresentLocation().getLongitude()), this.mapRenderer, this.selectedLocationLatLng);
		}		
	}

	
}
