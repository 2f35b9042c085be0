package com.bribetor.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bribetor.commonutils.BearingView;
import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MiscUtils;

/**
 * Displays bearing from one location to the present location. Note the bearing
 * may be from a compass or calculated from location updates; this is selectable
 * via options menu.
 *
 */
public class ShowBearing extends BaseActivity  {

    /**
     * Mode values equal the menu item IDs (4 and 5). They are passed to BearingView and stored in
     * preferences.
     */
    private static final int BEARING_FROM_COMPASS = 4;
    private static final int BEARING_FROM_LOCATION = 5;
    private static final int BEARING_FROM_COMPASS_ID = 4;
    private static final int BEARING_FROM_LOCATION_ID = 5;

    private BearingView bearingView;
    private LocationConfig selectedLocationConfig;
    private Location selectedLocation;
    private MenuItem bearingFromCompassMenuItem;
    private MenuItem bearingFromLocationMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	try {
            String locationName = getIntent().getExtras().getString("name") ;
            selectedLocationConfig = db.findLocationByName(locationName);
            selectedLocation = selectedLocationConfig.createLocation();
            SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // Location-based bearing is the default when no mode has been stored yet.
            int bearingMode = prefs.getInt("bearingMode", BEARING_FROM_LOCATION);
            bearingView = new BearingView(this, this.activityHelper, selectedLocation, selectedLocationConfig.getName(), 1.5F, 50, false);
            bearingView.setBearingMode(bearingMode);
            setContentView(bearingView);
            // this activity only ever wanted in portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if ( useWearable ) {
                openActivityOnWearable();
            }
    	} catch (Exception e) {
            activityHelper.handleException(e, this);
    	}
    }

    @Override
    public void bearingUpdated(float bearing, int bearingAccuracy) {
        super.bearingUpdated(bearing, bearingAccuracy);
        // Updates can arrive before onCreate has set the view, or after onCreate failed, so null
        // is checked here.
        if (this.bearingView != null ) {
            bearingView.invalidate();
        }
    }

    /** Adds menu items to be displayed on action bar */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, BEARING_FROM_COMPASS_ID, Menu.NONE,
        "Bearing from compass");
    	bearingFromCompassMenuItem = menu.findItem(BEARING_FROM_COMPASS_ID);
        bearingFromCompassMenuItem.setCheckable(true);
    	menu.add(Menu.NONE, BEARING_FROM_LOCATION_ID, Menu.NONE,
        "Bearing from location");
    	bearingFromLocationMenuItem = menu.findItem(BEARING_FROM_LOCATION_ID);
        bearingFromLocationMenuItem.setCheckable(true);
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the ticks always follow the view's current mode.
        // No menu is shown if onCreate failed before creating the view.
        if (bearingView == null) {
            return false;
        }
        int bearingMode = bearingView.getBearingMode();
        bearingFromCompassMenuItem.setChecked( bearingMode == BEARING_FROM_COMPASS);
        bearingFromLocationMenuItem.setChecked(bearingMode == BEARING_FROM_LOCATION);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	// Toggles the chosen item and sets the other to the opposite, so exactly one stays ticked.
    	// Choosing the ticked item therefore switches the mode.
    	item.setChecked( ! item.isChecked() );
        // selecting one menu item deselects the other
        MenuItem other;
        if (item ==  bearingFromLocationMenuItem) {
            other = bearingFromCompassMenuItem;
        } else {
            other = bearingFromLocationMenuItem;
        }
        other.setChecked( ! item.isChecked() );
        // The mode follows the location item alone: ticked gives location mode, anything else
        // gives compass mode.
        if (bearingFromLocationMenuItem.isChecked()) {
        	bearingView.setBearingMode(BEARING_FROM_LOCATION);
        } else {
        	bearingView.setBearingMode(BEARING_FROM_COMPASS );
        }
        savePreferences();
        return true;
    }

    protected void savePreferences() {
        //Save the user preferences in shared preferences
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bearingMode", bearingView.getBearingMode());
        // apply() writes to storage in the background.
        editor.apply();
    }

    private void  openActivityOnWearable() {
        // Send a message to whatever paired wearable is nearby, asking it to run a bearing activity
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                // Builds and sends the message on a background thread; map and centre mode are
                // sent as -1, the bearing mode as the view's.
                String msg = MiscUtils.constructMessageToWearable(selectedLocation.getLatitude(), selectedLocation.getLongitude(),
                        selectedLocationConfig.getName(), keepScreenOn ? "Yes" : "No", -1, -1, bearingView.getBearingMode());
                sendMessageToWearable("/start_bearing_activity", msg);
                return null;
            }
        }.execute();
    }
}
