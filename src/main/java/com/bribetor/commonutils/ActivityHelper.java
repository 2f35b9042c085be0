/*
 * Bridges an Android activity to Google Play location services and the device compass, passing
 * each location fix and compass reading on to an ILocationsActivity. onCreate sets the
 * keep-screen-on flag and creates the fused location client. It then starts at once or asks for
 * permissions, and onRequestPermissionsResult finishes the activity if one is still missing.
 * Starting connects a GoogleApiClient and creates a CompassBearing; onConnected then fetches the
 * last known fix and begins periodic updates. presentLocation and previousLocation hold the two
 * newest fixes, which getBearingFromLocation uses to read or derive a heading.
 */
package com.bribetor.commonutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.bribetor.misc.PermissionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.Locale;

public class ActivityHelper implements GoogleApiClient.ConnectionCallbacks, CompassListener, GoogleApiClient.OnConnectionFailedListener {
	public static final String TAG="Locations";
	private FusedLocationProviderClient fusedLocationClient;
	private final Activity owningActivity;
	private final ILocationsActivity locationsActivity;
	private GoogleApiClient mGoogleApiClient;
	private CompassBearing compassBearing;
	private Location presentLocation;
	/** Used together with the present location to work out a bearing **/
	private Location previousLocation;
	/**
	 * Updates are requested every 10000 ms, but may be delivered as often as every 3000 ms when
	 * fixes become available sooner.
	 */
	public final static long UPDATE_INTERVAL_MS = 10000;  // 10 seconds
	public final static long FASTEST_INTERVAL_MS = 3000; // 3 seconds
	/**
	 * Set only once updates have been requested, so stopLocationUpdates can tell whether there is
	 * anything to remove.
	 */
	private LocationCallback locationCallback;

	public ActivityHelper(Activity owningActivity, ILocationsActivity locationsActivity) {
        this.owningActivity = owningActivity;
        this.locationsActivity = locationsActivity;
    }//ctor
    
