// Stand-in for Google Play services' Wearable (com.google.android.gms.wearable): the entry point to
// the Wear data layer stand-ins.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.NodeApi.GetConnectedNodesResult;

import java.util.List;

public class Wearable {
    public static final Api API = new Api();

    /** Always succeeds, with an empty list when no node is connected. */
    public static final NodeApi NodeApi = client -> {
        List<Node> nodes = DataLayer.getConnectedNodes(client.getContext());
        return new PendingResult<>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return new Status(Status.SUCCESS, null);
            }
        });
    };

    /** The status is not success when there is no such node or no listener for the path. */
    public static final MessageApi MessageApi = (client, nodeId, path, data) -> {
        Status status;
        try {
            DataLayer.sendMessage(client.getContext(), nodeId, path, data);
            status = new Status(Status.SUCCESS, null);
        } catch (DataLayer.SendException e) {
            status = new Status(Status.ERROR, e.getMessage());
        }
        Status result = status;
        return new PendingResult<>(() -> result);
    };

    private Wearable() {
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(context);
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context);
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(context);
    }
}
