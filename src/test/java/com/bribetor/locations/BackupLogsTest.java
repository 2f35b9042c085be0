/*
 * Drives the home screen's options menu for backing up and restoring the database, showing and
 * saving logs, and opening outside pages. dialog reads the latest dialog's title and message
 * before pressing a button, then idles the main looper so the click's effects run before the next
 * check. names reads back the stored location names, so a restore can be judged by what the
 * database holds afterwards. Permission requests are answered by calling
 * onRequestPermissionsResult directly, and started activities are read from Robolectric's shadow
 * rather than being launched.
 */
package com.bribetor.locations;

import static com.bribetor.locations.BearingMapTest.home;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.bribetor.commonutils.LocationConfig;
import com.bribetor.log.ShowLogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home page's menu items for the database, the logs and the outside pages. */
@RunWith(RobolectricTestRunner.class)
public class BackupLogsTest {

    @Before
    public void startWithoutDatabase() {
        // Each test starts after TestHost.clearStorage, not with a backup, database or log file
        // left by an earlier test.
        TestHost.clearStorage();
    }

    /** The latest dialog's title and message, after pressing its button (0 for none). */
    private static String dialog(int button) {
        // The title and message are read before the click, because the click can open another
        // dialog that becomes the latest.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        if (button != 0) {
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        return shown;
    }

    private static List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (LocationConfig location : TestHost.openDb().getAllLocations(true)) {
            names.add(location.getName());
        }
        return names;
    }

    @Test
    public void backupCopiesTheDatabaseOutAndBothRestoresBringItBackAfterAskingThenAskForARestart() throws Exception {
        Locations home = home().get();
        // Both backup and restore use this one file, named "locations" inside the external
        // database folder.
        String backup = DBAdapter.DatabaseHelper.getExternalDatabasePath() + "/locations";
        String done = "Backup successful: Database copied to " + backup, sure = "Are you sure?: Restore from backup file '" + backup + "'?";
        String[] restores = {"Restore db", "Restore db (alt)"};
        // With no backup yet, both restore items report that no database was found, without asking
        // first.
        for (String restore : restores) {
            TestHost.optionsItem(home, restore);
            assertEquals("Unable to restore: No database found at " + backup, dialog(0));
        }
        // The first backup has no file to overwrite, so it runs at once.
        TestHost.optionsItem(home, "Backup db");
        assertEquals(done, dialog(0));

        TestHost.openDb().insertLocation(new LocationConfig(-1, "Beach", 50.7, -0.2, false, "", ""));
        TestHost.optionsItem(home, "Backup db");
        // Once the file exists the backup asks before overwriting; pressing Yes runs it, and the
        // next dialog reports success.
        assertEquals("Are you sure?: File '" + backup + "' exists - overwrite?", dialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(done, dialog(0));

        for (String restore : restores) {
            // Deleting Pier before each restore shows that the restore, not the current database,
            // supplies the rows.
            TestHost.openDb().deleteLocation("Pier");
            TestHost.optionsItem(home, restore);
            assertEquals(sure, dialog(DialogInterface.BUTTON_POSITIVE));
            // After Yes, the latest dialog is the result, and it cannot be cancelled, so the user
            // has to acknowledge the restart.
            assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
            assertEquals("Database restored: Restore successful - app will restart", dialog(0));
            // Pier comes back and Beach, added before the second backup, is present, so the
            // restore copied the newest backup.
            assertEquals(Arrays.asList("Pier", "Beach"), names());
        }
        // After a restore the activity's own database connection is closed.
        assertFalse(home.db.isOpen());
    }

    @Test
    public void showLogsListsTheRunsLinesAndSaveLogsWritesThemOnceStorageIsAllowed() throws Exception {
        Locations home = home().get();
        TestHost.optionsItem(home, "Show Logs");
        ActivityController<ShowLogs> logs = TestHost.startNext(home);
        // ShowLogs is titled with the log file name and its text holds the "Resume" line this run
        // logged.
        assertEquals("locations.log", logs.get().getTitle());
        assertTrue(((TextView) logs.get().findViewById(R.id.textLogs)).getText().toString().contains("I/Locations: Resume\n"));

        // Saving asks for external storage write access first, using request code 0.
        TestHost.optionsItem(home, "Save Logs");
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, request.requestedPermissions);
        File saved = new File(Environment.getExternalStorageDirectory(), "Locations/locations.log");
        // A denied result writes no file.
        home.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(saved.exists());
        // The permission is granted in Robolectric as well as reported in the callback.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // The file goes to Locations/locations.log under external storage, and its path is shown
        // in the dialog.
        assertEquals("Logs saved: Logs written to " + saved.getAbsolutePath(), dialog(0));
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("I/Locations: Resume\n"));
    }

    @Test
    public void settingsHelpDonateAndCheckForUpdateOpenTheirPages() throws Exception {
        Locations home = home().get();
        MenuItemImpl settings = (MenuItemImpl) TestHost.item(TestHost.menu(home), "Settings");
        // Settings is shown as an action button with an icon.
        assertTrue(settings.requiresActionButton() && settings.getIcon() != null);
        TestHost.optionsItem(home, "Settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Tapping the GPS status text opens the same location settings as the menu item.
        home.findViewById(R.id.textGpsStatus).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        TestHost.optionsItem(home, "Help");
        assertEquals("http://www.app-site.example/locations/locations.html", page(home));
        TestHost.optionsItem(home, "Donate");
        assertEquals("http://www.app-site.example/donate.html", page(home));
        TestHost.optionsItem(home, "Check for update");
        // The update page URL carries the app version as its query parameter.
        assertEquals("http://www.app-site.example/locations/checkforupdate.html?version=1.51", page(home));

        // Without a browser the user is told
        shadowOf(TestHost.app()).checkActivities(true);
        TestHost.optionsItem(home, "Help");
        assertEquals("Locations: Error opening page", dialog(0));
    }

    /**
     * Takes the next activity the home screen started, checks that it is a VIEW intent, and
     * returns the URL it opens.
     */
    private static String page(Locations home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
