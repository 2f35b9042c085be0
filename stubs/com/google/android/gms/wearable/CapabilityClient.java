// Stand-in for Google Play services' CapabilityClient (com.google.android.gms.wearable): finds the
// nodes that offer a capability.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;

public class CapabilityClient {
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private final Context context;

    CapabilityClient(Context context) {
        this.context = context;
    }

    /**
     * The connected node offers the capabilities the package declares in its
     * android_wear_capabilities string array, as a Wear app does; all connected nodes are
     * reachable.
     */
    public Task<CapabilityInfo> getCapability(String name, int nodeFilter) {
        int declared = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        boolean offered = declared != 0 && Arrays.asList(context.getResources().getStringArray(declared)).contains(name);
        return Tasks.forResult(new CapabilityInfo(name, offered ? new HashSet<>(DataLayer.getConnectedNodes(context)) : new HashSet<>()));
    }

    /**
     * The stand-in's node only comes and goes when the listener services are enabled or disabled,
     * which raises no event, so no change is ever reported and the listener is not kept.
     */
    public void addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
    }
}
