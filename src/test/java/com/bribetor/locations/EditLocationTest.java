/*
 * Exercises EditLocation, the screen that fills a location's name and lat/long, through each way
 * it gets a point: live fixes, taps on its own map, a long press on ShowMap opened for a result, a
 * paste from the clipboard, and a place search. Place names and search answers come from
 * ShadowAnsweringGeocoder, which is primed per test. The screen is reached as the app reaches it,
 * either from the home page's plus button or from text shared to the app. Results are read from
 * its text views, from its map's magenta circle and camera, and from the saved row. Touches are
 * raw motion events on the map fragment's view, with the main looper idled so the handlers have
 * run before each check.
 */
package com.bribetor.locations;

import static com.bribetor.locations.PhoneLocationsTest.awaitText;
import static com.bribetor.locations.PhoneLocationsTest.click;
import static com.bribetor.locations.PhoneLocationsTest.message;
import static com.bribetor.locations.PhoneLocationsTest.send;
import static com.bribetor.locations.PhoneLocationsTest.setText;
import static com.bribetor.locations.PhoneLocationsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MiscUtils;
import com.bribetor.locations.TestHost.ShadowAnsweringGeocoder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** EditLocation's ways of setting the lat/long and its checks before saving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAnsweringGeocoder.class)
public class EditLocationTest {

    @Before
    public void startWithoutDatabase() {
        // Runs before every test, so no rows or files from an earlier test remain.
        TestHost.clearStorage();
    }

    // live fixes fill lat/long and name until the user taps the map; go-to-current
    @Test
    public void liveFixFillsLatLongUntilTheMapIsTapped() throws Exception {
        // Primes the geocoder, so a lookup near this point answers with this address; the name
        // field later shows it without the comma.
        ShadowAnsweringGeocoder.address("Cutty Sark, Greenwich", 51.4826, -0.0096);
        EditLocation edit = newLocationWithoutFix();
        // Before any fix the lat/long shows a placeholder with an example.
        assertEquals("<Enter lat/long> e.g. 51.4826/0.0077", text(edit, R.id.textLocLatLong));
        GoogleMap map = map(edit);

        // An accuracy of 8 metres is what puts "Awesome, 8 metres" in the header.
        TestHost.fix(51.4826, -0.0096, 8);
        assertEquals("51.4826/-0.0096", text(edit, R.id.textLocLatLong));
        assertTrue(text(edit, R.id.textLocLatLongHeader).startsWith("Lat/long (Awesome, 8 metres, "));
        assertEquals(new LatLng(51.4826, -0.0096), pinkDot(map).getCenter());
        // awaitText polls because the place-name lookup finishes in the background.
        assertEquals("Cutty Sark Greenwich", awaitText(edit.findViewById(R.id.editLocName), "Cutty Sark Greenwich"));

        View mapView = mapView(edit);
        // A tap 60 pixels right of centre lands away from the fix, so the selected point moves off
        // it.
        touch(mapView, mapView.getWidth() / 2f + 60, mapView.getHeight() / 2f, false);
        LatLng tapped = pinkDot(map).getCenter();
        assertNotEquals(new LatLng(51.4826, -0.0096), tapped);
        assertEquals(MiscUtils.displayLatLong(tapped), text(edit, R.id.textLocLatLong));
        assertEquals("Lat/Long (selected manually)", text(edit, R.id.textLocLatLongHeader));

        // Once a point has been tapped, a new fix no longer overwrites the lat/long.
        TestHost.fix(51.5, 0.01, 8);
        assertEquals(MiscUtils.displayLatLong(tapped), text(edit, R.id.textLocLatLong));
        // Go-to-current moves only the camera to the latest fix; the selected point stays where it
        // was tapped.
        edit.findViewById(R.id.buttonGotoCurrent).performClick();
        assertEquals(new LatLng(51.5, 0.01), map.getCameraPosition().target);
        assertEquals(tapped, pinkDot(map).getCenter());

        edit.findViewById(R.id.buttonSaveLoc).performClick();
        // The saved row gets the tapped point under the name the geocoder supplied.
        assertEquals(MiscUtils.displayLatLong(tapped), TestHost.openDb().findLocationByName("Cutty Sark Greenwich").displayLatLong());
    }

