/*
 * Drives the Locations home activity through start-up with and without location permission and
 * location services, the current fix and its place name, the sorted list of saved rows, the plus
 * button and its prompts, the context menu's edit, archive, delete and share, and text shared into
 * the app. Fixes come from TestHost.fix and place names from ShadowAnsweringGeocoder. The list is
 * read from the ListView's adapter, and rows inserted directly into the database only show after a
 * pause and resume has reloaded it. The package-level helpers send, text, setText, awaitText,
 * message and click are imported by EditLocationTest.
 */
package com.bribetor.locations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MiscUtils;
import com.bribetor.locations.TestHost.ShadowAnsweringGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The phone app's home page and the jobs started from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAnsweringGeocoder.class)
public class PhoneLocationsTest {

    @Before
    public void startWithoutDatabase() {
        // Runs before every test, so each one starts with no database left by an earlier test.
        TestHost.clearStorage();
    }

    @Test
    public void startShowsTheFixItsPlaceAndTheSortedList() throws Exception {
        ShadowAnsweringGeocoder.address("Royal Observatory, Greenwich", 51.4769, -0.0005);
        ActivityController<Locations> home = start();
        Locations a = home.get();
        // Starting the activity is enough to create the database file on the internal path.
        assertTrue(new File(DBAdapter.DatabaseHelper.getInternalDatabasePath(), "locations").exists());
        assertEquals("Click the plus icon to save a new location", ShadowToast.getTextOfLatestToast());
        // "N/A" shows until the first fix arrives.
        assertEquals("N/A", text(a, R.id.textAccuracy));

        Location fix = TestHost.fix(51.4769, -0.0005, 8);
        // The place name is awaited because the geocoder lookup completes in the background; the
        // comma of the address is dropped here.
        assertEquals("Royal Observatory Greenwich", awaitText(a.findViewById(R.id.textCurrentLocationDetails), "Royal Observatory Greenwich"));
        assertEquals(MiscUtils.dfTime.format(new Date(fix.getTime())), text(a, R.id.textCurrentLocationTime));
        // An accuracy of 8 metres is rated "Awesome" and coloured green.
        assertEquals("Awesome (8 metres)", text(a, R.id.textAccuracy));
        assertEquals(Color.GREEN, colour(a, R.id.textAccuracy));
        assertEquals("Enabled", text(a, R.id.textGpsStatus));
        assertEquals(Color.GREEN, colour(a, R.id.textGpsStatus));
        // A good fix with location enabled raises no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        DBAdapter db = TestHost.openDb();
        db.insertLocation(new LocationConfig(-1, "Zoo", 51.5, -0.1, false, "", ""));
        db.insertLocation(new LocationConfig(-1, "apple", 51.5, -0.2, false, "", ""));
        db.insertLocation(new LocationConfig(-1, "Beach", 50.8, -0.2, false, "", ""));
        home.pause().resume();
        // The list sorts without regard to case: "apple" precedes "Beach". A plain String sort
        // would put capitals first and give Beach, Zoo, apple.
        assertEquals(List.of("apple", "Beach", "Zoo"), names(a));
    }

