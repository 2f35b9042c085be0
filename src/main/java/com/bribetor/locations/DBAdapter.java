/*
 * Keeps the locations table in one SQLite file at a fixed path inside the app's data directory and
 * turns its rows to and from LocationConfig objects. The file is opened directly with
 * SQLiteDatabase rather than through the helper's own open calls. openDatabase throws
 * DatabaseNotFoundException when the file is missing, and the caller then runs createDatabase
 * followed by createObjects. Each open also adds any missing columns. Inserts, updates, deletes
 * and execSql lock on the shared handle, and copyExternalToInternal replaces the internal rows
 * with those from a copy in external storage.
 */
package com.bribetor.locations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bribetor.commonutils.LocationConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for interacting with the locations database.
 */
public class DBAdapter {
    /**
     * The archived column holds an int; reading compares it with BOOL_TRUE, so any stored value
     * other than 1 reads as not archived.
     */
    public static final int BOOL_FALSE = 0;
    public static final int BOOL_TRUE = 1;

    public static final String DATABASE_NAME = "locations";

    public static final String DATABASE_TABLE_LOCATIONS = "locations";

    /**
     * Only passed to SQLiteOpenHelper; schema changes are made in openDatabase by adding missing
     * columns.
     */
    private static final int DATABASE_VERSION = 1;

    //  metadata field names
    public static final String KEY_LOCATION_ROWID = "_id";
    public static final String KEY_LOCATION_name = "name";
    public static final String KEY_LOCATION_latitude = "latitude";
    public static final String KEY_LOCATION_longitude = "longitude";
    public static final String KEY_LOCATION_archived = "archived";
    public static final String KEY_LOCATION_notes = "notes";
    public static final String KEY_LOCATION_modified = "modified";

    /**
     * Rows are read by column name, so the order here is not relied on.
     */
    public static final String[] ALL_LOCATION_FIELDS = {KEY_LOCATION_ROWID,
            KEY_LOCATION_name, KEY_LOCATION_latitude, KEY_LOCATION_longitude, KEY_LOCATION_archived,
            KEY_LOCATION_notes, KEY_LOCATION_modified};

    public DBAdapter(Context ctx) {
        this.context = ctx;
        // The helper is used only to open file paths and in close.
        DBHelper = new DatabaseHelper(context);
    }

    //------------ private fields ------------// 
    private DatabaseHelper DBHelper;
    /**
     * Null until createDatabase or openDatabase sets it; the query and write methods need it set,
     * and synchronized on a null db throws NullPointerException.
     */
    private SQLiteDatabase db;
    private final Context context;

    //------------ inner classes ------------// 
    public static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * With a data directory of /data this gives /data/data/com.bribetor.locations/databases.
         */
        public static String getInternalDatabasePath() {
            return Environment.getDataDirectory() + "/data/" + Locations.class.getPackage().getName() + "/databases";
        }

        public static String getExternalDatabasePath() {
            return Environment.getExternalStorageDirectory() + "/Locations";
        }