    // "Lat/Long" header -> ShowMap in select mode -> long press returns the point
    @Test
    public void latLongHeaderOpensTheMapWhoseLongPressReturnsThePoint() throws Exception {
        EditLocation edit = newLocationFromSharedText("50.8000/-0.1000");
        edit.findViewById(R.id.textLocLatLongHeader).performClick();
        // Clicking the header starts ShowMap for a result, passing the current lat/long in the
        // "latlong" extra.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ShowMap.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("50.8000/-0.1000", request.intent.getStringExtra("latlong"));

        ShowMap showMap = Robolectric.buildActivity(ShowMap.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        View mapView = mapView(showMap);
        // A press held 50 pixels left of and below centre selects a point away from the one the
        // map was opened on.
        touch(mapView, mapView.getWidth() / 2f - 50, mapView.getHeight() / 2f + 50, true);
        assertTrue(showMap.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(showMap).getResultCode());
        String picked = shadowOf(showMap).getResultIntent().getStringExtra("latlong");
        assertNotEquals("50.8000/-0.1000", picked);

        // The result is handed back to EditLocation as the system would deliver it, then the
        // looper runs its handling.
        shadowOf(edit).receiveResult(request.intent, shadowOf(showMap).getResultCode(), shadowOf(showMap).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(picked, text(edit, R.id.textLocLatLong));
        assertEquals(picked, MiscUtils.displayLatLong(pinkDot(map(edit)).getCenter()));
        // The picked point becomes the text, the magenta dot and the camera target alike.
        assertEquals(picked, MiscUtils.displayLatLong(map(edit).getCameraPosition().target));
    }

    // "Paste" from the lat/long field's menu, and the place search
    @Test
    public void pasteAndPlaceSearchFillTheFields() throws Exception {
        ShadowAnsweringGeocoder.address("Greenwich Park", 51.4769, -0.0005);
        EditLocation edit = newLocationFromSharedText("50.8000/-0.1000");
        ClipboardManager clipboard = (ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "48.8584/2.2945"));

        // A long click on the lat/long field opens a dialog offering "Paste".
        assertTrue(edit.findViewById(R.id.textLocLatLong).performLongClick());
        TestHost.clickItem(ShadowAlertDialog.getLatestAlertDialog(), "Paste");
        assertEquals("48.8584/2.2945", text(edit, R.id.textLocLatLong));

        // The place search fragment's view is itself the EditText, so a search action on it runs
        // the lookup.
        EditText search = (EditText) edit.getSupportFragmentManager().findFragmentById(R.id.place_autocomplete).getView();
        search.setText("greenwich park");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search answer fills both the name and the lat/long, and moves the dot.
        assertEquals("Greenwich Park", awaitText(edit.findViewById(R.id.editLocName), "Greenwich Park"));
        assertEquals("51.4769/-0.0005", text(edit, R.id.textLocLatLong));
        assertEquals(new LatLng(51.4769, -0.0005), pinkDot(map(edit)).getCenter());

        edit.findViewById(R.id.buttonSaveLoc).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("51.4769/-0.0005", TestHost.openDb().findLocationByName("Greenwich Park").displayLatLong());
    }

    // Save's checks on a new location: each failure is an alert and nothing is saved
    @Test
    public void saveRejectsBadInputAndSavesNothing() throws Exception {
        EditLocation edit = newLocationFromSharedText("50.8000/-0.1000");
        // Pier is inserted after the screen opened, and the duplicate check still catches it, so
        // the names are read at save time.
        TestHost.openDb().insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "", ""));

        // A name of spaces only counts as no name.
        assertEquals("Enter location name!", saveWithName(edit, "   "));
        assertEquals("Pier already exists", saveWithName(edit, "Pier"));
        assertEquals("Location name cannot contain '!'", saveWithName(edit, "Pier 2!"));
        setText(edit, R.id.textLocLatLong, "50.8");
        // "Pier_2-b" passes every name rule, so only the lat/long can fail: "50.8" has no second
        // part and fails as latitude.
        assertEquals("Invalid latitude", saveWithName(edit, "Pier_2-b"));
        setText(edit, R.id.textLocLatLong, "50.8/west");
        // "50.8/west" has a latitude but an unreadable longitude.
        assertEquals("Invalid longitude", saveWithName(edit, "Pier_2-b"));

