/*
 * Shows one point, given as a "latlong" string extra with a "name", on a map and displays the
 * distance from the present position after each fix. The "selectMode" extra puts the renderer into
 * a selection mode. In that mode the options menu is empty and menu events are absorbed, and in
 * single-click mode the camera is also left alone. Otherwise the screen works like the
 * bearing-and-map screen: saved modes are loaded in onCreate, location and bearing callbacks lead
 * to refreshMapPerspective, and menu changes are saved and forwarded to a wearable.
 */
package com.bribetor.locations;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.bribetor.commonutils.MapBehaviour;
import com.bribetor.commonutils.MapRenderer;
import com.bribetor.commonutils.MiscUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

public class ShowMap extends BaseActivity {

    private LatLng selectedLatLng;
    private Location selectedLocation;
    private String locName;
    private TextView distance;
    /**
     * Starts at -1 because there is no earlier reading. Each fix stores its distance here for the
     * next formatting call.
     */
    private float prevDistanceToLocation = -1;
    private MapRenderer mapRenderer;
    private boolean selectModeSingleClick;
    private boolean selectModeLongPress;


    /**
     * Key of the intent extra that chooses the selection mode. The constants below are compared
     * against its value.
     */
    public static final String SELECT_MODE = "selectMode";
    public static final String SELECT_MODE_LONG_PRESS = "singleClick";
    public static final String SELECT_MODE_SINGLE_CLICK = "singleClick";
    public static final String SELECT_MODE_NONE = "none";

    /**
     * The target-centred default is replaced in onCreate. With no saved preference, the centre
     * mode becomes both-locations, not target.
     */
    private final MapBehaviour mapBehaviour = new MapBehaviour(MapBehaviour.MENU_CENTRE_TARGET, MapBehaviour.MENU_BEARING_LOCATION, DEFAULT_INITIAL_MAP_PADDING);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs outside the try, so the distance view exists even if reading the extras fails.
        setContentView(R.layout.getlocationgooglemaps);
        distance = (TextView) findViewById(R.id.distance);
        try {
            Bundle bundle = getIntent().getExtras();
            locName = bundle.getString("name");
            String selectMode = bundle.getString(SELECT_MODE);
            // A missing selectMode extra gives null, so equals returns false and both flags stay
            // false.
            selectModeSingleClick = SELECT_MODE_SINGLE_CLICK.equals(selectMode);
            selectModeLongPress = SELECT_MODE_LONG_PRESS.equals(selectMode);
            mapRenderer = new MapRenderer(this,activityHelper, selectModeSingleClick, selectModeLongPress,
                    "Pink dot = selected location; blue dot = current location" + (selectModeLongPress ? "; Long press saves location": ""));
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
            mapFragment.getMapAsync(mapRenderer);
            String locationStr = bundle.getString("latlong");
            // Latitude and longitude are both parsed from the same "latlong" string.
            double latitude = MiscUtils.parseLatitude(locationStr);
            double longitude = MiscUtils.parseLongitude(locationStr);
            selectedLatLng = new LatLng(latitude, longitude);
            // The Location is built only so that distanceTo can be used. It has an empty provider
            // name.
            selectedLocation = new Location("");
            selectedLocation.setLatitude(latitude);
            selectedLocation.setLongitude(longitude);
            mapRenderer.setSelectedLocation(selectedLatLng);

            SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
            int mapMode = prefs.getInt("mapMode", GoogleMap.MAP_TYPE_NORMAL);
            int centreMode = prefs.getInt("centreMode", MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS);
            int bearingMode = prefs.getInt("bearingMode", MapBehaviour.MENU_BEARING_LOCATION);
            mapBehaviour.setMapMode(mapMode);
            mapBehaviour.setCentreMode(centreMode);
            mapBehaviour.setBearingMode(bearingMode);
        }
        catch(Exception ex) {
            activityHelper.handleException(ex, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapRenderer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapRenderer.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        mapRenderer.onLocationChanged(location);
        refreshMapPerspective();
        // Null fixes still reach the renderer but leave the distance text unchanged.
        if (location != null) showDistanceToTarget(location);
    }

    private void showDistanceToTarget(Location location) {
        // distanceTo returns metres. The previous distance is passed along so the formatter can
        // compare the two, and it is then updated.
        float distanceToLocation = location.distanceTo(selectedLocation);
        distance.setText(MapRenderer.formatDistanceToLocation(distanceToLocation, prevDistanceToLocation, true));
        prevDistanceToLocation = distanceToLocation;
    }

    private boolean isSelectMode() {
        return selectModeLongPress || selectModeSingleClick;
    }
    private void refreshMapPerspective() {
        // In single-click select mode, location and bearing updates never move the camera.
        if (!selectModeSingleClick) {
            if ((mapRenderer.getGoogleMap() != null) && (activityHelper.getPresentLocation() != null)) {
                mapBehaviour.updateMap(activityHelper.getCompassBearing(), activityHelper.getBearingFromLocation(),
                        new LatLng(activityHelper.getPresentLocation().getLatitude(), activityHelper.getPresentLocation().getLongitude()),
                        mapRenderer, selectedLatLng);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In either select mode no items are added, and returning true ends menu creation.
        if (!isSelectMode()) {
            return mapBehaviour.onCreateOptionsMenu(menu);
        } else {
            // in select mode the menu is empty
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!isSelectMode()) {
            return mapBehaviour.onPrepareOptionsMenu(menu);
        } else {
            // in select mode the menu is empty
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isSelectMode()) {
            boolean handled = mapBehaviour.onOptionsItemSelected(item);
            // The change is applied before the map refresh, the save and the wearable message, so
            // all three use the new modes.
            refreshMapPerspective();
            savePreferences(mapBehaviour);
            if (useWearable) {
                openActivityOnWearable();
            }
            return handled;
        } else {
            // in select mode the menu is empty
            return true;
        }
    }

    @Override
    public void bearingUpdated(float compassBearing, int bearingAccuracy) {
        super.bearingUpdated(compassBearing, bearingAccuracy);
        refreshMapPerspective();
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        if (useWearable) {
            openActivityOnWearable();
        }
    }

    private void openActivityOnWearable() {
        // Sends the parsed coordinates, the name and the current modes off the main thread, under
        // a path different from the bearing-and-map screen's.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String  message = MiscUtils.constructMessageToWearable(selectedLatLng.latitude,selectedLatLng.longitude, locName,
                        keepScreenOn ? "Yes" : "No", mapBehaviour.getMapMode(),
                        mapBehaviour.getCentreMode(), mapBehaviour.getBearingMode());
                sendMessageToWearable("/start_map_activity", message);
                return null;
            }
        }.execute();
    }

}
