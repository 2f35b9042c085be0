/*
 * Tests the phone app's part in working with the watch. Home page checkboxes are stored and passed
 * into the intents of the screens it opens. The home page runs a background watch check and
 * applies its result on the next resume. A battery-optimisation prompt is shown once while a watch
 * is connected. ListenerService replies to the watch's requests through a broadcast. restart and
 * ask wrap the steps each test repeats: recreating the home page after its background check, and
 * sending one request and reading the newest broadcast answer.
 */
package com.bribetor.locations;

import static com.bribetor.locations.BearingMapTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.bribetor.commonutils.LocationConfig;
import com.bribetor.misc.PreferencesUtils;
import com.google.android.gms.wearable.Wearable;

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

/** The phone's side of the watch: its home page boxes, the prompt and ListenerService. */
@RunWith(RobolectricTestRunner.class)
public class WearablePhoneTest {

    @Before
    public void startWithoutDatabase() {
        TestHost.clearStorage();
    }

    /** A new home page, after its watch check. */
    private static ActivityController<Locations> restart(ActivityController<Locations> old) throws Exception {
        // The old home page is fully destroyed first, so the new one reads only what was stored
        // and nothing left in the old views.
        old.pause().stop().destroy();
        ActivityController<Locations> home = Robolectric.buildActivity(Locations.class).setup();
        // Waits for the new page's background watch check to finish before the caller reads its
        // boxes.
        TestHost.awaitBackground();
        return home;
    }

    private static CheckBox box(ActivityController<Locations> home, int id) {
        return home.get().findViewById(id);
    }

