/*
 * Tests ShowMap's options menu and camera through Robolectric. Each test opens the home screen,
 * records one fix at 50.79/-0.1 and starts the map from the first row's "Map" context item. select
 * clicks one item and then reports the stored centreMode, bearingMode and mapMode preferences
 * together with every ticked submenu title, so one string shows both the stored state and what the
 * menu displays. The throttle test steps Robolectric's clock two seconds before each change it
 * expects to see, and the last test narrows the screen to check how both points are framed.
 */
package com.bribetor.commonutils;

import static com.bribetor.locations.BearingMapTest.home;
import static com.bribetor.locations.BearingMapTest.map;
import static com.bribetor.locations.BearingMapTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;
import com.bribetor.locations.Locations;
import com.bribetor.locations.ShowMap;
import com.bribetor.locations.TestHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * MapBehaviour's menu and mode rules and how updateMap moves the map, through ShowMap. Its 1 s
 * throttle reads System.currentTimeMillis, which follows Robolectric's clock only in instrumented
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bribetor.commonutils")
public class MapBehaviourTest {

    @Before
    public void startWithoutDatabase() {
        // Each test starts after TestHost.clearStorage, not with locations or modes that an
        // earlier test stored.
        TestHost.clearStorage();
    }

    /**
     * Returns the controller of whatever activity home started from the "Map" item, so callers can
     * reach the live ShowMap.
     */
    private static ActivityController<ShowMap> showMap() throws Exception {
        ActivityController<Locations> home = home();
        TestHost.fix(50.79, -0.1, 5);
        TestHost.contextItem(home.get(), 0, "Map");
        return TestHost.startNext(home.get());
    }

    /** Selects the item, and gives the stored centre, bearing and map modes and the ticked items. */
    private static String select(ShowMap map, MenuBuilder menu, String title) {
        // A null title only reads the current state, which the first assertion uses to see the
        // defaults before any click.
        if (title != null) {
            map.onOptionsItemSelected(TestHost.item(menu, title));
        }
        List<String> ticked = new ArrayList<>();
        // The loop expects every visible options item to carry a submenu, since it reads
        // group.getSubMenu() without checking it.
        for (MenuItem group : menu.getVisibleItems()) {
            for (int i = 0; i < group.getSubMenu().size(); i++) {
                if (group.getSubMenu().getItem(i).isChecked()) {
                    ticked.add(group.getSubMenu().getItem(i).getTitle().toString());
                }
            }
        }
        // For example, "3 5 1 [Bearing from location, Normal View]" means centre mode 3, bearing
        // mode 5, map mode 1, and no centre item ticked.
        return pref("centreMode") + " " + pref("bearingMode") + " " + pref("mapMode") + " " + ticked;
    }

    @Test
    public void checkMarksFollowTheModesUncheckingGivesNoneAndMapItemsGiveMapTypes() throws Exception {
        ShowMap map = showMap().get();
        MenuBuilder menu = TestHost.menu(map);
        // Before any click none of the three preferences has been stored yet, so each reads -1,
        // while the menu still ticks its default items.
        assertEquals("-1 -1 -1 [Show both, Bearing from location, Normal View]", select(map, menu, null));
        // The first selection stores all three modes, not only the centre mode, which is why
        // bearing 5 and map 1 appear here.
        assertEquals("1 5 1 [Centre target, Bearing from location, Normal View]", select(map, menu, "Centre target"));
        // Selecting the ticked centre item again unticks it and stores 3, so no centre item is
        // shown as checked.
        assertEquals("3 5 1 [Bearing from location, Normal View]", select(map, menu, "Centre target"));
        assertEquals("3 4 1 [Bearing from compass, Normal View]", select(map, menu, "Bearing from compass"));
        // Unticking the compass item in the same way stores 6, which the menu shows as "Bearing
        // none".
        assertEquals("3 6 1 [Bearing none, Normal View]", select(map, menu, "Bearing from compass"));
        // GoogleMap's types: 1 normal, 2 satellite, 3 terrain, 4 hybrid
        assertEquals("3 6 4 [Bearing none, Hybrid View]", select(map, menu, "Hybrid View"));
        assertEquals("3 6 2 [Bearing none, Satellite View]", select(map, menu, "Satellite View"));
        assertEquals("3 6 3 [Bearing none, Terrain View]", select(map, menu, "Terrain View"));
        // Map types don't untick: selecting the already ticked Terrain View goes back to Normal
        // View (1) instead of leaving no map item ticked.
        assertEquals("3 6 1 [Bearing none, Normal View]", select(map, menu, "Terrain View"));
    }

    @Test
    public void theMapTurnsToTheCompassOrTheFixesOrNorthAtMostOnceASecond() throws Exception {
        TestHost.addCompass();
        ActivityController<ShowMap> controller = showMap();
        ShowMap map = controller.get();
        MenuBuilder menu = TestHost.menu(map);
        select(map, menu, "Centre current");
        select(map, menu, "Bearing from compass");
        GoogleMap googleMap = map(map);

        // The compass gives no bearing (-1): the bearing between the last two fixes, due south
        TestHost.compass(0, 0);
        // With "Centre current" the camera follows the new fix, which lies 0.001 degrees due south
        // of the first, so the bearing is 180.
        TestHost.fix(50.789, -0.1, 5);
        CameraPosition camera = googleMap.getCameraPosition();
        assertEquals(new LatLng(50.789, -0.1), camera.target);
        assertEquals(180, camera.bearing, 0.01);
        // Zoom gestures stay on while centring on the current location; the show-both test expects
        // them off.
        assertTrue(googleMap.getUiSettings().isZoomGesturesEnabled());

        // A compass reading within the second is dropped, one after it turns the map east
        TestHost.compass(-20, 0);
        assertEquals(180, googleMap.getCameraPosition().bearing, 0.01);
        // Two seconds is past the 1 s throttle, so the repeated east reading is applied this time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        TestHost.compass(-20, 0);
        assertEquals(90, googleMap.getCameraPosition().bearing, 0.5);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Moving the clock on first keeps the throttle from swallowing the mode change, which
        // returns the camera to the fixes' bearing of 180.
        select(map, menu, "Bearing from location");
        assertEquals(180, googleMap.getCameraPosition().bearing, 0.01);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A second click unticks "Bearing from location", leaving no bearing, so the map faces
        // north.
        select(map, menu, "Bearing from location");
        assertEquals(0, googleMap.getCameraPosition().bearing, 0.01);
    }

    @Test
    @Config(qualifiers = "w200dp-h470dp")
    public void showingBothRetriesWithLessPaddingWhenTheMapIsTooSmall() throws Exception {
        // The qualifiers make a 200 dp wide screen, and the assertion on the fragment's width
        // confirms the map gets all of it.
        ShowMap map = showMap().get();
        GoogleMap googleMap = map(map);
        assertEquals(200, map.findViewById(com.bribetor.locations.R.id.mapFragment).getWidth());
        CameraPosition camera = googleMap.getCameraPosition();
        // With both points in view the camera centres at latitude 50.795, faces north and has zoom
        // gestures turned off.
        assertEquals(50.795, camera.target.latitude, 1e-9);
        assertEquals(0, camera.bearing, 0.01);
        assertFalse(googleMap.getUiSettings().isZoomGesturesEnabled());
    }
}
