/*
 * Draws and tracks a Google Map. It waits for onMapReady, then registers click listeners, replays
 * any selected location set earlier, draws the present-location circles and tells activityHelper
 * the map is ready. The present location arrives through onLocationChanged, and the selected
 * location through setSelectedLocation, map clicks or updateSelectedLocation. Each location is
 * shown as a filled inner circle and a ringed outer circle, created once and then moved.
 * onCameraMove records the user's zoom for later zoom calls and for MapBehaviour.updateMap, and
 * onResume and onPause start and stop a Handler loop that flashes the present-location circle.
 */
package com.bribetor.commonutils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class MapRenderer implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener {

    /**
     * Null until onMapReady. Most methods check it first, but onCameraMove and setZoomEnabled need
     * it to be set already.
     */
    private GoogleMap googleMap;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs this
     * renderer.
     */
    private final Handler flashPresentLocationHandler = new
            Handler();
    private LatLng selectedLocation;
    private Circle circlePresentLocationInner;
    private Circle circlePresentLocationOuter;
    private Circle circleSelectedLocationInner;
    private Circle circleSelectedLocationOuter;
    private Location presentLocation;
    /**
     * The last camera zoom seen by onCameraMove, starting at ZOOM_DEFAULT. Volatile, so other
     * threads see updates.
     */
    private volatile float zoom = ZOOM_DEFAULT;
    private final FlashPresentLocation flashPresentLocation  = new FlashPresentLocation();
    private final Activity owningActivity;
    private final ActivityHelper activityHelper;
    private final boolean selectLocationWithClick;
    private final boolean selectLocationWithLongPress;
    /**
     * Shown once as a long toast when the map becomes ready; null shows nothing.
     */
    private final String toast;

    private LocationSelectedListener locationSelectedListener;

    /**
     * Outer rings have a radius of 30 × 20 = 600 m around a 30 m inner dot.
     */
    private static final int OUTER_CIRCLE_MULTIPLIER = 20;
    private static final int CIRCLE_SIZE_METERS = 30;

    public static final float ZOOM_DEFAULT = 13;

    public MapRenderer(
            Activity owningActivity,
            ActivityHelper activityHelper,
            boolean selectLocationWithClick,
            boolean selectLocationWithLongPress,
            String toastMessage) {
        this.owningActivity = owningActivity;
        this.activityHelper = activityHelper;
        this.selectLocationWithClick = selectLocationWithClick;
        this.selectLocationWithLongPress = selectLocationWithLongPress;
        this.toast = toastMessage;
    }

    public void setLocationSelectedListener(LocationSelectedListener locationSelectedListener) {
        this.locationSelectedListener = locationSelectedListener;
    }

    /**
     * If the map is not ready, both calls only log, and onMapReady repeats them once it is.
     */
    public void setSelectedLocation(LatLng selectedLocation) {
        this.selectedLocation = selectedLocation;
        zoomToSelectedLocation();
        showSelectedLocation();
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i("Locations", "Map is ready");
        // Stored first, because setZoomEnabled, zoomToSelectedLocation, showSelectedLocation and
        // createCirclePresentLocation below all read this field.
        this.googleMap = googleMap;

        googleMap.setOnCameraMoveListener(this);
        googleMap.getUiSettings().setCompassEnabled(true);

        // A click moves the selection and notifies the listener, and the map stays open.
        if (selectLocationWithClick) {
            Log.i("Locations", "Using select mode single click");
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // This moves the selected-location circles, or draws them if none are shown
                    // yet.
                    updateSelectedLocation(latLng);
                    notifyListenerLocationSelected(latLng);
                }
            });
            setZoomEnabled(true);
        }
        if (selectLocationWithLongPress) {
            Log.i("Locations", "Using select mode long press");
            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // A long press ends the screen instead. The point goes back with RESULT_OK in
                    // the "latlong" extra, in displayLatLong's slash form, which parseLatLong can
                    // read.
                    String latLong = MiscUtils.displayLatLong(latLng.latitude, latLng.longitude);
                    Intent data = new Intent();
                    data.putExtra("latlong", latLong);
                    owningActivity.setResult(Activity.RESULT_OK, data);
                    owningActivity.finish();
                }
            });
            setZoomEnabled(true);
        }

        if (selectedLocation != null) {
            zoomToSelectedLocation();
            showSelectedLocation();
        } else {
            Log.i("Locations", "No location to zoom to");
        }

        // Draws the present-location circles only if onLocationChanged has already delivered a
        // location; otherwise the first non-null location draws them.
        createCirclePresentLocation();
        // Called only after the listeners, the selection and the circles have been set up.
        activityHelper.mapIsReady();

        if (toast != null) {
            Toast.makeText(owningActivity.getBaseContext(), toast, Toast.LENGTH_LONG).show();
        }
    }

    private void notifyListenerLocationSelected(LatLng latLng) {
        if (locationSelectedListener != null) {
            locationSelectedListener.locationSelected(latLng);
        }
    }

    /**
     * Reuses the zoom last recorded from camera moves, which is 13 until the camera first moves.
     */
    public void zoomToSelectedLocation() {
        zoomToSelectedLocation(zoom);
    }

    /**
     * Logs and does nothing unless both the map and a selected location exist.
     */
    public void zoomToSelectedLocation(float zoom) {
        if (googleMap != null && selectedLocation != null) {
            Log.i("Locations", "Zooming to location " + MiscUtils.displayLatLong(selectedLocation.latitude, selectedLocation.longitude) + " with zoom " + zoom);
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            selectedLocation, zoom));
        } else {
            Log.i("Locations", "Can't zoom, googleMap=" + googleMap + ", selectedLocation=" + selectedLocation);
        }
    }

    /**
     * Unlike zoomToSelectedLocation, this needs only the map, not a selected location.
     */
    public void zoomToLocation(LatLng latLng) {
        if (googleMap != null) {
            Log.i("Locations", "Zooming to location " + MiscUtils.displayLatLong(latLng.latitude, latLng.longitude) + " with zoom " + zoom);
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            latLng, zoom));
        } else {
            Log.i("Locations", "Can't zoom, googleMap=" + googleMap + ", latLng=" + latLng);
        }
    }

    /**
     * The null check on the inner circle makes this draw at most once. Later moves go through
     * setCenter in onLocationChanged.
     */
    private void createCirclePresentLocation() {
        if (googleMap != null && circlePresentLocationInner == null && presentLocation != null) {

            CircleOptions options;

            options = new CircleOptions();
            options.center(new LatLng(presentLocation.getLatitude(), presentLocation.getLongitude())).radius(CIRCLE_SIZE_METERS);
            options.fillColor(Color.CYAN);
            options.strokeWidth(0);
            circlePresentLocationInner = googleMap.addCircle(options);

            options = new CircleOptions();
            options.center(new LatLng(presentLocation.getLatitude(), presentLocation.getLongitude())).radius(CIRCLE_SIZE_METERS * OUTER_CIRCLE_MULTIPLIER);
            options.strokeWidth(20);
            options.strokeColor(Color.CYAN);
            circlePresentLocationOuter = googleMap.addCircle(options);
        } else {
            Log.i("Locations", "Not creating present location circle, googleMap=" + googleMap + ", presentLocation=" + presentLocation);
        }
    }

    /**
     * Magenta marks the selected location and cyan marks the present one.
     */
    private void showSelectedLocation() {
        // The first call adds the two circles; later calls move them.
        if (googleMap != null && circleSelectedLocationInner != null) {
            circleSelectedLocationInner.setCenter(selectedLocation);
            circleSelectedLocationOuter.setCenter(selectedLocation);
        } else if (googleMap != null) {
            CircleOptions options = new CircleOptions();
            options.center(selectedLocation).radius(CIRCLE_SIZE_METERS);
            options.fillColor(Color.MAGENTA);
            options.strokeWidth(0);
            circleSelectedLocationInner = googleMap.addCircle(options);

            options = new CircleOptions();
            options.center(selectedLocation).radius(CIRCLE_SIZE_METERS * OUTER_CIRCLE_MULTIPLIER);
            options.strokeWidth(20);
            options.strokeColor(Color.MAGENTA);
            circleSelectedLocationOuter = googleMap.addCircle(options);

        } else {
            Log.i("Locations", "Can't show selected location circle, googleMap=" + googleMap);
        }
    }

    /**
     * The location is stored even when it is null. A null location leaves any circles already
     * drawn where they were.
     */
    public void onLocationChanged(Location location) {
        this.presentLocation = location;

        if (location != null) {
            Log.i("Locations", "Location changed to " + MiscUtils.displayLatLong(location.getLatitude(), location.getLongitude()));
            createCirclePresentLocation();
            // Will be null if Maps failed to load
            if (circlePresentLocationInner != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                circlePresentLocationInner.setCenter(latLng);
                circlePresentLocationOuter.setCenter(latLng);
            }
        } else {
            Log.w("Locations", "Present location is null");
        }
    }

    /**
     * Registered only in onMapReady, so googleMap is set whenever this runs.
     */
    @Override
    public void onCameraMove() {
        zoom = googleMap.getCameraPosition().zoom;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Reads googleMap without a check, so callers must wait until onMapReady has run.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        googleMap.getUiSettings().setZoomControlsEnabled(zoomEnabled);
        googleMap.getUiSettings().setZoomGesturesEnabled(zoomEnabled);
    }

    /**
     * Alternates the inner present-location fill between cyan and blue every 500 ms. It reposts
     * itself each time, even before the circle exists, so it keeps running until onPause removes
     * it.
     */
    class FlashPresentLocation implements Runnable {

        @Override
        public void run() {
            // Will be null if Maps failed to load
            if (circlePresentLocationInner != null) {
                if (circlePresentLocationInner.getFillColor() == Color.CYAN) {
                    circlePresentLocationInner.setFillColor(Color.BLUE);
                } else {
                    circlePresentLocationInner.setFillColor(Color.CYAN);
                }
            }
            flashPresentLocationHandler.postDelayed(flashPresentLocation, 500);
        }
    }

    /**
     * Moves the selected-location circles, drawing them first if none are shown yet.
     */
    public void updateSelectedLocation(LatLng latLng) {
        // Unlike setSelectedLocation, this does not move the camera.
        this.selectedLocation = latLng;
        showSelectedLocation();
    }

    public void onPause() {
        flashPresentLocationHandler.removeCallbacks(flashPresentLocation);
    }

    /**
     * Starts the flash loop, with the first toggle 500 ms later; onPause stops it.
     */
    public void onResume() {
        flashPresentLocationHandler.postDelayed(flashPresentLocation, 500);
    }

    /**
     * A previous distance of -1 means there is none, so only the formatted distance is returned.
     * Otherwise the first symbol is added when the distance grew and the second when it shrank,
     * with no symbol if the two are equal. addGap puts the symbol in front; otherwise it goes
     * after. Example: new distance 1500, previous 1200 and addGap false give "1.50 km" followed by
     * a space and the rising symbol.
     */
    public static String formatDistanceToLocation(float newDistanceFromCurrentLocation, float previousDistanceFromCurrentLocation, boolean addGap) {
        String result = MiscUtils.formatMetres(newDistanceFromCurrentLocation, true);

        if (previousDistanceFromCurrentLocation != -1) {

            String direction = null;
            if (newDistanceFromCurrentLocation > previousDistanceFromCurrentLocation) {
                direction = "\u25B2";
            } else if (newDistanceFromCurrentLocation < previousDistanceFromCurrentLocation) {
                direction = "\u25BC";
            }

            if (direction != null) {
                if (addGap) {
                    result = direction + " " + result;
                } else {
                    result = result + " " + direction;
                }
            }
        }

        return result;
    }
}