    public void onCreate(Bundle savedInstanceState, boolean keepScreenOn) {
		try {
			if (keepScreenOn) {
				owningActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				owningActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// Created before the permission check so it already exists when onConnected, onPause
			// or onDestroy use it.
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(owningActivity);

			// A null result means every required permission is granted; otherwise it names one
			// that is missing.
			String missingPermission = PermissionUtils.checkHasPermissions(owningActivity);
			if (missingPermission==null) {
				doStart();
			} else {
				// request permissions
				ActivityCompat.requestPermissions(owningActivity, PermissionUtils.getRequiredPermissions(owningActivity), 124);
			}//else
		} catch (Exception e) {
            handleException(e,owningActivity);
		}//catch
	}//onCreate

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			// The request code and grant results are ignored; permissions are checked again, so
			// the outcome is decided by the same test as in onCreate.
			String missingPermission = PermissionUtils.checkHasPermissions(owningActivity);
			if (missingPermission==null) {
				doStart();
			} else {
				Toast.makeText(owningActivity, "App cannot run without permission " + missingPermission, Toast.LENGTH_LONG).show();
				owningActivity.finish();
			}//else
		} catch (Exception e) {
            handleException(e,owningActivity);
		}//catch
	}

	/**
	 * The client connects asynchronously, so onStarted can run before onConnected. The compass
	 * only listens once onResume calls CompassBearing.onResume.
	 */
	private void doStart() throws ValidationException {
		buildGoogleApiClient();
		createCompassListener();
		locationsActivity.onStarted();
	}//doStart

    /** Called once the google api client is connected **/
    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle bundle) {
	    // The success result can be null when no fix is cached, and it is passed on unchanged;
	    // previousLocation is not touched here.
	    fusedLocationClient.getLastLocation()
			    .addOnSuccessListener(presentLocation -> {
				    this.presentLocation = presentLocation;
				    locationsActivity.onLocationChanged(this.presentLocation);
			    })
			    .addOnFailureListener(e -> Log.e(TAG, "Error trying to get location", e));
	    // keeps checking location on a loop updated by change of location
	    startLocationUpdates();
	    // Forwarded only after updates have been requested, so the activity may rely on fixes
	    // already being on their way.
	    locationsActivity.onConnected(bundle);
    }//onConnected

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
		// onResume can run before the client connects; nothing is requested then, and onConnected
		// starts the updates later.
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			LocationRequest request = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(UPDATE_INTERVAL_MS)
					.setFastestInterval(FASTEST_INTERVAL_MS);
		
			locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					Location lastLocation = locationResult.getLastLocation();
					// The old fix is shifted before it is overwritten, so the two fields always
					// hold consecutive fixes for deriving a bearing.
					previousLocation=presentLocation;
					presentLocation=lastLocation;
					locationsActivity.onLocationChanged(presentLocation);
				}//onLocationResult
			};
			// Callbacks run on the looper of the calling thread.
			fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
		}//if
	}//startLocationUpdates

	private void stopLocationUpdates() {
		// Without this guard, a pause that comes before any updates were requested would try to
		// remove a null callback.
		if (locationCallback!=null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}//if
	}//stopLocationUpdates

    /** Register the compass listener **/
	private void createCompassListener() {
        SensorManager sensorManager = (SensorManager) owningActivity.getSystemService(Context.SENSOR_SERVICE);        
		// Passing this helper as the CompassListener routes every sensor reading through
		// bearingUpdated to the locations activity.
		compassBearing = new CompassBearing(sensorManager, this);
	}//createCompassListener

	/** Builds the Google API Client */
	private void buildGoogleApiClient() {
		// addApiIfAvailable lets the connection succeed even on devices without the Wearable API;
		// the result arrives later in onConnected or onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(owningActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.addApiIfAvailable(Wearable.API)
				.build();
  	  
		mGoogleApiClient.connect();
	}//buildGoogleApiClient

    public void onPause() {
		try {
			stopLocationUpdates();
			// compassBearing stays null until doStart has run, for example while permissions are
			// still being requested.
			if (compassBearing!=null) compassBearing.onPause();
		} catch (Exception e) {
            handleException(e, owningActivity);
		}//catch
	}//onPause

	public void onResume() {
		try {
			startLocationUpdates();
			if (compassBearing!=null) compassBearing.onResume();
		} catch (Exception e) {
		    handleException(e, owningActivity);
		}//catch
	}//onResume

    public void onDestroy() {
		try {
			stopLocationUpdates();
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}//if
		} catch (Exception e) {
            handleException(e, owningActivity);
		}//catch
	}//onDestroy

	public GoogleApiClient getGoogleApiClient() {
    	return mGoogleApiClient;
	}//getGoogleApiClient
	
	/** Whether the last received location was deemed to be highly accurate according to the required value in metres **/
	public boolean isLastLocationHighlyAccurate() {
		// Constants.HIGH_ACCURACY is 30 metres, so a fix with an accuracy radius of 12.5 m passes,
		// one of 45 m fails, and a fix without an accuracy value also fails.
		return ((presentLocation!=null) && presentLocation.hasAccuracy() && (presentLocation.getAccuracy() <= Constants.HIGH_ACCURACY));
	}//isLastLocationHighlyAccurate
	
	public Location getPresentLocation() {
		return presentLocation;
	}//getPresentLocation

	/** May return a recent value used from some time ago **/
	public Location getPreviousLocation() {
		return previousLocation;
	}//getPreviousLocation

	public CompassBearing getCompassBearing() {
		return compassBearing;
	}//getCompassBearing
	
   	/**
   	 * Logs the full stack trace but shows the user only the class name and message, for example
   	 * "java.lang.IllegalStateException: msg".
   	 */
   	public void handleException(Exception e, Activity activity) {
  		Log.e(TAG,"Error",e);
    	displayAlert(e.getClass().getName()+": "+e.getMessage(), activity);
  	}//handleException

    /**
     * Can return null: if building or showing the dialog throws, a short toast is shown instead.
     * Callers that keep the dialog, as BearingView does, must check for null before cancelling it.
     */
    public AlertDialog displayAlert(String message, Activity activity) {
    	try {
	        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
	        alertDialog.setTitle("Locations");
	        alertDialog.setMessage(message);
        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        }//onClick
		    });//setButton
			alertDialog.setIcon(R.mipmap.compass);
			alertDialog.show();
			return(alertDialog);
    	} catch (Throwable t) {
    		t.printStackTrace();
    		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    		return(null);
    	}//catch
    }//displayAlert
    
    public void makeToast(final String toastMsg) {
		// Posting to the UI thread lets this be called from any thread.
		owningActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(owningActivity.getBaseContext(), toastMsg, Toast.LENGTH_SHORT).show();
			}//run
		});//runOnUiThread
	}//makeToast

	@Override
	public void onConnectionSuspended(int cause) {
    }//onConnectionSuspended

	@Override
	public void bearingUpdated(float orientation, int bearingAccuracy) {
		locationsActivity.bearingUpdated(orientation, bearingAccuracy);
	}//bearingUpdated

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only a toast is shown; onConnected never runs, so no location updates start.
        Toast.makeText(owningActivity.getBaseContext(), "Google connection failed", Toast.LENGTH_SHORT).show();
	}//onConnectionFailed

	public void mapIsReady() {
		locationsActivity.mapIsReady();
	} // mapIsReady

	/** Whether we have a direct bearing reading OR one we can construct  **/
	public boolean hasBearingFromLocation() {
		// Mirrors the cases in getBearingFromLocation, so a true result means that method returns
		// a real bearing rather than its fallback of 0.
		if (presentLocation!=null) {
			if (presentLocation.hasBearing()) return(true);
			else if (previousLocation!=null) return(true);
		}//if
		return(false);
	}//hasBearingFromLocation

	/** Returns a bearing in degrees or 0 if not available */
	public float getBearingFromLocation() {
		// The fix's own bearing is preferred. Otherwise bearingTo gives the heading from the
		// previous fix to the present one in degrees from true north, within -180 to 180. For
		// example, moving due east gives about 90.
		if (presentLocation!=null) {
			if (presentLocation.hasBearing()) return(presentLocation.getBearing());
			else if (previousLocation!=null) return(previousLocation.bearingTo(presentLocation));
		}//if
		
		return(0);
	}//getBearingFromLocation

	/** Retrieve present location name */
	public String getPresentLocationName() {
		// Stays empty when no Geocoder is present, there is no fix, no address is found or the
		// lookup throws. Otherwise it is the first address line of the first of up to three
		// results, and the lookup blocks the calling thread.
		String name = "";
		if (Geocoder.isPresent()) {
			Log.d(TAG, "Getting present location name");
			if (getPresentLocation() != null) {
				Geocoder gc = new Geocoder(owningActivity, Locale.getDefault());
				try {
					List<Address> addresses = gc.getFromLocation(getPresentLocation().getLatitude(), getPresentLocation().getLongitude(), 3);
					if ((addresses != null) && (addresses.size() > 0)) {
						Log.d(TAG, "Got " + addresses.size() + " addresses");
						for (Address address : addresses) {
							Log.d(TAG, "Address=" + address);
						}//for
						name = addresses.get(0).getAddressLine(0);
						Log.i(TAG, "Got present location name: '" + name + "'");
					} else {
						Log.i(TAG, "No present location name found");
					}//else
				} catch (Exception e) {
					Log.e(TAG, "Error getting present location name", e);
				}//catch
			} else {
				Log.w(TAG, "Can't get present location name as no location reading available");
			}//else
		} else {
			Log.i(TAG,"Cannot get present location name as Geocoder not present in this device");
		}//else

		return(name);
	}//getPresentLocationName
}//ActivityHelper
