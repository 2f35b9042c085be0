// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the result
// of a call made through a GoogleApiClient. The stand-in services answer at once, so the result is
// known when this is made.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    /** The callback runs later on the main looper, as Play services delivers it. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
