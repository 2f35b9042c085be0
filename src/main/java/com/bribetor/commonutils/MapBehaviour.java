/*
 * Holds the map's centre, bearing and map-type modes, shows them as three checkable submenus, and
 * applies them to a map through MapRenderer. onCreateOptionsMenu builds the menu items and keeps
 * them. Each setter and each menu selection then calls updateMenusFromFlags, so the check marks
 * mirror the three mode fields. updateMap runs at most once per second and reads the same fields
 * to choose a bearing, set the map type, turn zoom on or off and move the camera. The static name
 * maps pair display names with map types or with centre and bearing ids.
 */
package com.bribetor.commonutils;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapBehaviour {

    /**
     * Built once when the class loads and wrapped as unmodifiable, so callers of the getters
     * cannot change them. The MENU_* ints are compile-time constants, so their values are already
     * available here even though they are declared below.
     */
    private static final Map<String, Integer> mapModes = initialiseMapModes();
    private static final Map<String, Integer> centreModes = initialiseCentreModes();
    private static final Map<String, Integer> bearingModes = initialiseBearingModes();

    /**
     * Each id is both a menu item id and a stored mode value. onOptionsItemSelected copies
     * getItemId() straight into centreMode or bearingMode, so these must stay equal to the item
     * ids and distinct across all three submenus. MENU_CENTRE_NONE has no menu item; it is the
     * state left when every centre item is unchecked.
     */
    public static final int MENU_CENTRE_CURRENT = 0;
    public static final int MENU_CENTRE_TARGET = 1;
    public static final int MENU_CENTRE_BOTH_LOCATIONS = 2;
    public static final int MENU_CENTRE_NONE = 3;
    public static final int MENU_BEARING_COMPASS = 4;
    public static final int MENU_BEARING_LOCATION = 5;
    public static final int MENU_BEARING_NONE = 6;
    public static final int MENU_MAPMODE_NORMAL = 7;
    public static final int MENU_MAPMODE_HYBRID = 8;
    public static final int MENU_MAPMODE_SATELLITE = 9;
    public static final int MENU_MAPMODE_TERRAIN = 10;

    /**
     * NONE is a key in both the centre map and the bearing map, where it maps to 3 and 6
     * respectively.
     */
    public static final String LOCATION = "Location";
    public static final String COMPASS = "Compass";
    public static final String NONE = "None";

    // Defaults
    private volatile int mapMode = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Volatile, so writes are visible to other threads that read it. It expects a MENU_CENTRE_*
     * value; any other value falls to updateMap's default branch, which leaves the camera unmoved.
     */
    private volatile int centreMode;
    /**
     * Expects a MENU_BEARING_* value; any value other than compass or location gives a bearing of
     * 0 in updateMap.
     */
    private volatile int bearingMode;

    /**
     * Pixels of padding around the two locations in both-locations mode. updateMap lowers it by 10
     * each time the map throws, and the lowered value is kept for later calls.
     */
    private int padding;

    /**
     * Time in milliseconds of the last updateMap pass that was not skipped; starting at 0 lets the
     * first call through.
     */
    private volatile long lastUpdate = 0;

    /**
     * The map mode starts as normal, while the centre and bearing modes come from the caller. No
     * menu exists yet, so nothing is checked until onCreateOptionsMenu and onPrepareOptionsMenu
     * run.
     */
    public MapBehaviour(int centreMode, int bearingMode, int padding) {
        this.centreMode = centreMode;
        this.bearingMode = bearingMode;
        this.padding = padding;
    }

    /**
     * Keys are display names and values are GoogleMap type constants, the same kind of value held
     * in mapMode.
     */
    private static Map<String, Integer> initialiseMapModes() {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("Normal", GoogleMap.MAP_TYPE_NORMAL);
        aMap.put("Hybrid", GoogleMap.MAP_TYPE_HYBRID);
        aMap.put("Satellite", GoogleMap.MAP_TYPE_SATELLITE);
        aMap.put("Terrain", GoogleMap.MAP_TYPE_TERRAIN);
        return Collections.unmodifiableMap(aMap);
    }

    public static Map<String, Integer> getMapModes() {
        return mapModes;
    }

    /**
     * Values are menu ids, not GoogleMap constants; "Both" maps to MENU_CENTRE_BOTH_LOCATIONS.
     */
    private static Map<String, Integer> initialiseCentreModes() {
        Map<String, Integer> aMap = new HashMap<>();
        aMap.put("Current", MENU_CENTRE_CURRENT);
        aMap.put("Target", MENU_CENTRE_TARGET);
        aMap.put("Both", MENU_CENTRE_BOTH_LOCATIONS);
        aMap.put(NONE, MENU_CENTRE_NONE);
        return Collections.unmodifiableMap(aMap);
    }

    public static Map<String, Integer> getCentreModes() {
        return centreModes;
    }

    private static Map<String, Integer> initialiseBearingModes() {
        Map<String, Integer> aMap = new HashMap<>();
        aMap.put("Compass", MENU_BEARING_COMPASS);
        aMap.put(LOCATION, MENU_BEARING_LOCATION);
        aMap.put(NONE, MENU_BEARING_NONE);
        return Collections.unmodifiableMap(aMap);
    }

    public static Map<String, Integer> getBearingModes() {
        return bearingModes;
    }

    /**
     * Null until onCreateOptionsMenu assigns all ten together. updateMenusFromFlags and
     * onOptionsItemSelected compare against these by reference.
     */
    private MenuItem centreOnCurrentLocationMenuItem;
    private MenuItem centreOnTargetLocationMenuItem;
    private MenuItem centreBetweenBothLocationsMenuItem;
    private MenuItem bearingNoneMenuItem;
    private MenuItem bearingFromLocationMenuItem;
    private MenuItem bearingFromCompassMenuItem;
    private MenuItem mapmodeNormalMenuItem;
    private MenuItem mapmodeHybridMenuItem;
    private MenuItem mapmodeSatelliteMenuItem;
    private MenuItem mapmodeTerrainMenuItem;

    /**
     * Adds the three submenus, putting each one's items in their own group (0 for centre, 1 for
     * bearing, 2 for map mode) with the matching MENU_* constant as id. Every item is cached so
     * later code can set checks and recognise selections. Items are only made checkable here;
     * which ones are checked is left to onPrepareOptionsMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        SubMenu subMenu;

        subMenu = menu.addSubMenu(Menu.NONE, -1, 0, "Centre");

        subMenu.add(0, MENU_CENTRE_CURRENT, Menu.NONE, "Centre current");
        centreOnCurrentLocationMenuItem = subMenu.findItem(MENU_CENTRE_CURRENT);
        centreOnCurrentLocationMenuItem.setCheckable(true);

        subMenu.add(0, MENU_CENTRE_TARGET, Menu.NONE, "Centre target");
        centreOnTargetLocationMenuItem = subMenu.findItem(MENU_CENTRE_TARGET);
        centreOnTargetLocationMenuItem.setCheckable(true);

        subMenu.add(0, MENU_CENTRE_BOTH_LOCATIONS, Menu.NONE, "Show both");
        centreBetweenBothLocationsMenuItem = subMenu.findItem(MENU_CENTRE_BOTH_LOCATIONS);
        centreBetweenBothLocationsMenuItem.setCheckable(true);

        subMenu = menu.addSubMenu(Menu.NONE, -1, 0, "Bearing");

        subMenu.add(1, MENU_BEARING_COMPASS, Menu.NONE, "Bearing from compass");
        bearingFromCompassMenuItem = subMenu.findItem(MENU_BEARING_COMPASS);
        bearingFromCompassMenuItem.setCheckable(true);

        subMenu.add(1, MENU_BEARING_LOCATION, Menu.NONE, "Bearing from location");
        bearingFromLocationMenuItem = subMenu.findItem(MENU_BEARING_LOCATION);
        bearingFromLocationMenuItem.setCheckable(true);

        subMenu.add(1, MENU_BEARING_NONE, Menu.NONE, "Bearing none");
        bearingNoneMenuItem = menu.findItem(MENU_BEARING_NONE);
        bearingNoneMenuItem.setCheckable(true);

        subMenu = menu.addSubMenu(Menu.NONE, -1, 0, "Map mode");

        subMenu.add(2, MENU_MAPMODE_NORMAL, Menu.NONE, "Normal View");
        mapmodeNormalMenuItem = subMenu.findItem(MENU_MAPMODE_NORMAL);
        mapmodeNormalMenuItem.setCheckable(true);

        subMenu.add(2, MENU_MAPMODE_HYBRID, Menu.NONE, "Hybrid View");
        mapmodeHybridMenuItem = subMenu.findItem(MENU_MAPMODE_HYBRID);
        mapmodeHybridMenuItem.setCheckable(true);

        subMenu.add(2, MENU_MAPMODE_SATELLITE, Menu.NONE, "Satellite View");
        mapmodeSatelliteMenuItem = subMenu.findItem(MENU_MAPMODE_SATELLITE);
        mapmodeSatelliteMenuItem.setCheckable(true);

        subMenu.add(2, MENU_MAPMODE_TERRAIN, Menu.NONE, "Terrain View");
        mapmodeTerrainMenuItem = subMenu.findItem(MENU_MAPMODE_TERRAIN);
        mapmodeTerrainMenuItem.setCheckable(true);

        // Returning true lets Android display the menu.
        return true;
    }

    /**
     * Re-syncs the checks just before display, since the constructor or the setters may have set
     * modes before the items existed.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenusFromFlags();
        return true;
    }

    /**
     * Each setter updates the field and then the check marks; before the menu exists the check
     * step does nothing.
     */
    public void setMapMode(int mapMode) {
        this.mapMode = mapMode;
        updateMenusFromFlags();
    }

    public int getMapMode() {
        return mapMode;
    }

    public void setCentreMode(int centreMode) {
        this.centreMode = centreMode;
        updateMenusFromFlags();
    }

    public int getCentreMode() {
        return centreMode;
    }

    public int getBearingMode() {
        return bearingMode;
    }

    public void setBearingMode(int bearingMode) {
        this.bearingMode = bearingMode;
        updateMenusFromFlags();
    }

    /**
     * Tests only one item for null because onCreateOptionsMenu assigns all ten in one pass. The
     * map-mode checks compare against GoogleMap type constants, not the MENU_MAPMODE_* ids.
     */
    private void updateMenusFromFlags() {

        if (centreOnCurrentLocationMenuItem != null) {
            centreOnCurrentLocationMenuItem.setChecked(centreMode == MENU_CENTRE_CURRENT);
            centreOnTargetLocationMenuItem.setChecked(centreMode == MENU_CENTRE_TARGET);
            centreBetweenBothLocationsMenuItem.setChecked(centreMode == MENU_CENTRE_BOTH_LOCATIONS);

            bearingFromCompassMenuItem.setChecked(bearingMode == MENU_BEARING_COMPASS);
            bearingFromLocationMenuItem.setChecked(bearingMode == MENU_BEARING_LOCATION);
            bearingNoneMenuItem.setChecked(bearingMode == MENU_BEARING_NONE);

            mapmodeNormalMenuItem.setChecked(mapMode == GoogleMap.MAP_TYPE_NORMAL);
            mapmodeHybridMenuItem.setChecked(mapMode == GoogleMap.MAP_TYPE_HYBRID);
            mapmodeSatelliteMenuItem.setChecked(mapMode == GoogleMap.MAP_TYPE_SATELLITE);
            mapmodeTerrainMenuItem.setChecked(mapMode == GoogleMap.MAP_TYPE_TERRAIN);
        }
    }

    /**
     * Flips the tapped item's check first, reads the new state to set the mode, then re-syncs all
     * items so at most one per group stays checked. Example: centreMode is MENU_CENTRE_CURRENT and
     * "Centre current" is tapped; the item goes from checked to unchecked, so centreMode becomes
     * MENU_CENTRE_NONE and no centre item is checked. Tapping "Bearing none" gives
     * MENU_BEARING_NONE whether the item ends up checked or not.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        item.setChecked(!item.isChecked());

        if (item == centreBetweenBothLocationsMenuItem ||
                item == centreOnTargetLocationMenuItem ||
                item == centreOnCurrentLocationMenuItem) {
            centreMode = item.isChecked() ? item.getItemId() : MENU_CENTRE_NONE;
        }

        if (item == bearingFromCompassMenuItem ||
                item == bearingFromLocationMenuItem ||
                item == bearingNoneMenuItem) {
            bearingMode = item.isChecked() ? item.getItemId() : MENU_BEARING_NONE;
        }

        // Normal is set whether the item ends up checked or not, so tapping it twice still leaves
        // normal mode.
        if (item == mapmodeNormalMenuItem) {
            mapMode = GoogleMap.MAP_TYPE_NORMAL;
        }
        // Unchecking the active hybrid, satellite or terrain item returns to normal. For example,
        // tapping a checked "Satellite View" sets MAP_TYPE_NORMAL, and the re-sync then checks
        // "Normal View".
        if (item == mapmodeHybridMenuItem) {
            mapMode = item.isChecked() ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
        } else if (item == mapmodeSatelliteMenuItem) {
            mapMode = item.isChecked() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL;
        } else if (item == mapmodeTerrainMenuItem) {
            mapMode = item.isChecked() ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL;
        }

        updateMenusFromFlags();

        return true;
    }

    public void updateMap(CompassBearing compassBearing, float bearingFromLocation,
                          LatLng presentLocation, MapRenderer mapRenderer,
                          LatLng selectedLocation) {
        float bearing;

        // Calls within 1000 ms of the last accepted pass return at once, without applying any mode
        // changes. For example, after a pass at 5000 ms, a call at 5900 is skipped and a call at
        // 6000 runs.
        if (System.currentTimeMillis() - lastUpdate < 1000)
            return;

        lastUpdate = System.currentTimeMillis();

        // Compass mode uses the sensor orientation but falls back to bearingFromLocation when
        // CompassBearing reports no reading. Bearing-none and any other value give 0, which keeps
        // north up.
        if (bearingMode == MapBehaviour.MENU_BEARING_COMPASS) {
            float orientation = compassBearing.getOrientation();
            if (orientation == CompassBearing.NO_COMPASS_BEARING_AVAILABLE) {
                bearing = bearingFromLocation;
            } else {
                bearing = orientation;
            }
        } else if (bearingMode == MapBehaviour.MENU_BEARING_LOCATION) {
            bearing = bearingFromLocation;
        } else {
            bearing = 0;
        }

        // Sets the type only when it differs from the map's current one.
        if (mapRenderer.getGoogleMap().getMapType() != mapMode) {
            mapRenderer.getGoogleMap().setMapType(mapMode);
        }

        // In both-locations mode every pass refits the camera to the bounds, so zoom controls and
        // gestures are turned off. The other modes keep the user's zoom through getZoom, which
        // MapRenderer updates on camera moves.
        mapRenderer.setZoomEnabled(centreMode != MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS);

        // Re-centre map to reflect any movement
        switch (centreMode) {
            // A 1 ms animation moves the camera almost at once, keeping the zoom that MapRenderer
            // last recorded.
            case MapBehaviour.MENU_CENTRE_CURRENT: {
                CameraPosition cameraPosition = new
                        CameraPosition.Builder()
                        .target(presentLocation)
                        .bearing(bearing)
                        .zoom(mapRenderer.getZoom())
                        .build();
                mapRenderer.getGoogleMap().animateCamera(
                        CameraUpdateFactory.newCameraPosition(cameraPosition), 1, null);
                break;
            }
            case MapBehaviour.MENU_CENTRE_TARGET: {
                CameraPosition cameraPosition = new
                        CameraPosition.Builder()
                        .target(selectedLocation)
                        .bearing(bearing)
                        .zoom(mapRenderer.getZoom())
                        .build();
                mapRenderer.getGoogleMap().animateCamera(
                        CameraUpdateFactory.newCameraPosition(cameraPosition), 1, null);
                break;
            }
            // The bounds are the smallest box holding both points, and padding is applied inside
            // the map view.
            case MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS: {
                LatLngBounds latLngBounds = new LatLngBounds.Builder().
                        include(presentLocation).
                        include(selectedLocation).
                        build();
                boolean success = false;
                // Each IllegalStateException lowers padding by 10 and retries. The loop stops when
                // a call succeeds or padding is no longer positive; in the second case the camera
                // is left where it was. For example, starting at 25, the tries use 25, 15 and 5,
                // then the loop stops at -5.
                do {
                    try {
                        mapRenderer.getGoogleMap().animateCamera(
                                CameraUpdateFactory.newLatLngBounds(latLngBounds, padding), 1, null);
                        success = true;
                    } catch (IllegalStateException e) {
                        // Padding rejected by the map, retry with less padding
                        padding -= 10;
                        Log.i("Locations", "Decreasing padding to " + padding);
                    }
                } while (!success && padding > 0);
                break;
            }
            // In none mode the camera is left alone, though the map type and zoom setting above
            // still apply.
            case MapBehaviour.MENU_CENTRE_NONE:
                // Do nothing
                break;
            default:
                break;
        }


    }

}
