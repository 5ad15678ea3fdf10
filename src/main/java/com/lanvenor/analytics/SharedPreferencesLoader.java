/*
 * Loads a named private SharedPreferences file on a background executor and returns a Future, so
 * callers can start the load early and block only when they need the result.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

class SharedPreferencesLoader {
    interface OnLoadedListener {
        public void onLoaded(SharedPreferences prefs);
    }

    /**
     * One thread runs loads one at a time, in the order they were submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public Future<SharedPreferences> load(Context context, String preferencesName, OnLoadedListener listener) {
        final LoadTask loadTask = new LoadTask(context, preferencesName, listener);
        // FutureTask is both the Runnable handed to the executor and the Future returned to the
        // caller.
        final FutureTask<SharedPreferences> task = new FutureTask<SharedPreferences>(loadTask);
        executor.execute(task);
        return task;
    }

    private static class LoadTask implements Callable<SharedPreferences> {
        private final Context context;
        private final String name;
        private final OnLoadedListener listener;

        public LoadTask(Context context, String name, OnLoadedListener listener) {
            this.context = context;
            this.name = name;
            this.listener = listener;
        }

        @Override
        public SharedPreferences call() {
            return loadPreferences();
        }

        public SharedPreferences loadPreferences() {
            SharedPreferences prefs =
                    context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // The listener runs on the executor thread before the Future completes, so it sees the
            // preferences before any get() caller does.
            if (listener != null) listener.onLoaded(prefs);

            return prefs;
        }
    }
}
