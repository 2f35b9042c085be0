// Part of the stand-in for Google Maps (com.google.android.gms.maps), which comes with Google Play
// services and draws map tiles: the plain view MapFragment shows instead. It fills itself with a
// colour telling the map type apart, draws the map's circles where the camera puts them (Web
// Mercator), and turns taps and long presses into LatLngs for the map's listeners. In ambient mode
// it is drawn dimmed.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

final class MapSurfaceView extends View {

    private static final int COLOR_NORMAL = Color.rgb(0xEC, 0xE6, 0xDA);
    private static final int COLOR_SATELLITE = Color.rgb(0x2F, 0x3D, 0x2A);
    private static final int COLOR_TERRAIN = Color.rgb(0xD5, 0xE2, 0xBE);
    private static final int COLOR_HYBRID = Color.rgb(0x3E, 0x4A, 0x52);
    private static final int COLOR_OTHER = Color.LTGRAY;
    private static final int AMBIENT_DIM = Color.argb(0xB0, 0, 0, 0);

    private final GoogleMap googleMap;
    private final GestureDetector gestureDetector;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean ambient;

    MapSurfaceView(Context context, GoogleMap googleMap) {
        super(context);
        this.googleMap = googleMap;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                MapSurfaceView.this.googleMap.click(toLatLng(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                MapSurfaceView.this.googleMap.longClick(toLatLng(e.getX(), e.getY()));
            }
        });
    }

    void setAmbient(boolean ambient) {
        this.ambient = ambient;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor(googleMap.getMapType()));

        CameraPosition camera = googleMap.getCameraPosition();
        double scale = Math.pow(2, camera.zoom);
        double bearing = Math.toRadians(camera.bearing);
        double cos = Math.cos(bearing);
        double sin = Math.sin(bearing);
        double targetX = WebMercator.worldX(camera.target.longitude);
        double targetY = WebMercator.worldY(camera.target.latitude);

        for (Circle circle : googleMap.getCircles()) {
            LatLng center = circle.getCenter();
            // Offset from the camera target in view pixels, north up, then turned so that the
            // bearing points up.
            double dx = WebMercator.wrappedDeltaX(targetX, WebMercator.worldX(center.longitude)) * scale;
            double dy = (WebMercator.worldY(center.latitude) - targetY) * scale;
            float x = (float) (getWidth() / 2.0 + dx * cos + dy * sin);
            float y = (float) (getHeight() / 2.0 - dx * sin + dy * cos);
            float radius = (float) (circle.getRadius()
                    * WebMercator.worldPixelsPerMetre(center.latitude) * scale);

            if (Color.alpha(circle.getFillColor()) != 0) {
                fillPaint.setColor(circle.getFillColor());
                canvas.drawCircle(x, y, radius, fillPaint);
            }
            if (circle.getStrokeWidth() > 0) {
                strokePaint.setColor(circle.getStrokeColor());
                strokePaint.setStrokeWidth(circle.getStrokeWidth());
                canvas.drawCircle(x, y, radius, strokePaint);
            }
        }

        if (ambient) {
            canvas.drawColor(AMBIENT_DIM);
        }
    }

    private static int backgroundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return COLOR_NORMAL;
            case GoogleMap.MAP_TYPE_SATELLITE:
                return COLOR_SATELLITE;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return COLOR_TERRAIN;
            case GoogleMap.MAP_TYPE_HYBRID:
                return COLOR_HYBRID;
            default:
                return COLOR_OTHER;
        }
    }

    /** The point under view pixel (x, y) for the map's present camera. */
    LatLng toLatLng(float x, float y) {
        CameraPosition camera = googleMap.getCameraPosition();
        double scale = Math.pow(2, camera.zoom);
        double bearing = Math.toRadians(camera.bearing);
        double cos = Math.cos(bearing);
        double sin = Math.sin(bearing);
        double sx = x - getWidth() / 2.0;
        double sy = y - getHeight() / 2.0;
        // Turn the view offset back to north up, the reverse of onDraw.
        double dx = sx * cos - sy * sin;
        double dy = sx * sin + sy * cos;
        return WebMercator.fromWorld(
                WebMercator.worldX(camera.target.longitude) + dx / scale,
                WebMercator.worldY(camera.target.latitude) + dy / scale);
    }
}
