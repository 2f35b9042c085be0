/*
 * Checks that a bearing, map or bearing-and-map screen opened on the phone with "Use wearable"
 * ticked makes the watch's listener start the matching watch screen. Each test seeds Pier in setup
 * and builds the phone screen from phoneScreen. openedOnWatch then delivers the queued service
 * work and starts the intent the listener produced. The checks cover the "latlong" extra the watch
 * screen receives, whether it keeps the screen on, the distance it draws, its long-press menus and
 * the swipe that closes it.
 */
package com.bribetor.locations;

import static com.bribetor.locations.WatchScreensTest.PIER;
import static com.bribetor.locations.WatchScreensTest.bearingView;
import static com.bribetor.locations.WatchScreensTest.drawnTexts;
import static com.bribetor.locations.WatchScreensTest.googleMap;
import static com.bribetor.locations.WatchScreensTest.keepsScreenOn;
import static com.bribetor.locations.WatchScreensTest.longPressMap;
import static com.bribetor.locations.WatchScreensTest.nextStarted;
import static com.bribetor.locations.WatchScreensTest.swipe;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone's messages to the watch's WearDataLayerListenerService, and the watch screens they
 * open, at work. That the phone's screens send them, and Google Maps and Directions on the
 * watch, are in BearingMapTest; the list replies are in WatchTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WearMessageTest {

    @Before
    public void startWithoutDatabase() throws Exception {
        TestHost.clearStorage();
        TestHost.grantLocation();
        // Pier is saved in the phone's database here; each test's phone screen names it.
        WatchTest.phoneWith(PIER);
    }

    @Test
    public void phonesBearingScreenOpensTheBearingOnTheWatch() throws Exception {
        // The keepScreenOn extra is what turns the third field of the expected "latlong" value
        // into "Yes" and makes the watch screen keep the screen on.
        Robolectric.buildActivity(ShowBearing.class, phoneScreen(ShowBearing.class).putExtra("keepScreenOn", true)).setup();
        ActivityController<ShowBearingWearable> bearing = openedOnWatch(ShowBearingWearable.class);
        // The value has colon-separated fields: position, name, the keep-screen-on answer, then
        // three numbers. The bearing-only screen sends -1 for the first two of those numbers.
        assertEquals("50.8/-0.1:Pier:Yes:-1:-1:5", bearing.get().getIntent().getStringExtra("latlong"));
        assertTrue(keepsScreenOn(bearing.get()));
        assertFalse(bearing.get().isAmbientEnabled());
        // The fix is 0.01° of latitude north of Pier. At about 111 km per degree, that gives the
        // "1.11 km" drawn on the watch.
        TestHost.fix(50.81, -0.1, 5);
        assertEquals(asList("1.11 km"), drawnTexts(bearingView(bearing.get(), R.id.root_container_bearing)));
    }

    @Test
    public void phonesMapScreensOpenTheMapAndTheBearingAndMapOnTheWatch() throws Exception {
        TestHost.fix(50.81, -0.1, 5);
        Robolectric.buildActivity(ShowMap.class, phoneScreen(ShowMap.class)
                .putExtra("latlong", "50.8000/-0.1000").putExtra("selectMode", "none")).setup();
        ActivityController<ShowMapWearable> map = openedOnWatch(ShowMapWearable.class);
        // Without keepScreenOn the third field is "No". The last three values, 1, 2 and 5, are the
        // same ones the map menu receives below as mapMode, centreMode and bearingMode.
        assertEquals("50.8/-0.1:Pier:No:1:2:5", map.get().getIntent().getStringExtra("latlong"));
        assertFalse(keepsScreenOn(map.get()));

        Robolectric.buildActivity(ShowBearingAndMap.class, phoneScreen(ShowBearingAndMap.class)).setup();
        ActivityController<ShowBearingAndMapWearable> both = openedOnWatch(ShowBearingAndMapWearable.class);
        assertEquals("50.8/-0.1:Pier:No:1:2:5", both.get().getIntent().getStringExtra("latlong"));
        GoogleMap googleMap = googleMap(both.get(), R.id.map_bearing_and_map);
        assertEquals(asList("1.11 km"), drawnTexts(bearingView(both.get(), R.id.tablelayoutCombined)));
        // The fix (50.81) and Pier (50.8) are both framed, so the camera's centre latitude falls
        // strictly between them.
        CameraPosition camera = googleMap.getCameraPosition(); // both places in view
        assertTrue(camera.target.latitude > 50.8 && camera.target.latitude < 50.81);

        // A long press on the bearing view starts a menu intent that names this screen as its
        // source and carries centreMode -1. A long press on the map instead opens MapMenu with the
        // current map, centre and bearing modes.
        bearingView(both.get(), R.id.tablelayoutCombined).performLongClick();
        Intent fromBearing = nextStarted();
        assertEquals(ShowBearingAndMapWearable.class.getName(), fromBearing.getStringExtra(MapMenu.SOURCE));
        assertEquals(-1, fromBearing.getIntExtra("centreMode", 0));
        longPressMap(both.get().getFragmentManager().findFragmentById(R.id.map_bearing_and_map).getView());
        Intent fromMap = nextStarted();
        assertEquals(MapMenu.class.getName(), fromMap.getComponent().getClassName());
        assertEquals(asList(1, 2, 5), asList(fromMap.getIntExtra("mapMode", -1), fromMap.getIntExtra("centreMode", -1), fromMap.getIntExtra("bearingMode", -1)));

        // A swipe on the root container finishes the watch screen.
        swipe(both.get().findViewById(R.id.root_container_bearing_and_map));
        assertTrue(both.get().isFinishing());
    }

    /** The intent the phone's list builds for that screen, with "Use wearable" ticked. */
    private static Intent phoneScreen(Class<? extends Activity> screen) {
        // The intent uses the name seeded in setup and sets useWearable, which the phone screens
        // need before they send anything to the watch.
        return new Intent(TestHost.app(), screen).putExtra("name", "Pier").putExtra("useWearable", true);
    }

    /** Delivers the phone's message; the watch screen the listener opens, started as the system would. */
    private static <T extends Activity> ActivityController<T> openedOnWatch(Class<T> screen) throws Exception {
        // Runs the phone's send and the watch listener's handling of it; the listener's started
        // intent is then captured rather than launched.
        TestHost.deliverServices();
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The listener is a service, and Android only lets an activity be started from a
        // non-Activity context with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Robolectric only records started activities, so the test builds the screen from the
        // captured intent, as the system would.
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
