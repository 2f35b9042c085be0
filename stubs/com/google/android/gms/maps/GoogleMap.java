// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which comes with Google Play
// services: the map shown by a MapFragment. It keeps the map type, camera and circles, and the
// fragment's plain view draws them. Camera changes are applied at once, without animation.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** The zoom range of Maps' normal map; camera zooms are held within it. */
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private int mapType = MAP_TYPE_NORMAL;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(0, 0))
            .zoom(MIN_ZOOM)
            .bearing(0)
            .build();
    private final List<Circle> circles = new ArrayList<>();
    private OnCameraMoveListener onCameraMoveListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private MapSurfaceView view;

    GoogleMap() {
    }

    void setView(MapSurfaceView view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.onCameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.onMapLongClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Applies the change at once (durationMs is not waited for), redraws, tells the camera-move
     * listener, then the callback's onFinish. Throws IllegalStateException when the change does
     * not fit the view, leaving the camera as it was.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        CameraPosition next = update.apply(cameraPosition, width, height);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition.Builder()
                .target(next.target)
                .zoom(zoom)
                .bearing(next.bearing)
                .build();
        redraw();
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
        circles.add(circle);
        redraw();
        return circle;
    }

    List<Circle> getCircles() {
        return circles;
    }

    /** Called by the view for a tap on the map at latLng. */
    void click(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** Called by the view for a long press on the map at latLng. */
    void longClick(LatLng latLng) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(latLng);
        }
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
