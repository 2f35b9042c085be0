/*
 * Checks DBAdapter's locations database in three cases: created from nothing, opened from an old
 * file that lacks the archived, notes and modified columns, and restored by copying the external
 * database over the internal one. Each test starts from cleared storage and reads back through
 * TestHost.openDb, so what is checked is what a fresh open finds on disk. names() reduces a list
 * of LocationConfig to names for comparison.
 */
package com.bribetor.locations;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.bribetor.commonutils.LocationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The locations database: its creation, upgrade of old files, name rule and restore copy. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    /**
     * Directory of the internal database, used both to create it and to plant the old-format file
     * called "locations".
     */
    private static final String INTERNAL = DBAdapter.DatabaseHelper.getInternalDatabasePath();

    @Before
    public void startWithoutDatabase() {
        TestHost.clearStorage();
    }

    @Test
    public void createdDatabaseKeepsNamesUniqueAndFiltersArchived() throws Exception {
        DBAdapter created = new DBAdapter(TestHost.app());
        // The file and its objects are created before openDb, so that open finds an existing
        // database.
        created.createDatabase(INTERNAL);
        created.createObjects();

        DBAdapter db = TestHost.openDb();
        long pier = db.insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "coat", "01 Jan 2020 10:00:00"));
        assertTrue(pier > 0);
        // A second "Pier" is refused with -1 instead of a row id, while the first insert returned
        // a positive id.
        assertEquals(-1, db.insertLocation(new LocationConfig(-1, "Pier", 1, 2, false, "", "")));
        // Quay is archived and has null notes and modified, so null values are accepted on insert.
        db.insertLocation(new LocationConfig(-1, "Quay", 50.7, -0.3, true, null, null));

        LocationConfig read = db.findLocationByName("Pier");
        assertEquals(pier, read.getRowId());
        assertEquals(50.8, read.getLatitude(), 1e-9);
        assertEquals("coat", read.getNotes());
        assertEquals("01 Jan 2020 10:00:00", read.getModified());
        assertEquals(List.of("Pier"), names(db.getAllLocations(false)));
        // With false, the archived Quay is left out; with true, it is listed after Pier.
        assertEquals(List.of("Pier", "Quay"), names(db.getAllLocations(true)));
    }

    /** A database from before archived, notes and modified were added gets those columns. */
    @Test
    public void openingAnOldDatabaseAddsTheMissingColumns() throws Exception {
        // The directory is made first so the file can be created inside it.
        new File(INTERNAL).mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(INTERNAL, "locations"), null);
        // The old schema has only id, name, latitude and longitude.
        old.execSQL("CREATE TABLE locations (_id integer primary key autoincrement, name VARCHAR(255) NOT NULL,"
                + " latitude DOUBLE NOT NULL, longitude DOUBLE NOT NULL)");
        old.execSQL("INSERT INTO locations (name, latitude, longitude) VALUES ('Old pier', 50.8, -0.1)");
        old.close();

        DBAdapter db = TestHost.openDb();
        // This insert writes archived, notes and modified, which the old table lacked, so it
        // relies on openDb having added them.
        db.insertLocation(new LocationConfig(-1, "New pier", 50.9, -0.2, true, "notes", "02 Jan 2020 10:00:00"));
        LocationConfig oldPier = db.findLocationByName("Old pier");
        // The row written before the upgrade reads back as not archived, with null notes.
        assertFalse(oldPier.isArchived());
        assertNull(oldPier.getNotes());
        assertEquals(List.of("Old pier"), names(db.getAllLocations(false)));

        // A second open of the upgraded file still reads the new columns' values.
        LocationConfig again = TestHost.openDb().findLocationByName("New pier");
        assertEquals("notes", again.getNotes());
        assertEquals("02 Jan 2020 10:00:00", again.getModified());
    }

    /** Restore (alt): the internal rows are replaced by the backup's, and kept if it has no table. */
    @Test
    public void copyExternalToInternalReplacesTheRows() throws Exception {
        DBAdapter internal = new DBAdapter(TestHost.app());
        internal.createDatabase(INTERNAL);
        internal.createObjects();
        internal.insertLocation(new LocationConfig(-1, "Gone", 1, 1, false, "", ""));
        new File(DBAdapter.DatabaseHelper.getExternalDatabasePath()).mkdirs();
        // An external database with no locations table makes the copy throw, and the internal row
        // "Gone" is left in place.
        SQLiteDatabase.openOrCreateDatabase(new File(DBAdapter.DatabaseHelper.getExternalDatabasePath(), "locations"), null).close();
        assertThrows(Exception.class, () -> new DBAdapter(TestHost.app()).copyExternalToInternal());
        assertEquals(List.of("Gone"), names(TestHost.openDb().getAllLocations(true)));
        DBAdapter backup = new DBAdapter(TestHost.app());
        // The backup is built through DBAdapter on the external path, so it has the full current
        // schema.
        backup.createDatabase(DBAdapter.DatabaseHelper.getExternalDatabasePath());
        backup.createObjects();
        backup.insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, true, "coat", "01 Jan 2020 10:00:00"));
        backup.insertLocation(new LocationConfig(-1, "Quay", 50.7, -0.3, false, "", ""));

        new DBAdapter(TestHost.app()).copyExternalToInternal();

        DBAdapter db = TestHost.openDb();
        // After the copy only the backup's two rows are listed; "Gone" has been replaced, not
        // merged.
        assertEquals(List.of("Pier", "Quay"), names(db.getAllLocations(true)));
        LocationConfig pier = db.findLocationByName("Pier");
        assertTrue(pier.isArchived());
        assertEquals("coat", pier.getNotes());
        assertEquals(50.8, pier.getLatitude(), 1e-9);
    }

    private static List<String> names(List<LocationConfig> locations) {
        List<String> names = new ArrayList<>();
        for (LocationConfig location : locations) {
            names.add(location.getName());
        }
        return names;
    }
}
