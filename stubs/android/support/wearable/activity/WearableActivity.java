// Stand-in for the Wear support library's WearableActivity (android.support.wearable.activity,
// com.google.android.support:wearable), which is not served from Maven Central: an activity that
// may stay shown in the watch's ambient (always-on) mode. Without a watch nothing switches ambient
// mode, so onEnterAmbient and onExitAmbient are only called from outside; they keep the state.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public abstract class WearableActivity extends Activity {

    private boolean ambientEnabled;
    private boolean ambient;

    /** Asks for the activity to stay shown in ambient mode. */
    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public final boolean isAmbientEnabled() {
        return ambientEnabled;
    }

    /** The watch went ambient; subclasses call super. */
    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = true;
    }

    /** The watch left ambient mode; subclasses call super. */
    public void onExitAmbient() {
        ambient = false;
    }

    public final boolean isAmbient() {
        return ambient;
    }
}
