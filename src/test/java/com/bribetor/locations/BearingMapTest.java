/*
 * Drives the home screen's context menu on a saved location called "Pier", checking the Bearing,
 * Map and Bearing and Map screens it opens and the Google Maps and directions intents. home()
 * builds the home activity with that row and a ticked wearable box. Each test then feeds fixes
 * through TestHost.fix and reads the results back from several places: text drawn on a Recording
 * canvas, the map's circles and camera, the "preferences" file, and the intent started towards the
 * watch. watchScreen reads an intent that the screen under test queued when it started, so it is
 * called only after that screen has been started.
 */
package com.bribetor.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.bribetor.commonutils.LocationConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The saved location's context menu opens the bearing, map and Google Maps screens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bribetor.commonutils")
public class BearingMapTest {

    /**
     * Runs before every test, so each one starts from storage cleared by TestHost rather than from
     * rows an earlier test saved.
     */
    @Before
    public void startWithoutDatabase() {
        TestHost.clearStorage();
    }

    /** The home page with "Pier" saved, once the watch check has ticked "Use wearable". */
    public static ActivityController<Locations> home() throws Exception {
        TestHost.grantLocation();
        ActivityController<Locations> home = Robolectric.buildActivity(Locations.class).setup();
        DBAdapter db = TestHost.openDb();
        // A row id of -1 with archived false and empty notes and modified; it is inserted after
        // setup, so the list only reflects it once the pause and resume below reload the screen.
        db.insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "", ""));
        // Background work is awaited before the pause and resume, so the reload sees the finished
        // startup state.
        TestHost.awaitBackground();
        home.pause().resume();
        // The watch check must have both enabled and ticked the box, since the screens opened
        // later only send a watch intent for watchScreen to read when it is on.
        CheckBox useWearable = home.get().findViewById(R.id.useWearable);
        assertTrue(useWearable.isEnabled() && useWearable.isChecked());
        return home;
    }

    /** What the watch was asked to open: the activity's class and its "latlong" extra. */
    public static String watchScreen() throws Exception {
        // Services are delivered first, so the start request meant for the watch shows up among
        // the application's started activities.
        TestHost.deliverServices();
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        String cls = intent.getComponent().getClassName();
        // Only the text after the last dot is kept, so a class name ending in ".ShowMapWearable"
        // gives "ShowMapWearable". With no dot at all, lastIndexOf gives -1 and the whole name is
        // kept.
        return cls.substring(cls.lastIndexOf('.') + 1) + " " + intent.getStringExtra("latlong");
    }

    public static int pref(String key) {
        // Reads an int from the "preferences" file; a key never written gives -1, which fails any
        // equality check against a stored mode.
        return TestHost.app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt(key, -1);
    }

    public static GoogleMap map(android.app.Activity activity) {
        // getMapAsync hands the map over in a callback, so a one-element array carries it out of
        // the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        // Idling the main looper gives a callback queued there its chance to run before the array
        // element is read.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Records the texts drawn, and the net turn of the canvas, which is minus the heading drawn. */
    public static class Recording extends Canvas {
        /**
         * Every string passed to drawText, in drawing order; the checks index into it by position.
         */
        public final List<String> texts = new ArrayList<>();
        /**
         * Sum of every rotate(float) call. restore() is not overridden, so a rotation undone by a
         * restore still counts here.
         */
        public float turn;
        /**
         * Colour of the paint used in the most recent drawRect call; each call overwrites it.
         */
        public int arrowColour;

        public Recording() {
            // A 320 by 400 ARGB bitmap gives the view a real surface to draw on.
            super(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // The text is only recorded and not passed on, so none of it reaches the bitmap.
            texts.add(text);
        }

        @Override
        public void rotate(float degrees) {
            turn += degrees;
            // The rotation is still applied, so later drawing is placed as the view intended.
            super.rotate(degrees);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Rectangles are not drawn either; only the colour of the last one survives.
            arrowColour = paint.getColor();
        }
    }

    public static Recording draw(android.app.Activity activity) {
        Recording canvas = new Recording();
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).draw(canvas);
        return canvas;
    }

    @Test
    public void bearingDrawsTheFixAndDistanceSwitchesToCompassAndStartsTheWatchBearing() throws Exception {
        ActivityController<Locations> home = home();
        // A fix at 50.79 while Pier is at 50.8 is 0.01 degrees of latitude south, about 1.11 km,
        // which is the distance the screen prints.
        TestHost.fix(50.79, -0.1, 5);
        TestHost.contextItem(home.get(), 0, "Bearing");
        ActivityController<ShowBearing> bearing = TestHost.startNext(home.get());
        // The Bearing screen sends -1 in the two colon-separated slots where the Map screen sends
        // 1:2, and its extra ends with 5, the accuracy given to the fix.
        assertEquals("ShowBearingWearable 50.8/-0.1:Pier:No:-1:-1:5", watchScreen());

        Recording canvas = draw(bearing.get());
        // Only the first three texts are compared as a list, because the fourth holds the fix
        // time, which varies; the fifth repeats the distance.
        assertEquals("[Pier (1.11 km), Last location: 50.7900/-0.1000, Accuracy: 5.0m]", canvas.texts.subList(0, 3).toString());
        assertTrue(canvas.texts.get(3).startsWith("Time: "));
        assertEquals("1.11 km", canvas.texts.get(4));

        MenuBuilder menu = TestHost.menu(bearing.get());
        assertTrue(TestHost.item(menu, "Bearing from location").isChecked());
        // Choosing compass stores 4 under "bearingMode".
        bearing.get().onOptionsItemSelected(TestHost.item(menu, "Bearing from compass"));
        assertEquals(4, pref("bearingMode"));
        // The first screen is torn down before the second is opened, so the ticked item below can
        // only come from the stored preference.
        bearing.pause().stop().destroy();
        TestHost.contextItem(home.get(), 0, "Bearing");
        bearing = TestHost.startNext(home.get());
        menu = TestHost.menu(bearing.get());
        assertTrue(TestHost.item(menu, "Bearing from compass").isChecked() && !TestHost.item(menu, "Bearing from location").isChecked());
    }

    @SuppressWarnings("unchecked")
    public static List<Circle> circles(GoogleMap map) throws Exception {
        // getDeclaredMethod with setAccessible reaches the method whatever its access. The
        // unchecked cast takes its result as the circles added to the map, in the order they were
        // added.
        java.lang.reflect.Method getCircles = GoogleMap.class.getDeclaredMethod("getCircles");
        getCircles.setAccessible(true);
        return (List<Circle>) getCircles.invoke(map);
    }

    @Test
    public void mapShowsCirclesAndDistanceArrowsStoresMenuModesAndStartsTheWatchMap() throws Exception {
        ActivityController<Locations> home = home();
        TestHost.fix(50.79, -0.1, 5);
        TestHost.contextItem(home.get(), 0, "Map");
        ActivityController<ShowMap> map = TestHost.startNext(home.get());
        // Here the fourth field is 1, GoogleMap.MAP_TYPE_NORMAL, where the Bearing screen sent -1.
        assertEquals("ShowMapWearable 50.8/-0.1:Pier:No:1:2:5", watchScreen());
        TextView distance = map.get().findViewById(R.id.distance);
        assertEquals("1.11 km", distance.getText().toString());
        GoogleMap googleMap = map(map.get());
        List<Circle> circles = circles(googleMap);
        // Of the four circles, index 1 is the magenta ring at Pier and index 3 the cyan ring at
        // the fix.
        assertEquals(4, circles.size());
        assertEquals(Color.MAGENTA, circles.get(1).getStrokeColor());
        assertEquals(new LatLng(50.8, -0.1), circles.get(1).getCenter());
        assertEquals(Color.CYAN, circles.get(3).getStrokeColor());
        assertEquals(new LatLng(50.79, -0.1), circles.get(3).getCenter());

        // A fix at 50.795 halves the gap to 0.005 degrees, about 556.22 m, and the down arrow
        // marks the distance as falling.
        TestHost.fix(50.795, -0.1, 5);
        assertEquals("\u25BC 556.22 m", distance.getText().toString());
        // The same cyan circle object is moved to each new fix rather than replaced.
        assertEquals(new LatLng(50.795, -0.1), circles.get(3).getCenter());
        // Going back to 50.79 shows the up arrow with 1.11 km. Repeating the same fix leaves the
        // distance unchanged, so no arrow is shown.
        TestHost.fix(50.79, -0.1, 5);
        assertEquals("\u25B2 1.11 km", distance.getText().toString());
        TestHost.fix(50.79, -0.1, 5);
        assertEquals("1.11 km", distance.getText().toString());

        MenuBuilder menu = TestHost.menu(map.get());
        map.get().onOptionsItemSelected(TestHost.item(menu, "Satellite View"));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, pref("mapMode"));
        // Satellite is GoogleMap.MAP_TYPE_SATELLITE, 2, so choosing it both stores 2 under
        // "mapMode" and restarts the watch map with 2 in the fourth field instead of 1.
        assertEquals("ShowMapWearable 50.8/-0.1:Pier:No:2:2:5", watchScreen());
        TestHost.fix(50.79, -0.1, 5);
        // A later fix does not reset the map type that was chosen.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
    }

    @Test
    public void bearingAndMapCentresOnTheTargetWhenTheFirstFixIsNearAndStartsTheWatchScreen() throws Exception {
        ActivityController<Locations> home = home();
        TestHost.contextItem(home.get(), 0, "Bearing and Map");
        // Opened before any fix: the null it is given first is not taken for the first fix
        ActivityController<ShowBearingAndMap> both = TestHost.startNext(home.get());
        // 50.79964 is 0.00036 degrees south of Pier, about 40 m. As the first fix, it counts as
        // near, so the camera centres on Pier itself.
        TestHost.fix(50.79964, -0.1, 5);
        String watch = watchScreen();
        // Only the ends of the watch string are compared; the slot after the map type is left
        // unchecked here.
        assertTrue(watch, watch.startsWith("ShowBearingAndMapWearable 50.8/-0.1:Pier:No:1:") && watch.endsWith(":5"));
        GoogleMap googleMap = map(both.get());
        assertEquals(new LatLng(50.8, -0.1), googleMap.getCameraPosition().target);
        Recording canvas = draw(both.get());
        // The drawn label carries the same 40-odd metre distance.
        assertTrue(canvas.texts.get(0).startsWith("Pier (40."));
    }

    /** Opened on a name that isn't saved: the screen shows the error and runs on. */
    @Test
    public void bearingAndMapOfAnUnsavedNameShowsTheErrorAndRunsOn() throws Exception {
        TestHost.grantLocation();
        // This screen is built directly from an intent, without the home page, so permission and a
        // compass reading are supplied here.
        TestHost.addCompass();
        Intent intent = new Intent(TestHost.app(), ShowBearingAndMap.class).putExtra("name", "Nowhere");
        ActivityController<ShowBearingAndMap> both = Robolectric.buildActivity(ShowBearingAndMap.class, intent).setup();
        TestHost.compass(0, 30);
        both.pause().resume();
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The alert's message starts with the exception's class name. The test still reaches this
        // line, so the screen does not crash.
        assertTrue(shown, shown.startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void aFarFirstFixKeepsShowingBothLocationsAndLaterNearFixesDoNotSwitch() throws Exception {
        ActivityController<Locations> home = home();
        // 50.7985 is 0.0015 degrees south of Pier, about 167 m, far enough that the first view
        // frames both points.
        TestHost.fix(50.7985, -0.1, 5);
        TestHost.contextItem(home.get(), 0, "Bearing and Map");
        ActivityController<ShowBearingAndMap> both = TestHost.startNext(home.get());
        GoogleMap googleMap = map(both.get());
        // The camera sits between fix and target: (50.7985 + 50.8) / 2 = 50.79925.
        assertEquals(50.79925, googleMap.getCameraPosition().target.latitude, 1e-9);
        TestHost.fix(50.79964, -0.1, 5);
        // The fix now 40 m away does not switch to centring on Pier; the camera takes the new
        // midpoint, (50.79964 + 50.8) / 2 = 50.79982.
        assertEquals(50.79982, googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void googleMapsAndDirectionsOpenOnThePhoneAndOnTheWatch() throws Exception {
        ActivityController<Locations> home = home();
        opens(home.get(), "Open in Google Maps", "geo:50.8,-0.1");
        opens(home.get(), "Directions", "google.navigation:q=50.8,-0.1");
    }

    private static void opens(Locations home, String title, String uri) throws Exception {
        TestHost.contextItem(home, 0, title);
        // The phone's intent is read from the activity; the watch's intent only appears on the
        // application after services are delivered.
        Intent phone = shadowOf(home).getNextStartedActivity();
        TestHost.deliverServices();
        Intent watch = shadowOf(TestHost.app()).getNextStartedActivity();
        for (Intent intent : new Intent[]{phone, watch}) {
            // Action and data are joined into one string, so a single failure message shows both
            // when either differs.
            assertEquals(Intent.ACTION_VIEW + " " + uri, intent.getAction() + " " + intent.getDataString());
        }
    }
}
