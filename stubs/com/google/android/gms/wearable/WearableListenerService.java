// Stand-in for Google Play services' WearableListenerService (com.google.android.gms.wearable):
// receives Wear data layer events. The stand-in data layer (see DataLayer) starts it with one
// message per start.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class WearableListenerService extends Service {
    private HandlerThread handlerThread;
    private Handler handler;

    /** Events are handled one at a time, in order, on this service's own background thread. */
    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("WearableListenerService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /** Nothing binds to the stand-in; messages come through startService. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the message from the intent, passes it to onMessageReceived on the background thread,
     * and then stops this start of the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MessageEvent messageEvent = new MessageEvent(intent.getData().getPath(),
                intent.getByteArrayExtra(DataLayer.EXTRA_DATA),
                intent.getStringExtra(DataLayer.EXTRA_SOURCE_NODE_ID));
        handler.post(() -> {
            onMessageReceived(messageEvent);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handlerThread.quitSafely();
        super.onDestroy();
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }
}
