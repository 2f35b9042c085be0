// Stand-in for Google Play services' MessageEvent (com.google.android.gms.wearable): a message
// received from another node, passed to WearableListenerService.onMessageReceived.
package com.google.android.gms.wearable;

/**
 * Holds path, bytes and sender; Play services' MessageEvent is an interface adding getRequestId.
 */
public class MessageEvent {
    private final String path;
    private final byte[] data;
    private final String sourceNodeId;

    MessageEvent(String path, byte[] data, String sourceNodeId) {
        this.path = path;
        this.data = data;
        this.sourceNodeId = sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    @Override
    public String toString() {
        return "MessageEvent{path=" + path + ", size=" + (data == null ? 0 : data.length)
                + ", sourceNodeId=" + sourceNodeId + "}";
    }
}
