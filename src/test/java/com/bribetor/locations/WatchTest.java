package com.bribetor.locations;

import static com.bribetor.locations.WatchScreensTest.nextStarted;
import static com.bribetor.locations.WatchScreensTest.rows;
import static com.bribetor.locations.WatchScreensTest.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.bribetor.commonutils.LocationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The watch's start, its list of the phone's locations and their notes, and Save current. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    @Before
    public void startWithoutDatabase() throws Exception {
        TestHost.clearStorage();
        TestHost.grantLocation();
    }

    @Test
    public void watchSaysWhatItIsDoingAndAsksForALocationWhenThePhoneHasNone() throws Exception {
        phoneWith();
        ActivityController<MainActivity> watch = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Requesting locations", status(watch));
        TestHost.deliverServices();
        assertEquals("Please add a location on phone app!", status(watch));
        assertNull(nextStarted());
    }

    @Test
    public void watchFallsBackToItsCachedListWhenThePhoneCannotBeReached() throws Exception {
        phoneWith(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "", ""));
        List<String> pier = asList("Pier", "{Save current}", "{Settings}");
        // Nothing cached yet: the watch says why and opens nothing
        reach(false, false);
        ActivityController<MainActivity> watch = startWatch();
        assertEquals("Not connected", status(leave(watch)));
        reach(false, true);
        watch = startWatch();
        assertEquals("Failed to send request to phone, status code: 13", status(leave(watch)));
        assertNull(nextStarted());

        reach(true, true);
        watch = startWatch();
        assertEquals(pier, opened(leave(watch)));
        // A list got within 30 s is used again without asking the phone
        watch = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestHost.deliverServices().isEmpty());
        assertEquals(pier, opened(leave(watch)));

        // The watch app starts afresh while the phone is unreachable, or its listener is gone
        for (boolean watchListener : new boolean[]{false, true}) {
            TestHost.forgetWatchList();
            ShadowToast.reset();
            reach(false, watchListener);
            watch = startWatch();
            assertEquals("Locations loaded from cache", ShadowToast.getTextOfLatestToast());
            assertEquals(pier, opened(leave(watch)));
        }
    }

    @Test
    public void phonesListKeepsNotesWithSeparatorsAndLeavesOutArchivedLocations() throws Exception {
        String notes = "Gate code 1234; ring twice\nPark on the left; the long-stay car park is shut on Sundays";
        phoneWith(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "", ""),
                new LocationConfig(-1, "Old", 51.0, 0.0, true, "gone", ""),
                new LocationConfig(-1, "Gate", 51.5, -0.12, false, notes, ""));
        ActivityController<SelectLocation> select = TestHost.startNext(startWatch().get());
        assertEquals(asList("Pier", "Gate", "{Save current}", "{Settings}"), rows(select.get()));
        assertEquals(notes, notesShown(select, 1));
        assertEquals("No notes defined for this location", notesShown(select, 0));
        TestHost.contextItem(select.get(), 1, "Google Maps");
        assertEquals("geo:51.5,-0.12", nextStarted().getDataString());
    }

    @Test
    public void saveCurrentAsksThePhoneToSaveItsFixAndOpensTheNewList() throws Exception {
        DBAdapter db = phoneWith(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "", ""));
        ActivityController<MainActivity> watch = startWatch();
        // Without a fix the phone has nothing to save, and its answer is no list
        saveCurrent(watch, TestHost.startNext(watch.get()));
        assertEquals("Saving current location", status(watch));
        TestHost.deliverServices();
        assertEquals("Saving current location", status(watch));
        assertNull(nextStarted());
        assertEquals(1, db.getAllLocations(true).size());

        TestHost.fix(51.4769, -0.0005, 8);
        leave(watch);
        watch = Robolectric.buildActivity(MainActivity.class).setup();
        saveCurrent(watch, TestHost.startNext(watch.get()));
        TestHost.deliverServices();
        assertEquals("New location added", ShadowToast.getTextOfLatestToast());
        ActivityController<SelectLocation> select = TestHost.startNext(watch.get());
        List<String> rows = rows(select.get());
        assertEquals(4, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("Location from wear at "));
        LocationConfig saved = db.findLocationByName(rows.get(1));
        assertEquals(51.4769, saved.getLatitude(), 1e-9);
        assertEquals(-0.0005, saved.getLongitude(), 1e-9);
        // Its name goes whole through the ':'-separated message to the watch's map
        ActivityController<ShowMapWearable> map = WatchScreensTest.open(select, 1, "Map");
        assertEquals(rows.get(1), map.get().selectedLocationName);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the context menu, no error
    }

    /** The phone app has been used, and holds these locations. */
    static DBAdapter phoneWith(LocationConfig... locations) throws Exception {
        Robolectric.buildActivity(Locations.class).setup();
        DBAdapter db = TestHost.openDb();
        for (LocationConfig location : locations) {
            db.insertLocation(location);
        }
        return db;
    }

    /** Starts the watch app and lets its request and any answer go between the apps. */
    static ActivityController<MainActivity> startWatch() throws Exception {
        ActivityController<MainActivity> watch = Robolectric.buildActivity(MainActivity.class).setup();
        // The request is sent from a background thread, which deliverServices waits for
        TestHost.deliverServices();
        return watch;
    }

    /** The rows of the one list screen the watch opened. */
    static List<String> opened(ActivityController<MainActivity> watch) throws Exception {
        List<String> rows = rows(TestHost.startNext(watch.get()).get());
        assertNull(nextStarted());
        return rows;
    }

    /** The user leaves the watch app's start screen, which stops listening to the phone. */
    static ActivityController<MainActivity> leave(ActivityController<MainActivity> watch) {
        return watch.pause().stop();
    }

    static String status(ActivityController<MainActivity> watch) {
        ShadowLooper.idleMainLooper();
        return ((TextView) watch.get().findViewById(R.id.textStatus)).getText().toString();
    }

    /** Whether the phone's listener and the watch's listener are installed (enabled). */
    static void reach(boolean phoneListener, boolean watchListener) {
        enable(ListenerService.class, phoneListener);
        enable(WearDataLayerListenerService.class, watchListener);
    }

    private static void enable(Class<?> service, boolean enabled) {
        TestHost.app().getPackageManager().setComponentEnabledSetting(new ComponentName(TestHost.app(), service),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Taps "{Save current}", and the list screen's answer goes back to the watch's start screen. */
    private static void saveCurrent(ActivityController<MainActivity> watch, ActivityController<SelectLocation> select) {
        tap(select.get(), rows(select.get()).indexOf("{Save current}"));
        WatchScreensTest.returnResult(select.get(), watch.get());
    }

    private static String notesShown(ActivityController<SelectLocation> select, int row) throws Exception {
        TestHost.contextItem(select.get(), row, "Show notes");
        ActivityController<ShowNotes> notes = TestHost.startNext(select.get());
        return ((TextView) notes.get().findViewById(R.id.textNotes)).getText().toString();
    }
}
