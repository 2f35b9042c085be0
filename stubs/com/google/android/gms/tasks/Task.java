// Stand-in for Google Play services' Task (com.google.android.gms.tasks): the outcome of a call to
// the stand-in services. They answer at once, so a Task is complete when it is made (see Tasks).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    /** null when the task succeeded */
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /** The listeners below run later on the main looper, as Play services delivers them. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        postToMainLooper(() -> listener.onComplete(this));
        return this;
    }

    /** Only runs the listener if the task succeeded. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            postToMainLooper(() -> listener.onSuccess(result));
        }
        return this;
    }

    /** Only runs the listener if the task failed. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful()) {
            postToMainLooper(() -> listener.onFailure(exception));
        }
        return this;
    }

    private static void postToMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
