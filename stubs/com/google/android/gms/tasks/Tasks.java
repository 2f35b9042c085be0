// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks): makes completed Tasks
// and waits for them.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }

    /**
     * Returns the task's result, or throws ExecutionException wrapping its exception. Like Play
     * services, it refuses to block the main thread with IllegalStateException. Tasks here are
     * complete when made, so there is no wait to interrupt.
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Tasks.await must not be called on the main thread");
        }
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
