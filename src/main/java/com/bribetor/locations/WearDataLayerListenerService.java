/*
 * Receives messages from the phone over the Wearable data layer and turns each one into an action
 * on the watch. onMessageReceived dispatches on the message path. One path rebroadcasts the text
 * to any listening UI. Three paths start the map, bearing, or combined activity with the raw
 * payload as the "latlong" extra. Two open a geo or navigation URI built from the payload's
 * latitude and longitude. Data changes and peer connections are only logged, and any exception
 * while handling a message is logged rather than thrown.
 */
package com.bribetor.locations;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bribetor.commonutils.MiscUtils;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class WearDataLayerListenerService extends WearableListenerService {			
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i("Locations", "Service created");
		
	}
	
	/**
	 * Receive notifications from the Data API; these are only logged.
	 */
	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		Log.i("Locations", "Data changed: " + dataEvents);
	}

	/*
	 * Called when a peer is connected; only logged.
	 */
	@Override
	public void onPeerConnected(com.google.android.gms.wearable.Node peer)  {
		Log.i("Locations", "Peer connected");
	}


	/*
	 * Called when the mobile sends a message to start an activity for the given path name.
	 * @see com.google.android.gms.wearable.WearableListenerService#onMessageReceived(com.google.android.gms.wearable.MessageEvent)
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		super.onMessageReceived(messageEvent);
		
		Log.i("Locations", "Received message: " + messageEvent);
				
		try {
			
			// Paths must match exactly; anything else falls through to the log at the end.
			if (messageEvent.getPath().equals("/locations-message-from-mobile-to-wear")) {
			
				// The payload bytes are decoded with the platform default charset.
				final String msgText = new String(messageEvent.getData());
				
				// No need to wake the Watch UI, simply notify any UI components of msg
				final Intent intent = new Intent();
				intent.setAction("locationsMsgFromMobileBroadcast");
				intent.putExtra("locationsMsgFromMobileText", msgText);
				
				// Broadcasting starts no activity; only a receiver registered for this action sees
				// the text.
				this.sendBroadcast(intent);
				
			} else if (messageEvent.getPath().equals("/start_map_activity")) {
				Log.i("Locations", "Starting map activity");
				
				final String bundleMsg = new String(messageEvent.getData());
				final Intent startIntent = new Intent(this, ShowMapWearable.class);
				// A service has no task of its own, so NEW_TASK is needed to start an activity;
				// together with CLEAR_TASK it also clears that task's earlier screens, so the new
				// activity replaces whatever was showing.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The whole colon-separated message is passed on unparsed for the started activity
				// to split.
				startIntent.putExtra("latlong", bundleMsg);
				
				this.startActivity(startIntent);
				
			} else if (messageEvent.getPath().equals("/start_bearing_activity")) {
				Log.i("Locations", "Starting bearing activity");
				
				final String bundleMsg = new String(messageEvent.getData());
				final Intent startIntent = new Intent(this, ShowBearingWearable.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startIntent.putExtra("latlong", bundleMsg);
				
				this.startActivity(startIntent);
				
			} else if (messageEvent.getPath().equals("/start_bearing_and_map_activity")) {
				Log.i("Locations", "Starting bearing and map activity");
				
				final String bundleMsg = new String(messageEvent.getData());
				final Intent startIntent = new Intent(this, ShowBearingAndMapWearable.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startIntent.putExtra("latlong", bundleMsg);
				
				this.startActivity(startIntent);
				
			} else if (messageEvent.getPath().equals("/start_google_maps_activity")) {
				Log.i("Locations", "Starting Google Maps activity");
				
				// The location is the section of the data field before the first ':'
				final String bundleMsg = new String(messageEvent.getData());
				// Only the field at MSG_INDEX_LAT_LONG is used; the other fields are ignored for
				// this path.
				final String mapData[] = bundleMsg.split(":");
	
				// Builds geo:<lat>,<long> for any app that handles ACTION_VIEW on geo URIs;
				// MiscUtils parses both parts from the same field.
				Uri geoUri = Uri.parse("geo:" + MiscUtils.parseLatitude(mapData[BaseActivityWearable.MSG_INDEX_LAT_LONG]) + "," + MiscUtils.parseLongitude(mapData[BaseActivityWearable.MSG_INDEX_LAT_LONG]));
	
				final Intent startIntent = new Intent(Intent.ACTION_VIEW, geoUri);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
				this.startActivity(startIntent);
				
			} else if (messageEvent.getPath().equals("/start_directions_activity")) {
				Log.i("Locations", "Starting directions activity");
				
				final String bundleMsg = new String(messageEvent.getData());
				final String mapData[] = bundleMsg.split(":");
	
				// The location is the section of the data field before the first ':'
				Uri navigationUri = Uri.parse("google.navigation:q=" + MiscUtils.parseLatitude(mapData[BaseActivityWearable.MSG_INDEX_LAT_LONG]) + "," + MiscUtils.parseLongitude(mapData[BaseActivityWearable.MSG_INDEX_LAT_LONG]));
	
				// The google.navigation scheme asks for directions to q; if no app handles it,
				// startActivity throws ActivityNotFoundException and the catch below logs it.
				final Intent startIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
				this.startActivity(startIntent);
				
			} else {
				Log.i("Locations", "Received unknown path: '" + messageEvent.getPath() + "'");
			}
			
		} catch (Exception e) {
			// Catches parse errors from a malformed payload and a missing handler app alike.
			Log.e("Locations", "Error handling message", e);
		}
	}


	
	
}
