// Stand-in for Google Maps' MapFragment (com.google.android.gms.maps), which comes with Google
// Play services: a framework fragment showing a GoogleMap. Its view is a plain view of the map
// (MapSurfaceView), not map tiles.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final GoogleMap googleMap = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Callbacks asked for before the view existed, answered once it is created. */
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private MapSurfaceView mapView;
    private boolean ambient;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapSurfaceView(inflater.getContext(), googleMap);
        mapView.setAmbient(ambient);
        googleMap.setView(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waitingCallbacks) {
            postMapReady(callback);
        }
        waitingCallbacks.clear();
    }

    /**
     * Answers callback.onMapReady on the main looper, at once if the view exists, otherwise after
     * it is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            postMapReady(callback);
        } else {
            waitingCallbacks.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    /** The watch went ambient: the map is drawn dimmed. */
    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = true;
        if (mapView != null) {
            mapView.setAmbient(true);
        }
    }

    public void onExitAmbient() {
        ambient = false;
        if (mapView != null) {
            mapView.setAmbient(false);
        }
    }
}
