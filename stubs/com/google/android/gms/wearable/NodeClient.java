// Stand-in for Google Play services' NodeClient (com.google.android.gms.wearable): lists the nodes
// connected to this device.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    private final Context context;

    NodeClient(Context context) {
        this.context = context;
    }

    /** Succeeds with the connected nodes, an empty list when there is none. */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(DataLayer.getConnectedNodes(context));
    }
}
