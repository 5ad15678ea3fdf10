/*
 * Opens a SharedPreferences file away from the calling thread. Each load wraps a task in a
 * FutureTask and hands it to one single-thread executor, so loads run one at a time in call order.
 * The returned Future yields the preferences, and an optional callback receives them first on the
 * executor thread.
 */
package com.lanvenor.analyticsone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

class PreferencesLoader {
    private final Executor executor;

    public PreferencesLoader(){
        // One worker thread for the loader's lifetime; a second load waits until the first has
        // finished.
        executor = Executors.newSingleThreadExecutor();
    }

    public Future<SharedPreferences> load(Context context, String key, PreferencesCallback callback){
        PreferencesLoadTask loadTask = new PreferencesLoadTask(context,key,callback);
        FutureTask<SharedPreferences> task = new FutureTask<SharedPreferences>(loadTask);
        executor.execute(task);
        return task;
    }
    private static class PreferencesLoadTask implements Callable {

        private final Context context;
        private final String key;
        private final PreferencesCallback callback;


        public PreferencesLoadTask(Context context,String key,PreferencesCallback callback) {
            this.context = context;
            this.key = key;
            this.callback = callback;
        }

        @Override
        public Object call() {
            return loadPreferences();
        }

        public SharedPreferences loadPreferences() {
            // MODE_PRIVATE limits the file to the calling app.
            SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
            // The callback runs before call() returns, so it gets the preferences before anyone
            // waiting on the Future does.
            if (callback!=null) {
                callback.onLoaded(preferences);
            }
            return preferences;
        }
    }

    interface PreferencesCallback {
        void onLoaded(SharedPreferences preferences);
    }
}
