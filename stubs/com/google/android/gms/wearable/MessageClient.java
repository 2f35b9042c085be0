// Stand-in for Google Play services' MessageClient (com.google.android.gms.wearable): sends
// messages to a node.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    private final Context context;

    MessageClient(Context context) {
        this.context = context;
    }

    /**
     * Succeeds with the request id once the message is handed to the node's listener service, and
     * fails when there is no such node or no listener for the path.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        try {
            return Tasks.forResult(DataLayer.sendMessage(context, nodeId, path, data));
        } catch (DataLayer.SendException e) {
            return Tasks.forException(e);
        }
    }
}