        public SQLiteDatabase createDatabase(String path) throws SQLException {
            // The mkdirs result is ignored; when the folder already exists the open below still
            // runs.
            new File(path).mkdirs();
            // CREATE_IF_NECESSARY makes an empty file when none exists.
            SQLiteDatabase myDB = SQLiteDatabase.openDatabase(path + "/" + DATABASE_NAME, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            return myDB;
        }

        public SQLiteDatabase openDatabase(String path) throws SQLException {
            // OPEN_READWRITE does not create the file, which is why openDatabase checks the file
            // exists first.
            SQLiteDatabase myDB = SQLiteDatabase.openDatabase(path + "/" + DATABASE_NAME, null,
                    SQLiteDatabase.OPEN_READWRITE);
            return myDB;
        }

        /**
         * Empty, since the table is built by createObjects after createDatabase.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //  Database is created manually if not found
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Locations",
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data"
            );
            //  No upgrades at the moment
        }
    }

    public void createDatabase(String dbPath){
        // Sets db so that createObjects, which must follow, runs on this same handle.
        db = DBHelper.createDatabase(dbPath);
    }

    public boolean isOpen() {
        return null != db && db.isOpen();
    }

    public void copyExternalToInternal() {
        // The local db hides the field, so this adapter's own handle is not touched.
        SQLiteDatabase db = DBHelper.openDatabase(DatabaseHelper.getExternalDatabasePath());
        SQLiteDatabase toDB = DBHelper.openDatabase(DatabaseHelper.getInternalDatabasePath());

        // The source is queried before the delete, so a backup without the table or a column
        // leaves the internal rows as they were. The delete and the inserts run without a
        // transaction. A failure partway through leaves only the rows copied so far.
        Cursor cur = null;
        try {
            // With distinct set to true, fully identical rows from the backup are copied only
            // once.
            cur = db.query(true, DATABASE_TABLE_LOCATIONS, ALL_LOCATION_FIELDS,
                    null, null, null, null, null, null);
            toDB.execSQL("delete from " + DATABASE_TABLE_LOCATIONS);
            if (cur.moveToFirst()) {
                do {
                    LocationConfig location = getLocationConfigFromCursor(cur);
                    ContentValues cv = new ContentValues();
                    setContentValues(cv, location);
                    toDB.insert(DATABASE_TABLE_LOCATIONS, null, cv);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            db.close();
            toDB.close();
        }
    }

    public void openDatabase() throws DatabaseNotFoundException {
        //  Check the database file exists
        String dbPath = DatabaseHelper.getInternalDatabasePath() + "/" + DATABASE_NAME;
        File checkFile = new File(dbPath);
        // Signals a missing file to the caller, which then creates the database.
        if (checkFile.exists() == false) {
            throw new DatabaseNotFoundException("Database not found");
        }

        db = DBHelper.openDatabase(DatabaseHelper.getInternalDatabasePath());

        //  Alter the database if fields are missing
        boolean hasColumn = columnExistsInTable(db, DATABASE_TABLE_LOCATIONS, KEY_LOCATION_archived);
        if (!hasColumn) {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE_LOCATIONS + " ADD COLUMN " + KEY_LOCATION_archived + " INT NOT NULL DEFAULT 0");
        }
        hasColumn = columnExistsInTable(db, DATABASE_TABLE_LOCATIONS, KEY_LOCATION_notes);
        if (!hasColumn) {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE_LOCATIONS + " ADD COLUMN " + KEY_LOCATION_notes + " VARCHAR(" + 4096 + ")");
        }
        hasColumn = columnExistsInTable(db, DATABASE_TABLE_LOCATIONS, KEY_LOCATION_modified);
        if (!hasColumn) {
            db.execSQL("ALTER TABLE " + DATABASE_TABLE_LOCATIONS + " ADD COLUMN " + KEY_LOCATION_modified + " VARCHAR(" + 20 + ")");
        }
    }

    /**
     * Reads only the column layout of the table; if the query fails, such as when the table is
     * missing, it reports false.
     */
    public static boolean columnExistsInTable(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // query no rows, only the column layout is needed
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            return cursor.getColumnIndex(columnName) != -1;

        } catch (SQLiteException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Needs db set by createDatabase; plain CREATE TABLE and CREATE INDEX fail if the objects
     * already exist.
     */
    public void createObjects() throws SQLException {
        final String CREATE_TABLE_LOCATIONS = "CREATE TABLE " + DATABASE_TABLE_LOCATIONS
                + " (_id integer primary key autoincrement, " + KEY_LOCATION_name
                + " VARCHAR(255) NOT NULL, " + KEY_LOCATION_latitude + " DOUBLE NOT NULL, "
                + KEY_LOCATION_longitude + " DOUBLE NOT NULL, "
                + KEY_LOCATION_archived + " INT NOT NULL, "
                + KEY_LOCATION_notes + " VARCHAR(" + 4096 + "),"
                + KEY_LOCATION_modified + " VARCHAR(" + 20 + ") )";
        db.execSQL(CREATE_TABLE_LOCATIONS);

        // The unique index allows one row per name, so inserting a duplicate makes db.insert
        // return -1.
        final String CREATE_LOCATION_NAME_INDEX = "CREATE UNIQUE INDEX locnames ON " + DATABASE_TABLE_LOCATIONS + "(" + KEY_LOCATION_name + ")";
        db.execSQL(CREATE_LOCATION_NAME_INDEX);
    }

    /**
     * Errors are only printed, so recreate still runs createObjects when the table is missing;
     * dropping the table also removes its index.
     */
    public void dropObjects() throws SQLException {
        final String DROP_TABLE_LOCATIONS = "DROP TABLE " + DATABASE_TABLE_LOCATIONS;
        try {
            db.execSQL(DROP_TABLE_LOCATIONS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void recreate() throws SQLException {
        dropObjects();
        createObjects();
    }

    // Insert a location into the database
    public long insertLocation(LocationConfig location) {
        ContentValues initialValues = new ContentValues();
        setContentValues(initialValues, location);
        synchronized (db) {
            return db.insert(DATABASE_TABLE_LOCATIONS, null, initialValues);
        }
    }

    //  Returns true if 1 row updated
    public boolean updateLocation(LocationConfig location) {
        ContentValues cv = new ContentValues();
        setContentValues(cv, location);
        synchronized (db) {
            return db.update(DATABASE_TABLE_LOCATIONS, cv, KEY_LOCATION_ROWID + "=?",
                    new String[]{"" + location.getRowId()}) == 1;
        }
    }

    /**
     * The row id is left out, so inserts let autoincrement pick it and updates never change it.
     */
    private void setContentValues(ContentValues intialValues, LocationConfig location) {
        intialValues.put(KEY_LOCATION_name, location.getName());
        intialValues.put(KEY_LOCATION_latitude, location.getLatitude());
        intialValues.put(KEY_LOCATION_longitude, location.getLongitude());
        // A Boolean in ContentValues is stored as 1 or 0, matching the BOOL_TRUE check on reading.
        intialValues.put(KEY_LOCATION_archived, location.isArchived());
        intialValues.put(KEY_LOCATION_notes, location.getNotes());
        intialValues.put(KEY_LOCATION_modified, location.getModified());
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getLocations() {
        return db.query(true, DATABASE_TABLE_LOCATIONS, ALL_LOCATION_FIELDS, null, null, null, null, null, null);
    }

    public Cursor getLocationById(long rowId) throws SQLException {
        Cursor cur = db.query(true, DATABASE_TABLE_LOCATIONS, ALL_LOCATION_FIELDS,
                KEY_LOCATION_ROWID + "= ?", new String[]{"" + rowId}, null, null, null, null
        );
        return cur;
    }

    public Cursor getLocationByName(String name) throws SQLException {

        Cursor cur = db.query(true, DATABASE_TABLE_LOCATIONS, ALL_LOCATION_FIELDS,
                KEY_LOCATION_name + "= ?", new String[]{name}, null, null, null, null
        );
        return cur;
    }

    /**
     * Returns null when no row has the name; the unique index means the loop runs at most once.
     */
    public LocationConfig findLocationByName(String name) throws SQLException {
        Cursor cur = null;
        LocationConfig location = null;
        try {
            cur = getLocationByName(name);

            if (cur.moveToFirst()) {
                do {
                    location = getLocationConfigFromCursor(cur);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return location;
    }

    /**
     * With includeArchived false, archived rows are skipped; for three rows with one archived the
     * list holds two.
     */
    public List<LocationConfig> getAllLocations(boolean includeArchived) {
        List<LocationConfig> ret = new ArrayList<LocationConfig>();
        Cursor cur = null;
        try {
            cur = getLocations();
            if (cur.moveToFirst()) {
                do {
                    LocationConfig location = getLocationConfigFromCursor(cur);
                    if (includeArchived == false && location.isArchived()) {
                        // In a do-while, continue goes to the condition, so the cursor still
                        // advances.
                        continue;
                    }
                    ret.add(location);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return ret;
    }

    @NonNull
    private LocationConfig getLocationConfigFromCursor(Cursor cur) {
        LocationConfig location;
        location = new LocationConfig(
                cur.getLong(cur.getColumnIndex(KEY_LOCATION_ROWID)),
                cur.getString(cur.getColumnIndex(KEY_LOCATION_name)),
                cur.getDouble(cur.getColumnIndex(KEY_LOCATION_latitude)),
                cur.getDouble(cur.getColumnIndex(KEY_LOCATION_longitude)),
                cur.getInt(cur.getColumnIndex(KEY_LOCATION_archived)) == BOOL_TRUE,
                cur.getString(cur.getColumnIndex(KEY_LOCATION_notes)),
                cur.getString(cur.getColumnIndex(KEY_LOCATION_modified)));
        return location;
    }

    //  Returns true if 1 row deleted
    public boolean deleteLocation(String name) {
        synchronized (db) {
            return db.delete(DATABASE_TABLE_LOCATIONS,
                    KEY_LOCATION_name + "=?", new String[]{name}) == 1;
        }
    }

    /**
     * A null bindArguments array runs the statement without bind values.
     */
    protected void execSql(String sql, String[] bindArguments) throws DatabaseNotFoundException {
        synchronized (db) {
            if (!db.isOpen()) {
                // Reopening runs the file check and column additions again, and can throw
                // DatabaseNotFoundException.
                openDatabase();
            }
            if (null != bindArguments) {
                db.execSQL(sql, bindArguments);
            } else {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Closes the helper and the handle in db, which was opened directly through SQLiteDatabase,
     * and swallows errors.
     */
    public void close() {
        try {
            DBHelper.close();
            if (null != db) {
                db.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Thrown when the database file cannot be found.
     */
    class DatabaseNotFoundException extends Exception {

        public DatabaseNotFoundException(String msg) {
            super(msg);
        }
    }

}
