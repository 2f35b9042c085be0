// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): the
// connection to Play services. The stand-in services are part of the app, so connecting always
// succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        /** Every stand-in API is available, so this is the same as addApi. */
        public Builder addApiIfAvailable(Api api) {
            return addApi(api);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails, so the listener is never called and is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable completeConnect = this::completeConnect;
    private volatile boolean connecting, connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    /** The context the client was built with; the stand-in services work through it. */
    public Context getContext() {
        return context;
    }

    /**
     * Returns at once; the connection is made later on the main looper, which then calls
     * onConnected(null). Does nothing while connecting or connected.
     */
    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(completeConnect);
    }

    private void completeConnect() {
        connecting = false;
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    /** Connects on the calling thread and returns once connected. */
    public void blockingConnect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Also drops a connection still being made, so its onConnected never comes. */
    public void disconnect() {
        mainHandler.removeCallbacks(completeConnect);
        connecting = false;
        connected = false;
    }
}