    @Test
    public void useWearableAndKeepScreenOnAreRememberedAndPassedOn() throws Exception {
        ActivityController<Locations> home = home();
        box(home, R.id.useWearable).performClick();
        box(home, R.id.keepScreenOn).performClick();
        home = restart(home);
        // The first clicks turned useWearable off and keepScreenOn on, and the fresh page shows
        // both as left. useWearable stays enabled because a watch is reachable here.
        assertTrue(box(home, R.id.useWearable).isEnabled() && !box(home, R.id.useWearable).isChecked());
        assertTrue(box(home, R.id.keepScreenOn).isChecked());

        box(home, R.id.useWearable).performClick();
        home = restart(home);
        assertTrue(box(home, R.id.useWearable).isChecked());
        // The "Bearing" context item on row 0 passes both stored choices on as intent extras.
        TestHost.contextItem(home.get(), 0, "Bearing");
        Intent bearing = shadowOf(home.get()).peekNextStartedActivity();
        assertTrue(bearing.getBooleanExtra("useWearable", false) && bearing.getBooleanExtra("keepScreenOn", false));
        ActivityController<ShowBearing> screen = TestHost.startNext(home.get());
        // keepScreenOn reaches the phone screen too, as FLAG_KEEP_SCREEN_ON on its window.
        assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void withoutAReachableWatchUseWearableIsDisabledAndUncheckedAndNothingPrompts() throws Exception {
        TestHost.grantLocation();
        // The stored choice is true before start, so the later unchecked box shows the page
        // overwrote it.
        PreferencesUtils.savePreference(TestHost.app(), "WearableChecked", true);
        WatchTest.reach(false, false);
        ActivityController<Locations> home = Robolectric.buildActivity(Locations.class).setup();
        TestHost.awaitBackground();
        // The watch check's result is only applied at the next resume, hence pause then resume.
        home.pause().resume();
        assertFalse(box(home, R.id.useWearable).isEnabled() || box(home, R.id.useWearable).isChecked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Unchecking it stored false, so a watch reached later starts unchecked
        WatchTest.reach(true, true);
        // With both listeners enabled again, the restarted page enables the box but keeps the
        // false it stored.
        home = restart(home);
        assertTrue(box(home, R.id.useWearable).isEnabled() && !box(home, R.id.useWearable).isChecked());
    }

    @Test
    public void whileAWatchIsConnectedAnOptimisedAppIsPromptedOnceAndYesOpensTheSettings() throws Exception {
        TestHost.grantLocation();
        ActivityController<Locations> home = Robolectric.buildActivity(Locations.class).setup();
        TestHost.awaitBackground();
        // No prompt appears at first start, because the watch check has not yet been applied.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        home.pause().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App is optimized which can prevent interaction with your wearable.  Fix this?", shadowOf(prompt).getMessage());
        // Choosing Yes opens the battery optimisation settings and shows a toast telling the user
        // what to pick there.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(home.get()).getNextStartedActivity().getAction());
        assertEquals("Please set app to \"Don't optimize\", then click back button", ShadowToast.getTextOfLatestToast());
        home.pause().resume();
        // The same dialog object is still the latest, so a second resume did not prompt again.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        PowerManager power = (PowerManager) TestHost.app().getSystemService(Context.POWER_SERVICE);
        // Once the app is marked as ignoring optimisations, a restarted page raises no new prompt
        // either.
        shadowOf(power).setIgnoringBatteryOptimizations(TestHost.app().getPackageName(), true);
        restart(home).pause().resume();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Sends the watch's request to the phone and returns the answer the watch's listener broadcasts. */
    private static String ask(String request) throws Exception {
        // The request goes on the path the phone's listener handles; deliverServices runs that
        // listener and the watch listener that broadcasts its reply.
        Wearable.getMessageClient(TestHost.app()).sendMessage(Build.DEVICE, "/locations-message-from-wear-to-mobile", request.getBytes());
        TestHost.deliverServices();
        List<Intent> broadcasts = shadowOf(TestHost.app()).getBroadcastIntents();
        // Broadcasts from earlier ask calls stay in the list, so only the last one is this
        // request's answer.
        Intent answer = broadcasts.get(broadcasts.size() - 1);
        assertEquals("locationsMsgFromMobileBroadcast", answer.getAction());
        return answer.getStringExtra("locationsMsgFromMobileText");
    }

    @Test
    public void theListenerAnswersTheListAndSavesThePresentFixForTheWatch() throws Exception {
        TestHost.grantLocation();
        Robolectric.buildActivity(Locations.class).setup();
        DBAdapter db = TestHost.openDb();
        db.insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "bring; a coat", ""));
        // Old is archived, so the expected reply leaves it out.
        db.insertLocation(new LocationConfig(-1, "Old", 50.7, -0.2, true, "", ""));
        // A row holds name, latitude, longitude, the archived flag, the notes in an encoded form
        // with no ';' of its own (so the notes' own ';' cannot split the row), and an empty last
        // field, ending in a newline.
        String pier = "Pier;50.8;-0.1;false;YnJpbmc7IGEgY29hdA==;\n";
        assertEquals("locations;" + pier, ask("locations"));

        TestHost.fix(51.5, -0.12, 5);
        String answer = ask("saveCurrentLocation");
        // Saving the fix adds a location and replies with the whole list. The new row's name is
        // "Location from wear at " followed by a two-digit number, a three-letter word and three
        // dash-joined digit pairs; it is not archived and has no notes.
        assertTrue(answer, answer.matches("locations;" + pier + "Location from wear at \\d\\d \\w{3} \\d\\d-\\d\\d-\\d\\d;51.5;-0.12;false;;\n"));
    }

    @Test
    public void theListenerAnswersWhenThereIsNoFixOrTheRequestIsUnknown() throws Exception {
        TestHost.grantLocation();
        Robolectric.buildActivity(Locations.class).setup();
        // Storage was cleared and no fix was set, so the listener answers with this text instead
        // of a list.
        assertEquals("Present location unavailable", ask("saveCurrentLocation"));
        // An unknown request is echoed back in quotes.
        assertEquals("Unrecognised message: 'hello'", ask("hello"));
    }
}
