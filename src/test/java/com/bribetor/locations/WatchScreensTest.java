/*
 * Robolectric tests of the watch app's screens, each started from a SelectLocation given two fixed
 * locations instead of a list fetched from the phone. Long presses on its rows open context menus;
 * TestHost then builds whichever activity the chosen item asked for. MapMenu's results are handed
 * back by returnResult, and its settings are checked both in the "preferences" file and in the
 * "latlong" extra that later screens receive. The helpers at the end fake touches, read the texts
 * a view draws and fetch the map. LEGACY graphics mode is what drawnTexts needs, because it casts
 * the canvas shadow to ShadowLegacyCanvas.
 */
package com.bribetor.locations;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.commonutils.BearingView;
import com.bribetor.commonutils.LocationConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/** The watch's screens: SelectLocation, MapMenu, bearing, map, distance. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WatchScreensTest {
    /**
     * Rows 0 and 1 of the list, in this order, ahead of the two action rows; GATE's coordinates
     * reappear in the Directions URI and the "latlong" extras below.
     */
    static final LocationConfig PIER = new LocationConfig(-1, "Pier", 50.8, -0.1, false, "", "");
    static final LocationConfig GATE = new LocationConfig(-1, "Gate", 51.5, -0.12, false, "", "");

    @Before
    public void startWithoutDatabase() {
        // No compass feature is set here, so MapMenu offers none unless a test declares one.
        TestHost.clearStorage();
        TestHost.grantLocation();
    }

    @Test
    public void longPressOffersTheScreensForALocationAndTheActionRowsTheirOwn() throws Exception {
        ActivityController<SelectLocation> select = selectLocation();
        // Two location rows, then the save and settings action rows, read through each item's
        // toString.
        assertEquals(asList("Pier", "Gate", "{Save current}", "{Settings}"), rows(select.get()));
        assertEquals(asList("Bearing", "Map", "Bearing+Map", "Distance", "Google Maps", "Directions", "Show notes"),
                titles(longPress(select.get(), 1)));
        assertEquals(asList("Save"), titles(longPress(select.get(), 2)));
        assertEquals(asList("Settings"), titles(longPress(select.get(), 3)));

        TestHost.contextItem(select.get(), 1, "Directions"); // Google Maps: WatchTest
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("google.navigation:q=51.5,-0.12", intent.getDataString());

        tap(select.get(), 0); // a plain tap on a location does nothing
        assertNull(nextStarted());
        // The settings row opens MapMenu and tells it which screen asked, through the SOURCE
        // extra.
        TestHost.contextItem(select.get(), 3, "Settings");
        Intent menu = nextStarted();
        assertEquals(MapMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals(SelectLocation.class.getName(), menu.getStringExtra(MapMenu.SOURCE));
        // The save row starts no screen; it finishes SelectLocation with RESULT_OK and the row's
        // text as the result data.
        TestHost.contextItem(select.get(), 2, "Save");
        assertTrue(select.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select.get()).getResultCode());
        assertEquals("{Save current}", shadowOf(select.get()).getResultIntent().getDataString());
    }

    @Test
    public void bearingScreenDrawsTheDistanceToTheChosenLocationOpensItsMenuAndSwipesAway() throws Exception {
        ActivityController<ShowBearingWearable> bearing = open(selectLocation(), 1, "Bearing");
        // With no stored settings, the fields after the name are the screen-on setting, the map,
        // centre and bearing modes; the map test below shows the same fields filled with Yes, 2, 0
        // and 5.
        assertEquals("51.5/-0.12:Gate:Ambient:-1:-1:5", bearing.get().getIntent().getStringExtra("latlong"));
        assertTrue(bearing.get().isAmbientEnabled());
        // 0.01° of latitude north of GATE, about 1.11 km, which the view draws as "1.11 km"; the
        // fix comes before drawing so the view has a distance.
        TestHost.fix(51.51, -0.12, 5);
        BearingView view = bearingView(bearing.get(), R.id.root_container_bearing);
        assertEquals(asList("1.11 km"), drawnTexts(view));

        // A long press on the view opens MapMenu, passing the screen's bearing mode, 5 here, as an
        // extra.
        view.performLongClick();
        Intent menu = nextStarted();
        assertEquals(MapMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals(ShowBearingWearable.class.getName(), menu.getStringExtra(MapMenu.SOURCE));
        assertEquals(5, menu.getIntExtra("bearingMode", 0));

        // A rightward swipe finishes the screen.
        swipe(bearing.get().findViewById(R.id.root_container_bearing));
        assertTrue(bearing.get().isFinishing());
    }

    @Test
    public void settingsChosenInMapMenuAreStoredAndTheMapOpensWithThem() throws Exception {
        ActivityController<SelectLocation> select = selectLocation();
        // Unlike a tap on a location row, a tap on the settings row starts a screen.
        tap(select.get(), 3);
        ActivityController<MapMenu> menu = TestHost.startNext(select.get());
        // The exit button is hidden when MapMenu is opened from SelectLocation.
        assertEquals(View.GONE, menu.get().findViewById(R.id.buttonCloseActivity).getVisibility());
        assertEquals(new TreeSet<>(asList("Location", "None")), choices(menu.get(), R.id.bearingMode)); // no compass
        pick(menu.get(), R.id.mapMode, "Satellite");
        pick(menu.get(), R.id.centreMode, "Current");
        pick(menu.get(), R.id.bearingMode, "Location");
        pick(menu.get(), R.id.keepScreenOn, "Yes");
        menu.get().findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(menu.get()).getResultCode());
        // Picks are stored as numbers: Satellite as map mode 2, Current as centre mode 0, Location
        // as bearing mode 5; the screen-on pick is kept as its text under the key "KeepScreenOn".
        SharedPreferences prefs = prefs();
        assertEquals(2, prefs.getInt("mapMode", -1));
        assertEquals(0, prefs.getInt("centreMode", -1));
        assertEquals(5, prefs.getInt("bearingMode", -1));
        assertEquals("Yes", prefs.getString("KeepScreenOn", null));

        // Opened from the same SelectLocation, so the stored settings reach the map through its
        // "latlong" extra.
        ActivityController<ShowMapWearable> map = open(select, 1, "Map");
        assertEquals("51.5/-0.12:Gate:Yes:2:0:5", map.get().getIntent().getStringExtra("latlong"));
        // "Yes" sets FLAG_KEEP_SCREEN_ON and the map runs without ambient mode, unlike the bearing
        // screen opened with the default "Ambient".
        assertTrue(keepsScreenOn(map.get()));
        assertFalse(map.get().isAmbientEnabled());
        GoogleMap googleMap = googleMap(map.get(), R.id.map);
        TestHost.fix(51.49, -0.12, 5, 90); // heading east
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
        CameraPosition camera = googleMap.getCameraPosition();
        assertEquals(51.49, camera.target.latitude, 1e-9); // centred on the present fix
        // With centre mode Current the camera follows the fix, and with bearing mode Location it
        // turns to the fix's heading of 90°; the fix is 0.01° south of GATE, again 1.11 km.
        assertEquals(90, camera.bearing, 1e-3);             // turned to the heading
        assertEquals("1.11 km", ((TextView) map.get().findViewById(R.id.distance)).getText().toString());

        // Done with touch events on the map fragment's view, which opens MapMenu with the map's
        // present settings as int extras.
        longPressMap(map.get().getFragmentManager().findFragmentById(R.id.map).getView());
        ActivityController<MapMenu> mapMenu = TestHost.startNext(map.get());
        Intent asked = mapMenu.get().getIntent();
        assertEquals(asList(2, 0, 5), asList(asked.getIntExtra("mapMode", -1), asked.getIntExtra("centreMode", -1), asked.getIntExtra("bearingMode", -1)));
        Button exit = mapMenu.get().findViewById(R.id.buttonCloseActivity);
        assertEquals("Exit map", exit.getText().toString());
        // Exit finishes MapMenu; once its result is returned, the map screen finishes too.
        exit.performClick();
        returnResult(mapMenu.get(), map.get());
        assertTrue(map.get().isFinishing());
    }

    @Test
    public void mapMenuFromTheBearingScreenShowsOnlyBearingChoicesAndCancelKeepsThem() throws Exception {
        // Declaring a compass makes MapMenu offer Compass as a bearing choice.
        shadowOf(TestHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        ActivityController<ShowBearingWearable> bearing = open(selectLocation(), 0, "Bearing");
        BearingView view = bearingView(bearing.get(), R.id.root_container_bearing);
        view.performLongClick();
        ActivityController<MapMenu> menu = TestHost.startNext(bearing.get());
        // From the bearing screen the centre-mode spinner and its label are hidden, and None is
        // not offered.
        assertEquals(View.GONE, menu.get().findViewById(R.id.centreMode).getVisibility());
        assertEquals(View.GONE, menu.get().findViewById(R.id.textMapCentreMode).getVisibility());
        assertEquals(new TreeSet<>(asList("Compass", "Location")), choices(menu.get(), R.id.bearingMode));
        assertEquals("Exit bearing", ((Button) menu.get().findViewById(R.id.buttonCloseActivity)).getText().toString());
        pick(menu.get(), R.id.bearingMode, "Compass");
        pick(menu.get(), R.id.keepScreenOn, "No");
        // Changing screen-on shows this toast at once, since the window flag is set only when a
        // screen starts.
        assertEquals("Screen on takes effect next time activity is started", ShadowToast.getTextOfLatestToast());
        menu.get().findViewById(R.id.buttonOK).performClick();
        returnResult(menu.get(), bearing.get());
        // The returned result is applied to the running view: Compass is bearing mode 4, stored as
        // such, while centreMode is never written because its spinner was hidden.
        assertEquals(4, view.getBearingMode());
        assertEquals(4, prefs().getInt("bearingMode", -1));
        assertFalse(prefs().contains("centreMode"));

        view.performLongClick();
        menu = TestHost.startNext(bearing.get());
        pick(menu.get(), R.id.bearingMode, "Location");
        menu.get().findViewById(R.id.buttonCancel).performClick();
        // After Cancel the Location pick is neither applied nor stored; the mode stays 4.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu.get()).getResultCode());
        returnResult(menu.get(), bearing.get());
        assertEquals(4, view.getBearingMode());
        assertEquals(4, prefs().getInt("bearingMode", -1));

        view.performLongClick();
        menu = TestHost.startNext(bearing.get());
        // Closing from MapMenu finishes the bearing screen once the result is returned.
        menu.get().findViewById(R.id.buttonCloseActivity).performClick();
        returnResult(menu.get(), bearing.get());
        assertTrue(bearing.get().isFinishing());
    }

    @Test
    public void distanceScreenShowsTheDistanceAndWhetherItShrinks() throws Exception {
        // Opened before the watch has any fix: the null last location shows nothing yet
        ActivityController<ShowDistanceWearable> distance = open(selectLocation(), 1, "Distance");
        // Unlike the bearing screen, the distance screen gets -1 in the bearing-mode field as
        // well.
        assertEquals("51.5/-0.12:Gate:Ambient:-1:-1:-1", distance.get().getIntent().getStringExtra("latlong"));
        TextView text = distance.get().findViewById(R.id.distance);
        assertEquals("", text.getText().toString());
        // 0.02° north of GATE, twice the offset of the next fix.
        TestHost.fix(51.52, -0.12, 5);
        assertEquals("2.23 km", text.getText().toString());
        TestHost.fix(51.51, -0.12, 5);
        // Moving from 2.23 km to 1.11 km adds the down-pointing triangle, marking a shrinking
        // distance.
        assertEquals("1.11 km \u25BC", text.getText().toString());
    }

    /** SelectLocation with the phone's list, opened as MainActivity opens it. */
    static ActivityController<SelectLocation> selectLocation() {
        Intent intent = new Intent(TestHost.app(), SelectLocation.class);
        intent.putExtra(SelectLocation.ALL_LOCATIONS, new ArrayList<>(asList(PIER, GATE)));
        // Unlike TestHost.startNext this does not idle the looper; the row helpers idle before
        // touching rows.
        return Robolectric.buildActivity(SelectLocation.class, intent).setup();
    }

    static List<String> rows(Activity select) {
        // Read from the adapter, so the result does not depend on which rows are laid out.
        ListAdapter adapter = ((ListView) select.findViewById(R.id.lvLocations)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    static void tap(Activity select, int row) {
        ListView list = select.findViewById(R.id.lvLocations);
        // getChildAt needs the row to be laid out, which holds for these four rows; position and
        // id are both the row index.
        list.performItemClick(list.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    /** Long press on a row: the items of the context menu that opens. */
    static List<MenuItem> longPress(Activity select, int row) {
        ListView list = select.findViewById(R.id.lvLocations);
        // The assertion fails unless the long click was handled; Robolectric shows the context
        // menu as an AlertDialog whose list items are MenuItems.
        assertTrue(list.getChildAt(row).performLongClick());
        ShadowLooper.idleMainLooper();
        ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((MenuItem) adapter.getItem(i));
        }
        // Dismissed so the menu does not stay open and the next long press's dialog becomes the
        // latest.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return items;
    }

    static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /**
     * T comes from the caller's variable type; nothing checks it against the class named in the
     * started intent.
     */
    static <T extends Activity> ActivityController<T> open(ActivityController<SelectLocation> select, int row, String title) throws Exception {
        TestHost.contextItem(select.get(), row, title);
        return TestHost.startNext(select.get());
    }

    static Intent nextStarted() {
        // Robolectric consumes the intent it returns, so each call gives the next started
        // activity, or null when none is left.
        return shadowOf(TestHost.app()).getNextStartedActivity();
    }

    static SharedPreferences prefs() {
        return TestHost.app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** The bearing view the screen put inside that layout. */
    static BearingView bearingView(Activity activity, int parentId) {
        // Breadth-first search from the layout, using the growing list as its queue; the first
        // BearingView found is returned.
        List<View> views = new ArrayList<>(asList((View) activity.findViewById(parentId)));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof BearingView) {
                return (BearingView) views.get(i);
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int child = 0; child < ((ViewGroup) views.get(i)).getChildCount(); child++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(child));
                }
            }
        }
        throw new AssertionError("No bearing view");
    }

    /** The texts the view draws. */
    static List<String> drawnTexts(View view) {
        // Under LEGACY graphics the canvas records drawText calls instead of pixels, and its
        // history gives the texts in drawing order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    static GoogleMap googleMap(Activity activity, int fragmentId) {
        // A one-element array holds the map, since the lambda cannot assign a local variable; the
        // callback runs on the main looper, so the looper is idled before reading, and the result
        // is null if the callback did not run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** A finger held on the middle of the map view until it counts as a long press. */
    static void longPressMap(View mapView) {
        long down = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        // The down event and the later up event share one down time, so they form one gesture.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout, plus 100 ms, lets the pending long-press check fire
        // while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A swipe to the right across the view. */
    static void swipe(View view) {
        // From x = 10 to 80% of the width in 150 ms; with a width of 400 the moves go to 133 and
        // 320.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, view.getWidth() / 3f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, view.getWidth() * 0.8f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, view.getWidth() * 0.8f, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static Set<String> choices(Activity menu, int spinnerId) {
        Spinner spinner = menu.findViewById(spinnerId);
        // Sorted in a TreeSet so that the assertions do not depend on the spinner's order.
        Set<String> choices = new TreeSet<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            choices.add(spinner.getItemAtPosition(i).toString());
        }
        return choices;
    }

    static void pick(Activity menu, int spinnerId, String choice) {
        Spinner spinner = menu.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The item itself must equal the label, so this works only for spinners whose items
            // are Strings; the looper is idled so the selection listener runs.
            if (choice.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No choice " + choice);
    }

    /** The finished screen's result goes back to the screen that asked for it. */
    static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        // Robolectric does not send a finished screen's result back by itself. receiveResult
        // matches the finished screen's own intent against the requests the caller started, which
        // gives the caller's onActivityResult the right request code.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
