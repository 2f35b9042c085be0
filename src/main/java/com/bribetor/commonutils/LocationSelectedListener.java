package com.bribetor.commonutils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Notified with the coordinates of a chosen location.
 */
public interface LocationSelectedListener {
	// Called when a location is selected
	public void locationSelected(LatLng latLng);
}//LocationSelectedListener
