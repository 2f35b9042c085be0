// Stand-in for Google Maps' Circle (com.google.android.gms.maps.model), which comes with Google
// Play services: a circle drawn on a map, in metres around a centre point.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng center;
    private final double radius;
    private int fillColor;
    private final float strokeWidth;
    private final int strokeColor;
    private final Runnable onChange;

    /**
     * Made by GoogleMap.addCircle. onChange is run after each change so that the map is redrawn.
     */
    public Circle(CircleOptions options, Runnable onChange) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.onChange = onChange;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        onChange.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        onChange.run();
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