        assertFalse(edit.isFinishing());
        // After every refused save only the inserted Pier exists.
        assertEquals(1, TestHost.openDb().getAllLocations(true).size());
    }

    @Test
    public void saveAcceptsAnIOnATurkishDevice() throws Exception {
        EditLocation edit = newLocationFromSharedText("50.8000/-0.1000");
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            setText(edit, R.id.editLocName, "Pier in Izmir");
            edit.findViewById(R.id.buttonSaveLoc).performClick();
        } finally {
            // The default locale is restored in finally, so a failure here cannot leave later
            // tests running in Turkish.
            Locale.setDefault(Locale.US);
        }
        assertTrue(edit.isFinishing());
    }

    // The map opened on a lat/long it can't read marks the point tapped
    @Test
    public void mapOpenedOnABadLatLongMarksTheTappedPoint() throws Exception {
        EditLocation edit = newLocationFromSharedText("50.8000/-0.1000");
        // "here" cannot be read as a lat/long, so ShowMap opens without a point to show.
        setText(edit, R.id.textLocLatLong, "here");
        edit.findViewById(R.id.textLocLatLongHeader).performClick();
        ShowMap showMap = Robolectric.buildActivity(ShowMap.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        View mapView = mapView(showMap);
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f, false);
        // With no point given, a tap at the view's centre marks the camera's target.
        assertEquals(map(showMap).getCameraPosition().target, pinkDot(map(showMap)).getCenter());
    }

    private static String saveWithName(EditLocation edit, String name) {
        setText(edit, R.id.editLocName, name);
        edit.findViewById(R.id.buttonSaveLoc).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = message(alert);
        // Dismissing the alert leaves the screen clear for the next attempt.
        alert.dismiss();
        return message;
    }

    /** The plus button without a fix: "enter manually?" -> OK -> EditLocation. */
    private static EditLocation newLocationWithoutFix() throws Exception {
        TestHost.grantLocation();
        Locations home = Robolectric.buildActivity(Locations.class).setup().get();
        home.findViewById(R.id.add_feed).performClick();
        // Without a fix, the plus button asks whether to enter the location by hand; the positive
        // button accepts.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return TestHost.<EditLocation>startNext(home).get();
    }

    /** Text shared to the app opens EditLocation as a new location. */
    private static EditLocation newLocationFromSharedText(String text) throws Exception {
        TestHost.grantLocation();
        // send() wraps the text as a plain-text ACTION_SEND intent that the home activity handles
        // on start.
        Locations home = Robolectric.buildActivity(Locations.class, send(text)).setup().get();
        return TestHost.<EditLocation>startNext(home).get();
    }

    private static View mapView(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.mapFragment).getView();
    }

    private static GoogleMap map(Activity activity) {
        // getMapAsync delivers the map in a callback, so a one-element array carries it out;
        // idling the main looper lets a queued callback run first.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** The inner circle of the selected location, the last one drawn in magenta. */
    @SuppressWarnings("unchecked")
    private static Circle pinkDot(GoogleMap map) throws Exception {
        Method getCircles = GoogleMap.class.getDeclaredMethod("getCircles");
        getCircles.setAccessible(true);
        List<Circle> circles = (List<Circle>) getCircles.invoke(map);
        // The search runs from the end, so among several magenta-filled circles the one drawn last
        // is returned.
        for (int i = circles.size() - 1; i >= 0; i--) {
            if (circles.get(i).getFillColor() == Color.MAGENTA) {
                return circles.get(i);
            }
        }
        // No magenta-filled circle on the map fails the test at once.
        throw new AssertionError("No pink dot");
    }

    /** A tap, or a press held past the long-press time, at (x, y) on the view. */
    private static void touch(View view, float x, float y, boolean longPress) {
        // The view must already be laid out, since the touch coordinates are taken from its size.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        // Both events share one down time, as the two ends of a single gesture do.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the looper one second while the finger is down lets the long-press timeout
            // fire before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling after the up event lets the tap or click handlers finish before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }
}
