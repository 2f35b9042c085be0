/*
 * Shared base for the wearable activities that are launched with a colon-separated "latlong"
 * string in their intent extras. onCreate reads the keep-screen-on field of that string, or the
 * saved preference when there are no extras at all, to choose ambient mode before handing
 * lifecycle calls to ActivityHelper. extractLocation parses the same string into the three
 * selected-location fields. The empty ILocationsActivity callbacks let subclasses override only
 * the events they use.
 */
package com.bribetor.locations;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.widget.Toast;

import com.bribetor.commonutils.ActivityHelper;
import com.bribetor.commonutils.ILocationsActivity;
import com.bribetor.commonutils.MiscUtils;
import com.bribetor.commonutils.ValidationException;
import com.google.android.gms.maps.model.LatLng;

public abstract class BaseActivityWearable extends WearableActivity implements ILocationsActivity {
    private static final String LOCATIONS_TAG = "Locations";

    /**
     * Positions of the fields in the colon-split "latlong" message. For example, index 2 picks the
     * third field, which holds the keep-screen-on setting.
     */
    public static final int MSG_INDEX_LAT_LONG = 0;
    public static final int MSG_INDEX_LOC_NAME = 1;
    public static final int MSG_INDEX_KEEP_SCREEN_ON = 2;
    public static final int MSG_INDEX_MAP_MAP_MODE = 3;
    public static final int MSG_INDEX_MAP_CENTRE_MODE = 4;
    public static final int MSG_INDEX_MAP_BEARING_MODE = 5;

    protected static final int MAP_MENU = 0;
    protected static final int DEFAULT_INITIAL_MAP_PADDING = 30;


    @Override public void bearingUpdated(float bearing, int accuracy) {}

    @Override public void onLocationChanged(Location location) {}

    @Override public void onConnected(Bundle bundle) { }

    @Override public void mapIsReady() {}

    @Override public void onStarted() {}

    protected Location selectedLocation;
    protected LatLng selectedLocationLatLng;
    protected String selectedLocationName;

    /**
     * Created at field initialisation with this activity in both roles. onCreate later tells it
     * whether to keep the screen on, and each lifecycle method below forwards to it after calling
     * super.
     */
    protected final ActivityHelper activityHelper = new ActivityHelper(this, this);

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One of "Yes", "No" or "Ambient", the values MapMenu stores. "Ambient" enables always-on
        // mode, "Yes" keeps the screen on, and any other value does neither.
        String keepScreenOnValue = "Ambient"; // default
        Bundle messageFromHandheld = getIntent().getExtras();
        if (messageFromHandheld != null) {
            String latLon = messageFromHandheld.getString("latlong");
            if (latLon != null) {
                // The message must have at least three colon-separated fields here. Extras that
                // lack a "latlong" key leave the default in place.
                keepScreenOnValue = latLon.split(":")[MSG_INDEX_KEEP_SCREEN_ON];
            }
        } else {
            // Preferences are consulted only when the intent carries no extras at all.
            SharedPreferences userDetails = getSharedPreferences("preferences", MODE_PRIVATE);
            keepScreenOnValue = userDetails.getString("KeepScreenOn", keepScreenOnValue);
        }
        if ("Ambient".equals(keepScreenOnValue)) {
            // Enables Always-on
            setAmbientEnabled();
        }
        // Only "Yes" requests the screen to stay on. "Ambient" relies on always-on mode instead.
        activityHelper.onCreate(savedInstanceState, "Yes".equals(keepScreenOnValue));

        final LocationManager gpsService = (LocationManager)getSystemService(LOCATION_SERVICE);
        // This is a warning only, and the activity carries on without GPS.
        if (!gpsService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "GPS is disabled", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityHelper.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        activityHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        Log.i(LOCATIONS_TAG, "EnterAmbient");
    }

    @Override public void onExitAmbient() {
        super.onExitAmbient();
        Log.i(LOCATIONS_TAG, "ExitAmbient");
    }

    /**
     * Returns null when the intent has no extras or no "latlong" entry.
     */
    protected String getBundleMessage() {
        Bundle messageFromHandheld = getIntent().getExtras();
        if (messageFromHandheld != null) {
            return messageFromHandheld.getString("latlong");
        }
        return null;
    }

    /**
     * With no message, the selected fields keep whatever values they had, which is null unless set
     * earlier. Latitude and longitude are both parsed from the first field. The location gets an
     * empty provider name because it does not come from a real provider.
     */
    protected void extractLocation() throws ValidationException {
        String latLon = getBundleMessage();
        if (latLon != null) {
            String latLonPart = latLon.split(":")[MSG_INDEX_LAT_LONG];
            selectedLocationName = latLon.split(":")[MSG_INDEX_LOC_NAME];

            double latitude = MiscUtils.parseLatitude(latLonPart);
            double longitude = MiscUtils.parseLongitude(latLonPart);

            selectedLocation = new Location("");
            selectedLocation.setLatitude(latitude);
            selectedLocation.setLongitude(longitude);
            selectedLocationLatLng = new LatLng(latitude, longitude);
        } else {
            Log.i(LOCATIONS_TAG, "No message in bundle");
        }
    }

}
