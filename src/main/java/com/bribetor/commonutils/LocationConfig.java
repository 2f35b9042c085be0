package com.bribetor.commonutils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One row of the locations table. Serializable because the watch caches the list in a file and
 * passes it to SelectLocation in a Bundle.
 */
public class LocationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private long rowId;
    private String name;
    private double latitude;
    private double longitude;
    private boolean archived;
    private String notes;
    private String modified;

    public LocationConfig(long rowId, String name, double latitude, double longitude,
                          boolean archived, String notes, String modified) {
        this.rowId = rowId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.archived = archived;
        this.notes = notes;
        this.modified = modified;
    }

    /**
     * A new location not yet in the database, so it has row id -1 like the other new records.
     * The coordinates start at 0/0 until the caller sets them.
     */
    public LocationConfig(String name) {
        this(-1L, name, 0, 0, false, "", "");
    }

    public long getRowId() {
        return rowId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String displayLatLong() {
        return MiscUtils.displayLatLong(latitude, longitude);
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * A new Location at these coordinates with an empty provider name.
     */
    public Location createLocation() {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
