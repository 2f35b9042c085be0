// Part of the stand-in for Google Play services' Wear data layer (com.google.android.gms.wearable):
// the phone app and the watch app are one package here, so the paired node is this package's own
// listener side, and a message is delivered by starting the listener service that would get it.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class DataLayer {
    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    /** The message's bytes */
    static final String EXTRA_DATA = "com.google.android.gms.wearable.extra.DATA";
    /** The id of the node that sent the message */
    static final String EXTRA_SOURCE_NODE_ID = "com.google.android.gms.wearable.extra.SOURCE_NODE_ID";

    /** Why a message could not be delivered */
    static class SendException extends Exception {
        SendException(String message) {
            super(message);
        }
    }

    private static final AtomicInteger lastRequestId = new AtomicInteger();

    private DataLayer() {
    }

    /**
     * This device's id on the Wear network, which is also the peer's, as both are this package.
     * It is the device name (Build.DEVICE): ANDROID_ID would do on a device but is unset under
     * Robolectric.
     */
    private static String getNodeId() {
        return Build.DEVICE;
    }

    /** One nearby node while the package has an enabled listener service, none otherwise. */
    static List<Node> getConnectedNodes(Context context) {
        if (!hasListenerService(context)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Node(getNodeId(), Build.MODEL, true));
    }

    /**
     * Whether the package has an enabled WearableListenerService. The services' intent filters
     * take only wear:// Uris with their paths, so an intent with the action alone matches none of
     * them; the services are found by class instead. Disabled services are left out of the
     * package info, as on a device.
     */
    private static boolean hasListenerService(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    Class<?> serviceClass = Class.forName(service.name, false, context.getClassLoader());
                    if (WearableListenerService.class.isAssignableFrom(serviceClass)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // The package and the classes its manifest names are always there.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts each of the package's services whose intent filter takes the message's
     * wear://nodeId/path Uri, with the bytes and the sending node's id as extras, and returns the
     * request id.
     */
    static int sendMessage(Context context, String nodeId, String path, byte[] data) throws SendException {
        boolean nodeConnected = false;
        for (Node node : getConnectedNodes(context)) {
            nodeConnected |= node.getId().equals(nodeId);
        }
        if (!nodeConnected) {
            throw new SendException("Node not connected: " + nodeId);
        }
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED, uri).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            throw new SendException("No listener for " + uri);
        }
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_SOURCE_NODE_ID, getNodeId());
        for (ResolveInfo service : services) {
            context.startService(new Intent(intent).setComponent(
                    new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name)));
        }
        return lastRequestId.incrementAndGet();
    }
}
