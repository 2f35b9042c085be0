/*
 * Answers wearable messages sent on one path. Each message gets a fresh Google API client,
 * connected with a blocking call. The reply text is built either by listing the stored locations
 * or by saving the last known location and then listing. The reply is sent on a background thread
 * while the handler waits on notifyObject for up to a minute, then disconnects. googleApiClient is
 * shared between the handler and the save request, and notifyObject links the waiting handler to
 * the background sender.
 */
package com.bribetor.locations;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MiscUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/*
    Used to handle messages from Wear.
 */
public class ListenerService extends WearableListenerService {

    /**
     * Lock shared by onMessageReceived, which waits on it, and the background send, which notifies
     * it once the send has been issued or skipped.
     */
    private final Object notifyObject = new Object();

    /**
     * Rebuilt for each message and used by handleRequestToSaveLocation to get the last known
     * location. It is disconnected when the message has been handled.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onMessageReceived( MessageEvent messageEvent ) {
        String path = messageEvent.getPath();
        // The payload bytes are decoded with the platform default charset and compared against the
        // two command words.
        String value = new String( messageEvent.getData()  );

        if ( path.equals("/locations-message-from-wear-to-mobile") ) {
            Log.i("Locations", "Received message from wearable");
            googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .build();
            Log.i("Locations", "Connecting to Google API");
            // blocking connect
            googleApiClient.blockingConnect();

            String respMessage = null;
            if ( "locations".equals(value) ) {
                respMessage = handleRequestForLocations();
            } else if ( "saveCurrentLocation".equals(value)) {
                respMessage = handleRequestToSaveLocation();
            } else {
                respMessage = "Unrecognised message: '" + value + "'";
            }
            Log.i("Locations", "Received " + respMessage);
            // The lock is held while the send starts, and the background thread must take the lock
            // to notify. It can only do so once wait releases it, so the notify cannot arrive
            // before the wait begins. The wait ends on that notify or after 60 seconds. The notify
            // follows the send being issued, not the wearable's confirmation.
            synchronized (notifyObject) {
                // this (async) call completes sometime after we return, hence the wait below.
                sendMessageToWearable( respMessage );
                Log.i("Locations", "Waiting for transmission to wearable to complete");
                try {
                    notifyObject.wait(60000);
                } catch (InterruptedException e) {}
            }
            Log.i("Locations", "Cleaning up");
            // Disconnection happens only after the wait ends.
            googleApiClient.disconnect();
            Log.i("Locations", "Finished");
        } else {
            Log.w("Locations", "Received unrecognised message, path=" + messageEvent.getPath() );
        }
    }

    /**
     * The reply is the word "locations;" followed by one line per location, with each field ending
     * in ';' and each line ending in '\n'. For a location named Home at 51.5, -0.1 that is not
     * archived, the line is "Home;51.5;-0.1;false;<notes as Base64>;". The notes are Base64, so
     * their own ';' or newline characters cannot split fields.
     */
    private String handleRequestForLocations()  {
        // return message listing current locations
        DBAdapter db = new DBAdapter(this.getBaseContext());
        try {
            db.openDatabase();
            // convert locations to string format for transmission to wearable
            StringBuilder sb = new StringBuilder();
            sb.append("locations");
            sb.append(";");
            List<LocationConfig> locations = db.getAllLocations(false);
            for (LocationConfig lc : locations) {
                sb.append(lc.getName());
                sb.append(";");
                sb.append(lc.getLatitude());
                sb.append(";");
                sb.append(lc.getLongitude());
                sb.append(";");
                sb.append(lc.isArchived());
                sb.append(";");
                String encodedNotes = Base64.encodeToString(lc.getNotes().getBytes(), Base64.DEFAULT);
                // encoded string may contain newlines; remove these.
                while ( encodedNotes.contains("\n")) {
                    encodedNotes = encodedNotes.replace("\n", "");
                }
                sb.append(encodedNotes);
                sb.append(";");
                sb.append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("Locations", "Error getting locations from db", e);
            return e.getMessage();
        } finally {
            db.close();
        }
    }

    /**
     * Saves the fused provider's last known location under a name built from the current time to
     * the second, then replies with the full list including the new row. With no last location
     * nothing is saved, and a short message is the reply.
     */
    private String handleRequestToSaveLocation() {
        try {
            // save current location and reply with updated list of locations
            Location loc = LocationServices.FusedLocationApi.getLastLocation( googleApiClient);
            if (loc != null) {
                DBAdapter db = new DBAdapter(this.getBaseContext());
                db.openDatabase();
                DateFormat df = new SimpleDateFormat("dd MMM HH-mm-ss");
                String name = "Location from wear at " + df.format(new Date() );
                LocationConfig config = new LocationConfig(-1L, name, loc.getLatitude(), loc.getLongitude(), false, "", MiscUtils.getModifiedTime() );
                db.insertLocation(config);
                db.close();
                return handleRequestForLocations();
            } else {
                return "Present location unavailable";
            }
        } catch (Exception e) {
            Log.e("Locations", "Error saving current locations", e);
            return e.getMessage();
        }
    }

    /**
     * Tasks.await blocks the calling thread, so this is called from the background send. Only the
     * first connected node is considered, and it is returned only if it is nearby.
     */
    private Node getWearable() {
        // A node, here, is an android wear device - we only expect to be in communication with one
        try {
            List<Node> nodes = Tasks.await(Wearable.getNodeClient(this).getConnectedNodes());
            if (nodes != null && nodes.size() > 0) {
                // return first node if it is nearby
                Node foundNode = nodes.get(0);
                if (foundNode.isNearby()) {
                    return foundNode;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.e("Locations", "Unable to get nearby nodes", e);
        }
        return null;
    }

    /**
     * Returns at once. onMessageReceived waits on notifyObject while this work runs.
     */
    protected void sendMessageToWearable(final String message) {
        // send on a background thread
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                doSendMessageToWearable(message);
                return null;
            }
        }.execute();
    }

    private void doSendMessageToWearable(String message) {
        try {
            Node connectedNode = getWearable();
            // if wear device is not connected, don't send message
            if (connectedNode != null) {
                // The success and failure listeners only log; neither affects the notify below.
                Wearable.getMessageClient(this)
                        .sendMessage(connectedNode.getId(), "/locations-message-from-mobile-to-wear", message.getBytes())
                        .addOnSuccessListener(result -> Log.i("Locations", "Message received by wearable, message=" + message))
                        .addOnFailureListener(e -> Log.w("Locations", "Message not received by wearable, message=" + message));
            } else {
                Log.i("Locations", "Can't find wearable, unable to send message: " + message);
            }
        } catch (Exception e) {
            Log.e("Locations", "Error sending message to wearable: " + message, e);
        }
        // Reached whether a node was found or not and whether sending threw or not, so the waiting
        // message handler is always released.
        synchronized (notifyObject) {
            notifyObject.notify();
        }
    }
}