    // permission denied
    @Test
    public void withoutLocationPermissionTheAppSaysSoAndCloses() {
        // No permission is granted beforehand, so setup asks for fine location.
        Locations a = Robolectric.buildActivity(Locations.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Denial is fed straight into the result callback, which shows a toast and finishes the
        // activity.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("App cannot run without permission android.permission.ACCESS_FINE_LOCATION", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // location services off
    @Test
    public void withLocationOffTheAppOffersTheSettingsOrCloses() {
        LocationManager lm = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        // Location is switched off before start, so the status reads Disabled and the settings
        // prompt appears.
        shadowOf(lm).setLocationEnabled(false);
        // No watch, so the battery-optimisation prompt does not come on top when resumed.
        WatchTest.reach(false, false);
        ActivityController<Locations> home = start();
        Locations a = home.get();
        assertEquals("Disabled", text(a, R.id.textGpsStatus));
        assertEquals(Color.RED, colour(a, R.id.textGpsStatus));

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location services disabled", shadowOf(prompt).getTitle().toString());
        // The positive button opens the location settings and leaves the app running.
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());

        // Resuming after the settings shows a new prompt, whose negative button closes the app.
        home.pause().resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, again);
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void plusButtonSavesTheFixUnderItsPlaceName() throws Exception {
        ShadowAnsweringGeocoder.address("Cutty Sark, Greenwich", 51.4826, -0.0096);
        ActivityController<Locations> home = start();
        Locations a = home.get();
        // A 60-metre accuracy is poor enough for the plus button to ask before saving.
        TestHost.fix(51.4826, -0.0096, 60);
        awaitText(a.findViewById(R.id.textCurrentLocationDetails), "Cutty Sark Greenwich");

        a.findViewById(R.id.add_feed).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location may not be accurate - save anyway?", message(prompt));
        click(prompt, DialogInterface.BUTTON_POSITIVE);

        // The edit screen opens pre-filled with the fix's lat/long and the place name.
        EditLocation edit = TestHost.<EditLocation>startNext(a).get();
        assertEquals("Cutty Sark Greenwich", text(edit, R.id.editLocName));
        assertEquals("51.4826/-0.0096", text(edit, R.id.textLocLatLong));
        edit.findViewById(R.id.buttonSaveLoc).performClick();
        assertTrue(edit.isFinishing());

        // The new row only appears in the list after a pause and resume.
        home.pause().resume();
        assertEquals(List.of("Cutty Sark Greenwich"), names(a));
        assertEquals("51.4826/-0.0096", TestHost.openDb().findLocationByName("Cutty Sark Greenwich").displayLatLong());
    }

    // the prompt comes only for a missing, old or inaccurate fix
    @Test
    public void saveAsksFirstWhenTheFixIsMissingOrOld() throws Exception {
        Locations a = start().get();
        a.findViewById(R.id.add_feed).performClick();
        AlertDialog noFix = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recent location unavailable - enter manually?", message(noFix));
        // Declining the no-fix prompt starts nothing.
        click(noFix, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        TestHost.fix(51.4826, -0.0096, 30);
        a.findViewById(R.id.add_feed).performClick();
        // With a fresh 30-metre fix no new dialog is shown (the latest is still the earlier one),
        // and EditLocation opens directly with the latitude passed as an extra.
        assertSame(noFix, ShadowAlertDialog.getLatestAlertDialog());
        Intent direct = shadowOf(a).getNextStartedActivity();
        assertEquals(EditLocation.class.getName(), direct.getComponent().getClassName());
        assertEquals(51.4826, direct.getDoubleExtra("latitude", 0), 1e-9);

        // Six minutes later the same fix counts as old, and the no-fix prompt returns.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        a.findViewById(R.id.add_feed).performClick();
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recent location unavailable - enter manually?", message(old));
        click(old, DialogInterface.BUTTON_POSITIVE);
        assertEquals(EditLocation.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Both name rules of an edit: another row's name is refused, its own name is kept
    @Test
    public void editLoadsTheRowShowsModifiedAndSavesChanges() throws Exception {
        // Rows written before start are listed once the home page loads, without a resume.
        DBAdapter db = createDb();
        db.insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "cold", "01 Jan 2020 10:00:00"));
        db.insertLocation(new LocationConfig(-1, "Quay", 50.7, -0.3, false, "", ""));
        Locations a = start().get();

        // Row 0 is Pier, the first of the sorted list.
        TestHost.contextItem(a, 0, "Edit");
        EditLocation edit = TestHost.<EditLocation>startNext(a).get();
        assertEquals("Pier", text(edit, R.id.editLocName));
        assertEquals("50.8000/-0.1000", text(edit, R.id.textLocLatLong));
        assertEquals("cold", text(edit, R.id.editLocNotes));
        assertEquals("01 Jan 2020 10:00:00", text(edit, R.id.textModified));
        // A saved row's modified time is shown, unlike on a new location.
        assertTrue(edit.findViewById(R.id.textModified).isShown());

        // Renaming Pier to Quay would clash with another row and is refused.
        setText(edit, R.id.editLocName, "Quay");
        edit.findViewById(R.id.buttonSaveLoc).performClick();
        assertEquals("Quay already exists", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(edit.isFinishing());

        // Keeping the row's own name is allowed, and the save stamps a new modified time.
        setText(edit, R.id.editLocName, "Pier");
        setText(edit, R.id.textLocLatLong, "50.9/-0.2");
        setText(edit, R.id.editLocNotes, "warm");
        edit.findViewById(R.id.buttonSaveLoc).performClick();
        assertTrue(edit.isFinishing());
        LocationConfig pier = TestHost.openDb().findLocationByName("Pier");
        assertEquals("50.9000/-0.2000", pier.displayLatLong());
        assertEquals("warm", pier.getNotes());
        assertNotEquals("01 Jan 2020 10:00:00", pier.getModified());
    }

    @Test
    public void deleteArchiveAndShowArchived() throws Exception {
        DBAdapter db = createDb();
        db.insertLocation(new LocationConfig(-1, "Alpha", 50.8, -0.1, false, "", ""));
        db.insertLocation(new LocationConfig(-1, "Beta", 50.7, -0.3, false, "", ""));
        Locations a = start().get();
        CheckBox showArchived = a.findViewById(R.id.cbShowArchived);

        // Archiving row 0, Alpha, hides it while archived rows are not shown.
        TestHost.contextItem(a, 0, "Archive");
        assertEquals(List.of("Beta"), names(a));
        showArchived.performClick();
        assertEquals(List.of("Alpha", "Beta"), names(a));
        // Alpha is unarchived while shown, so unticking the box still lists both.
        TestHost.contextItem(a, 0, "Unarchive");
        showArchived.performClick();
        assertEquals(List.of("Alpha", "Beta"), names(a));

        // Row 1 is Beta; the confirm dialog's negative button keeps it.
        TestHost.contextItem(a, 1, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Beta", shadowOf(confirm).getTitle().toString());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Alpha", "Beta"), names(a));
        TestHost.contextItem(a, 1, "Delete");
        // The positive button removes Beta from both the list and the database.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Alpha"), names(a));
        assertNull(TestHost.openDb().findLocationByName("Beta"));
    }

    @Test
    public void shareSendsASavedOrThePresentLocationAsText() throws Exception {
        ShadowAnsweringGeocoder.address("Cutty Sark, Greenwich", 51.4826, -0.0096);
        createDb().insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "bring a coat", ""));
        Locations a = start().get();

        TestHost.contextItem(a, 0, "Share");
        Intent shared = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // A saved location is shared as name, lat/long and notes, one per line.
        assertEquals("Location: Pier\nLatitude/Longitude: 50.8000/-0.1000\nNotes: bring a coat", shared.getStringExtra(Intent.EXTRA_TEXT));

        TestHost.optionsItem(a, "Share current location");
        // Without a fix, sharing the current location shows a toast and starts nothing.
        assertEquals("Location unavailable, try later", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        TestHost.fix(51.4826, -0.0096, 10);
        TestHost.optionsItem(a, "Share current location");
        Intent current = shadowOf(a).getNextStartedActivity();
        // The current location is shared with the geocoder's address, comma kept, and without a
        // notes line.
        assertEquals("Location: Cutty Sark, Greenwich\nLatitude/Longitude: 51.4826/-0.0096", current.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedTextOpensANewLocationAndBadTextSaysHow() throws Exception {
        TestHost.grantLocation();
        // The lat/long is picked out of shared text in the same format that Share produces.
        Locations a = Robolectric.buildActivity(Locations.class, send("Location: Pier\nLatitude/Longitude: 50.8000/-0.1000\nNotes: x")).setup().get();
        EditLocation edit = TestHost.<EditLocation>startNext(a).get();
        assertEquals("50.8000/-0.1000", text(edit, R.id.textLocLatLong));
        // A new location from shared text gets the name placeholder and hides the modified time.
        assertEquals("<Enter name>", text(edit, R.id.editLocName));
        assertFalse(edit.findViewById(R.id.textModified).isShown());

        Locations b = Robolectric.buildActivity(Locations.class, send("see you at the pier")).setup().get();
        // Text without a lat/long gives a toast naming the text and the expected format, and opens
        // nothing.
        assertTrue(ShadowToast.showedToast("Cannot get lat long from text 'see you at the pier'...Use format lat/long e.g. 51.4826/0.0077"));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static ActivityController<Locations> start() {
        // Location permission is granted before setup, so start-up does not stop at the permission
        // request.
        TestHost.grantLocation();
        return Robolectric.buildActivity(Locations.class).setup();
    }

    private static DBAdapter createDb() {
        DBAdapter db = new DBAdapter(TestHost.app());
        // The database is created before the home page starts, so it loads rows inserted here.
        db.createDatabase(DBAdapter.DatabaseHelper.getInternalDatabasePath());
        db.createObjects();
        return db;
    }

    static String text(Activity activity, int id) {
        // Text is trimmed, so the checks ignore surrounding spaces the views may add.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private static int colour(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Waits for a background lookup to put the expected text in the view; returns what it shows. */
    static String awaitText(TextView view, String expected) throws InterruptedException {
        // Up to 500 tries of 20 ms, about ten seconds, idling the main looper each time so a
        // result posted from the background reaches the view.
        for (int i = 0; i < 500 && !expected.equals(view.getText().toString().trim()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // What the view actually shows is returned, so a timeout fails the caller's assertEquals
        // with the text found.
        return view.getText().toString().trim();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The looper is idled so work posted by the button handler has run before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> names(Activity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.lvLocations)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are the displayed names, read in list order.
            names.add((String) adapter.getItem(i));
        }
        return names;
    }
}
