/*
 * Watch launcher that obtains the phone's list of saved locations and opens SelectLocation to pick
 * one. onStart registers a broadcast receiver and connects the GoogleApiClient. Either onConnected
 * (once per armed flag) or a delayed check in onResume calls promptForLocationWithCheck. That
 * method sends a "locations" request through SendMessageToMobileTask unless the static list is
 * under 30 seconds old. The reply arrives as a broadcast, and setLocations parses it into the
 * static list, serializes it to a cache file and opens SelectLocation. When the phone cannot be
 * reached, the cache file is used instead.
 */
package com.bribetor.locations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.commonutils.LocationConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Requests list of locations from phone, then prompts user to select one
 * using the {@link SelectLocation} activity.
 */
public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String LOCATIONS_TAG = "Locations";
    /**
     * Static, so the list and its timestamp outlive this activity instance. It is filled by
     * setLocations or the cache loader and passed whole to SelectLocation.
     */
    private static final List<LocationConfig> locations = new ArrayList<>();
    private static final String CACHE_FILE_NAME = "locations.cache";
    /**
     * Wall-clock milliseconds of the last successful parse in setLocations. Loading from the cache
     * does not update it.
     */
    private static volatile long lastGotLocations; // used to decide when to re-get locations

    /**
     * Starts true. onConnected clears it with compareAndSet, so one connection gives at most one
     * prompt. onResume re-arms it whenever it has to reconnect.
     */
    private final AtomicBoolean promptOnGoogleConnection = new AtomicBoolean(true);
    private GoogleApiClient mGoogleApiClient;
    private TextView textStatus;
    private volatile boolean isVisible; // used to prevent location selection screen showing when user has exited wear app

    class MsgFromPhoneBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // substring(10) drops the 9-character "locations" prefix plus one separator character.
            // For example, "locations" + separator + "Home;1.0;2.0;false" leaves
            // "Home;1.0;2.0;false".
            String fromPhoneText = intent.getCharSequenceExtra(MSG_FROM_MOBILE_TEXT).toString();
            if (fromPhoneText.startsWith("locations")) {
                setLocations(fromPhoneText.substring(10));
            } else {
                Log.e(LOCATIONS_TAG, "Unrecognised message from mobile: '" + fromPhoneText + "'");
            }
        }
    }

    private MsgFromPhoneBroadcastReceiver msgFromPhoneBroadcastReceiver;

    /**
     * The extra key holding the message text and the broadcast action the receiver filters on.
     */
    static final String MSG_FROM_MOBILE_TEXT = "locationsMsgFromMobileText";
    static final String MSG_FROM_MOBILE_BROADCAST = "locationsMsgFromMobileBroadcast";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end this method, so the layout and client below are still built.
        if (!servicesAvailable()) {
            finish();
        }

        // Uses R.layout.activity_main for the main layout
        setContentView(R.layout.activity_main);
        textStatus = (TextView)findViewById(R.id.textStatus);
        textStatus.setMovementMethod(new ScrollingMovementMethod()); // makes error texts scrollable
        // The client is only built here. onStart and onResume connect it, and onStop disconnects
        // it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // create and register broadcast receiver to get messages from mobile
        msgFromPhoneBroadcastReceiver = new MsgFromPhoneBroadcastReceiver();
        IntentFilter messageFilter = new IntentFilter(MSG_FROM_MOBILE_BROADCAST);
        // Registered on every onStart and unregistered in onStop, which keeps the calls paired.
        registerReceiver(msgFromPhoneBroadcastReceiver, messageFilter);

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOCATIONS_TAG, "onResume");
        isVisible = true;
        if (!mGoogleApiClient.isConnected()) {
            Log.i(LOCATIONS_TAG, "Connecting to Google client");
            promptOnGoogleConnection.set(true);
            mGoogleApiClient.connect();
        } else {
            Log.i(LOCATIONS_TAG, "Prompting for location after delay");
            // The runnable checks isVisible again, because onPause may run during the two-second
            // delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible) {
                        Log.i(LOCATIONS_TAG, "Prompting for location as visible");
                        promptForLocationWithCheck();
                    } else {
                        Log.i(LOCATIONS_TAG, "Not prompting for location as not visible");
                    }
                }
            }, 2000); // give user 2 seconds
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        Log.i(LOCATIONS_TAG, "onPause");
    }

    /**
     * Show the {@link SelectLocation} activity.
     */
    private void promptForLocation() {
        Log.i(LOCATIONS_TAG, "Starting activity select location");
        textStatus.setText("Locations");
        Intent selectLocationActivity = new Intent(this, SelectLocation.class);
        Bundle bundle = new Bundle();
        // The shared static list, an ArrayList, is passed whole as a Serializable under
        // "ALL_LOCATIONS".
        bundle.putSerializable("ALL_LOCATIONS", (Serializable)locations);
        selectLocationActivity.putExtras(bundle);
        startActivityForResult(selectLocationActivity, 0);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result whose data URI is exactly "{Save current}" triggers a request. Every
        // other result, including cancel, is ignored.
        if (resultCode == Activity.RESULT_OK && "{Save current}".equals(data.getData().toString())) {
            setHeaderText("Saving current location");
            new SendMessageToMobileTask("saveCurrentLocation").execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        if (msgFromPhoneBroadcastReceiver != null) {
            unregisterReceiver(msgFromPhoneBroadcastReceiver);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (servicesAvailable()) {
            if (promptOnGoogleConnection.compareAndSet(true, false)) {
                Log.i(LOCATIONS_TAG, "Connected to Google client, prompting for location");
                promptForLocationWithCheck();
            } else {
                Log.i(LOCATIONS_TAG, "Connected to Google client, not prompting for location");
            }
        }
        else {
            Log.i(LOCATIONS_TAG, "Connected to Google client, service unavailable");
            setHeaderText("Service unavailable");
        }
    }

    private void promptForLocationWithCheck() {
        textStatus.setText("");
        // Re-fetches when the list is empty or older than 30 000 ms. For example, a list fetched
        // 31 s ago is requested again, while one fetched 10 s ago is shown immediately.
        if (locations.isEmpty() || System.currentTimeMillis() - lastGotLocations > 30000) {
            requestListOfLocations();
        } else {
            promptForLocation();
        }
    }

    private void requestListOfLocations() {
        setHeaderText("Requesting locations");
        new SendMessageToMobileTask("locations").execute();
    }

    private void setHeaderText(final String text) {
        // Called from the AsyncTask's background thread and from result callbacks, so the text
        // update is posted to the UI thread.
        runOnUiThread(() -> textStatus.setText(text));
    }

    @Override
    public void onConnectionSuspended(int cause) {
        setHeaderText("Connection suspended");
   }

    private boolean servicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        setHeaderText("Connection failed");
    }

    private void sendMessage(Node node, final String message) {
        // Sends the message bytes, in the platform default charset, on a fixed path. Only a failed
        // "locations" request falls back to the cache; other messages just report the status code.
        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/locations-message-from-wear-to-mobile", message.getBytes())
            .setResultCallback(
            new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                    if (sendMessageResult.getStatus().isSuccess()) {
                        Log.i(LOCATIONS_TAG, "Request sent to phone");
                    } else {
                        setHeaderText("Failed to send request to phone, status code: " +
                                sendMessageResult.getStatus().getStatusCode());
                        if ("locations".equals(message)) {
                            tryLoadingLocationsFromCache();
                        }
                    }
                }
            }
        );
    }

    /**
     * Each line has the form name;latitude;longitude;shared, with an optional Base64 description.
     * For example, "Home;51.5;-0.1;true" gives shared=true and an empty description. A line with
     * fewer than four fields or a non-numeric coordinate throws. Blank input keeps the current
     * list and shows a prompt instead.
     */
    private void setLocations(String locsString) {
        if (locsString.trim().length() == 0) {
            setHeaderText("Please add a location on phone app!");
        } else {
            // The size is remembered so the toast appears only when a non-empty list grows. Going
            // from 2 to 3 entries shows it, while a first load from 0 does not.
            int prevSize = locations.size();
            locations.clear();
            String[] lines = locsString.split("\n");
            for (String line : lines) {
                String[] bits = line.split(";");
                String name = bits[0];
                double latitude = Double.parseDouble(bits[1]);
                double longitude = Double.parseDouble(bits[2]);
                boolean shared = Boolean.parseBoolean(bits[3]);
                String description = "";
                if (bits.length > 4) {
                    // description is sent Base64 encoded
                    description = new String(Base64.decode(bits[4] + "\n", Base64.DEFAULT));
                }
                LocationConfig loc = new LocationConfig(-1, name, latitude, longitude, shared, description, "");
                locations.add(loc);

            }
            // This timestamp drives the 30-second freshness check in promptForLocationWithCheck.
            lastGotLocations = System.currentTimeMillis();
            if (prevSize > 0 && locations.size() > prevSize) {
                // new location(s) added so inform user in case it was intended
                Toast.makeText(this, "New location added", Toast.LENGTH_SHORT).show();
            }
            saveLocationsToCache();
            runOnUiThread(this::promptForLocation);
        }
    }

    private File getCacheFile() {
        // The file lives in the app's cache directory, which the system may clear, so a missing
        // file is treated as no cache.
        return new File(getCacheDir() + "/" + CACHE_FILE_NAME);
    }

    /**
     * Each successful fetch overwrites the file. Write errors are only logged, leaving the
     * in-memory list in use.
     */
    private void saveLocationsToCache() {
        try {
            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(getCacheFile())));
            os.writeObject(locations);
            os.close();
        } catch (IOException e) {
            Log.e(LOCATIONS_TAG, "Error saving locations to cache", e);
        }
    }

    private void tryLoadingLocationsFromCache() {
        if (loadLocationsFromCache()) {
            runOnUiThread(() -> {
                Toast.makeText(this, "Locations loaded from cache", Toast.LENGTH_SHORT).show();
                promptForLocation();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private boolean loadLocationsFromCache() {
        try {
            File cacheFile = getCacheFile();
            if (cacheFile.exists()) {
                try (ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
                    List<LocationConfig> cachedLocs = (List<LocationConfig>) is.readObject();
                    locations.clear();
                    locations.addAll(cachedLocs);
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(LOCATIONS_TAG, "Error loading locations from cache", e);
        }
        return false;
    }

    /**
     * Runs on a background thread because await() blocks until the connected nodes are known. It
     * uses the first connected node. success means only that the message was handed to
     * sendMessage, and delivery failures are handled in that method's callback.
     */
    private class SendMessageToMobileTask extends AsyncTask<Void,Void,Void> {
        private final String message;
        public SendMessageToMobileTask(String message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean success = false;
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
            if (nodes != null && nodes.getNodes().size() > 0) {
                Node handheldNode = nodes.getNodes().get(0);
                if (handheldNode.isNearby()) {
                    sendMessage(handheldNode, message);
                    success = true;
                } else {
                    setHeaderText("Phone is not nearby");
                }
            } else {
                setHeaderText("Not connected");
            }
            // Only a "locations" request falls back to the cache when no nearby node was found.
            if (!success && "locations".equals(message)) {
                tryLoadingLocationsFromCache();
            }
            return null;
        }
    }
}
