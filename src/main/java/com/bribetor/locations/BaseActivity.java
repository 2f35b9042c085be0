/*
 * Base activity that loads two boolean options from the launching intent, opens the locations
 * database through DBAdapter when onStarted is called, and closes it in onDestroy. Lifecycle and
 * permission callbacks are forwarded to the shared ActivityHelper, which also receives caught
 * exceptions and shows toasts. The protected db field is the handle subclasses use for reads and
 * writes. Other helpers send a text message to the first nearby wearable node, check for Google
 * Play services, and store the three map behaviour modes in the "preferences" shared preferences.
 */
package com.bribetor.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.bribetor.commonutils.ActivityHelper;
import com.bribetor.commonutils.ILocationsActivity;
import com.bribetor.commonutils.MapBehaviour;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class BaseActivity extends FragmentActivity implements ILocationsActivity {
    public static final String KEEP_SCREEN_ON = "keepScreenOn";
    public static final String USE_WEARABLE = "useWearable";
    public static final String NOT_AVAILABLE = "N/A";
    protected static final int DEFAULT_INITIAL_MAP_PADDING = 100;
    protected final ActivityHelper activityHelper = new ActivityHelper(this, this);
    /**
     * Both stay false when the intent carries no extras, because the block that sets them is
     * skipped.
     */
    protected volatile boolean useWearable, keepScreenOn;
    protected DBAdapter db;

    public BaseActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  Handle inbound args
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            useWearable = extras.getBoolean(USE_WEARABLE);
            keepScreenOn = extras.getBoolean(KEEP_SCREEN_ON);
        }

        // Runs after the extras are read, so the helper gets the keepScreenOn value from the
        // intent instead of the default false.
        activityHelper.onCreate(savedInstanceState, keepScreenOn);
    }

    @Override
    public void onStarted() {
        //  Open the database, creating it first if it doesn't exist yet
        try {
            try {
                // Repeats until a handle is open; on the pass after createDatabase, a new adapter
                // opens the file that pass built.
                while ((null == db) || !db.isOpen()) {
                    // A fresh adapter is made on each pass, so a pass that threw
                    // DatabaseNotFoundException leaves no half-set handle behind.
                    db = new DBAdapter(getBaseContext());
                    try {
                        Log.i("Locations", "Opening database");
                        db.openDatabase();
                        Log.i("Locations", "Opened database");
                    } catch (DBAdapter.DatabaseNotFoundException e) {
                        // Only builds the file and table through its own adapter; the loop
                        // condition then forces another open attempt.
                        createDatabase();
                    }
                }
            } catch (Exception e) {
                // Runs on failure only, so an opened handle stays open for the activity.
                if (null != db) {
                    db.close();
                }
                // Rethrown so that the outer catch passes it to the helper.
                throw e;
            }
        } catch (Exception ex) {
            activityHelper.handleException(ex, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();
        try {
            // Only reopens a handle that onStarted already made; a null db is left for onStarted.
            if ((null != db) && !db.isOpen()) {
                db.openDatabase();
            }
        } catch (Exception ex) {
            activityHelper.handleException(ex, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.onPause();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        activityHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityHelper.onDestroy();

        try {
            // Errors on close are ignored here, since the activity is already being torn down.
            if (null != db) {
                db.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the file and schema through a separate adapter, so the field db is not opened here
     * and the caller has to open it afterwards.
     */
    protected void createDatabase() throws DBAdapter.DatabaseNotFoundException {
        //  Create the database
        String dbPath = DBAdapter.DatabaseHelper.getInternalDatabasePath();
        DBAdapter tempDb = new DBAdapter(getBaseContext());
        try {
            tempDb.createDatabase(dbPath);
            tempDb.createObjects();
        } finally {
            tempDb.close();
        }
    }

    /**
     * Returns the first connected node only if it is nearby, otherwise null; the caller treats
     * null as no wearable.
     */
    protected Node getWearable() {
        Node rtn = null;

        try {
            //  Blocks until the connected nodes are known
            List<Node> nodes = Tasks.await(Wearable.getNodeClient(this).getConnectedNodes());
            if ((null != nodes) && (nodes.size() > 0)) {
                //  Only the first node is used, and only if it is nearby
                Node node = nodes.get(0);
                if (node.isNearby()) {
                    rtn = node;
                }
            }

        } catch (ExecutionException | InterruptedException ex) {
            // A failed or interrupted lookup falls through to return null, the same as finding no
            // node.
            Log.e("Locations", "Unable to get nearby nodes", ex);
        }

        return rtn;
    }

    /**
     * Sends message as bytes in the platform default charset to the node from getWearable;
     * delivery is reported later through the listeners, which only log.
     */
    protected void sendMessageToWearable(String messagePath, String message) {
        try {
            Node wearable = getWearable();
            if (null != wearable) {
                Wearable.getMessageClient(this).sendMessage(
                                wearable.getId(), messagePath, message.getBytes())
                        .addOnSuccessListener(i ->
                                Log.i("Locations", "Message received by wearable, message=" + message))
                        .addOnFailureListener(e ->
                                Log.w("Locations", "Message not received by wearable, message=" + message));
            }else {
                // No nearby node gives the user a toast instead of an error.
                activityHelper.makeToast("Can't find wearable");
                Log.i("Locations", "Can't find wearable");
            }
        } catch (Exception ex) {
            // Any exception on the way, including from the node lookup, ends up as a toast and a
            // log entry.
            activityHelper.makeToast("Error sending message to wearable: " + ex.getMessage());
            Log.e("Locations", "Error sending message to wearable", ex);
        }
    }

    /**
     * Empty default so subclasses override only the interface callbacks they need.
     */
    @Override
    public void bearingUpdated(float bearing, int bearingAccuracy) {
    }

    @Override
    public void mapIsReady() {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    protected boolean isGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        // Any result other than SUCCESS, such as an update being required, counts as unavailable.
        return api.isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS;
    }

    protected void savePreferences(MapBehaviour mapBehaviour) {
        SharedPreferences sharedPref = getSharedPreferences(
                "preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("mapMode", mapBehaviour.getMapMode());
        editor.putInt("centreMode", mapBehaviour.getCentreMode());
        editor.putInt("bearingMode", mapBehaviour.getBearingMode());
        // apply saves the three modes in the background; the keys must match whatever reads these
        // preferences back.
        editor.apply();
    }
}
