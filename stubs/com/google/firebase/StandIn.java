// Stand-in helpers (not Firebase API) shared by this project's Firebase stand-ins in stubs/:
// tasks completed through play-services-tasks, and the app's context.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class StandIn {
    private StandIn() {}

    /**
     * Does the work at once and gives a task completed with its result, or failed with what it
     * threw. Listeners added without an executor run on the main thread, as with Firebase.
     */
    public static <T> Task<T> run(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            source.setResult(work.call());
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** The app's Application, which Firebase also works with. */
    public static Context context() {
        return ActivityThread.currentApplication();
    }
}
