/*
 * Shows a saved location, looked up by the "name" extra, as a bearing view stacked above a map
 * fragment, and keeps both current as location and compass updates arrive. onCreate builds the
 * views, gives the target point to the map renderer and restores the map, centre and bearing modes
 * from shared preferences. Location, bearing and menu callbacks then all lead to
 * refreshMapPerspective, which moves the camera through the shared MapBehaviour. Menu choices are
 * saved back and, when a wearable is in use, the current modes are sent to it on a background
 * task. Several callbacks check for null because onCreate can stop partway and leave fields unset.
 */
package com.bribetor.locations;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.bribetor.commonutils.BearingView;
import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MapBehaviour;
import com.bribetor.commonutils.MapRenderer;
import com.bribetor.commonutils.MiscUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShowBearingAndMap extends BaseActivity  {

    /**
     * Target point built from the stored config. It is used for the first-fix distance check, the
     * map marker, each camera update and the wearable message.
     */
    private Location selectedLocation;
    private LocationConfig selectedLocationConfig;
    private BearingView bearingView;
    private MapRenderer mapRenderer;
    /**
     * Constructor defaults are centre-on-both and bearing-from-location. onCreate replaces them
     * with the saved preference values.
     */
    private final MapBehaviour mapBehaviour = new MapBehaviour(MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS, MapBehaviour.MENU_BEARING_LOCATION, DEFAULT_INITIAL_MAP_PADDING);
    /**
     * Stays true until the first non-null fix. compareAndSet lets the near-target check run
     * exactly once.
     */
    private final AtomicBoolean firstLocationReading = new AtomicBoolean(true);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Bundle bundle = getIntent().getExtras();
            String selectedLocationName = bundle.getString("name");
            selectedLocationConfig = db.findLocationByName(selectedLocationName);
            selectedLocation = selectedLocationConfig.createLocation();

            // The bearing view is built in code rather than in the layout, and is added to a new
            // row of the table layout below.
            bearingView = new BearingView(this, activityHelper, selectedLocation, selectedLocationConfig.getName(),
                                          2.0f, 30, false);
            setContentView(R.layout.bearingandmap);
            TableLayout combinedTableLayout = (TableLayout) findViewById(R.id.tablelayoutCombined);

            // The row takes a layout weight of 0.5 inside the table, and the bearing view fills
            // its row with match-parent size and weight 1.
            TableLayout.LayoutParams params =  new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                                                                            TableLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            TableRow.LayoutParams rowParams =  new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT, 1f);
            TableRow tRow = new TableRow(this);
            tRow.setLayoutParams(params);
            bearingView.setLayoutParams(rowParams);
            tRow.addView(bearingView);

            combinedTableLayout.addView(tRow);

            // Always show this screen in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Passes false for the two flags that ShowMap sets from its select-mode extra.
            mapRenderer = new MapRenderer(this, activityHelper, false, false, "Pink dot = selected location; blue dot = current location");
            mapRenderer.setSelectedLocation(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
            // The map arrives asynchronously. Until it does, getGoogleMap returns null and
            // refreshMapPerspective skips every update.
            mapFragment.getMapAsync(mapRenderer);

            // Each of the three modes falls back to a constant when nothing has been saved yet.
            SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
            int mapMode = prefs.getInt("mapMode", GoogleMap.MAP_TYPE_NORMAL);
            int centreMode = prefs.getInt("centreMode", MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS);
            int bearingMode = prefs.getInt("bearingMode", MapBehaviour.MENU_BEARING_LOCATION);
            mapBehaviour.setMapMode(mapMode);
            mapBehaviour.setCentreMode(centreMode);
            mapBehaviour.setBearingMode(bearingMode);
            // The bearing view is given the same bearing mode as the map so the two agree.
            bearingView.setBearingMode(bearingMode);
        }
        catch (Exception ex) {
            activityHelper.handleException(ex, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mapRenderer stays null if onCreate failed before creating it.
        if (mapRenderer != null) {
            mapRenderer.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapRenderer != null) {
            mapRenderer.onPause();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location != null && firstLocationReading.compareAndSet(true, false)) {
                // This is our first location reading. If it is in the immediate vicinity of the target
                // then change centre mode to show the target instead of the present location
                float distanceToTarget = location.distanceTo(selectedLocation);
                // distanceTo gives metres. A first fix 40 m from the target switches centre mode
                // to target; a fix 150 m away leaves the saved mode.
                if (distanceToTarget < 100.0f) {
                    Log.i("Locations", "Setting mode to TARGET");
                    mapBehaviour.setCentreMode(MapBehaviour.MENU_CENTRE_TARGET);
                }
            }
            // Every fix, including the first, goes to the renderer, and then the camera is
            // recomputed.
            mapRenderer.onLocationChanged(location);
            refreshMapPerspective();
        }
        catch (Exception ex) {
            // Failures are logged only, and later location updates are still handled.
            Log.e("Locations", "Error handling location change", ex);
        }
    }

    /**
     * Does nothing until the map is ready and a present location is known, or if onCreate failed.
     * It runs on location, bearing and menu changes.
     */
    private void refreshMapPerspective() {
        if ((mapRenderer != null) && (mapRenderer.getGoogleMap() != null) && (activityHelper.getPresentLocation() != null)) {
            // Passes the compass bearing, the bearing from location readings, the present
            // position, the renderer and the target. MapBehaviour's current modes decide how these
            // are used.
            mapBehaviour.updateMap(activityHelper.getCompassBearing(), activityHelper.getBearingFromLocation(),
                        new LatLng(activityHelper.getPresentLocation().getLatitude(), activityHelper.getPresentLocation().getLongitude()),
                        mapRenderer, new LatLng(selectedLocation.getLatitude(),selectedLocation.getLongitude()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mapBehaviour.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return mapBehaviour.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The change is applied first so that the map refresh, the bearing view, the saved
        // preferences and the wearable message all see the new modes.
        boolean handled = mapBehaviour.onOptionsItemSelected(item);
        refreshMapPerspective();
        if (bearingView != null) {
            bearingView.setBearingMode(mapBehaviour.getBearingMode());
        }
        savePreferences(mapBehaviour);
        if (useWearable) {
            openActivityOnWearable();
        }
        return handled;
    }

    @Override
    public void bearingUpdated(float compassBearing, int bearingAccuracy) {
        super.bearingUpdated(compassBearing, bearingAccuracy);
        if (bearingView!= null) {
            // Redraws the bearing view so the new compass bearing shows.
            bearingView.invalidate();
        }
        refreshMapPerspective();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // After the base activity reports a connection, the wearable is asked to open the matching
        // screen with the current modes.
        super.onConnected(bundle);
        if (useWearable) {
            openActivityOnWearable();
        }
    }

    private void openActivityOnWearable() {
        // There is no location to send if onCreate failed before reading it.
        if (selectedLocationConfig == null) {
            return;
        }
        // Builds and sends the message off the main thread. The task's result is always null and
        // is not used.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The message carries the target coordinates and name, the keep-screen-on flag as
                // "Yes" or "No", and the map, centre and bearing modes.
                String  message = MiscUtils.constructMessageToWearable(selectedLocation.getLatitude(),selectedLocation.getLongitude(), selectedLocationConfig.getName(),
                        keepScreenOn ? "Yes" : "No", mapBehaviour.getMapMode(),
                        mapBehaviour.getCentreMode(), mapBehaviour.getBearingMode());

                // This path names the screen the wearable should open.
                sendMessageToWearable("/start_bearing_and_map_activity", message);
                return null;
            }
        }.execute();
    }
}
