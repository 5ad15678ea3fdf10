/*
 * Wraps a Future of SharedPreferences so callers can wait for a background load and then write
 * string values; a failed wait is logged and shows up as null preferences.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Identity {

    private Context context;
    private final Future<SharedPreferences> future;

    public Identity(Context context, Future<SharedPreferences> future) {
        this.context = context;
        this.future = future;
    }

    /**
     * Blocks until the load finishes; on ExecutionException or InterruptedException it logs and
     * returns null, so callers must check the result.
     */
    public SharedPreferences getPreferences() {
        SharedPreferences preferences = null;
        try {
            preferences = future.get();
        } catch (ExecutionException e) {
            Logger.logException(context, "DotAnalytics.Identity", "Cannot read distinct ids from sharedPreferences.", e);
        } catch (InterruptedException e) {
            Logger.logException(context, "DotAnalytics.Identity", "Cannot read distinct ids from sharedPreferences.", e);
        }
        return preferences;
    }

    public void putString(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        commit(editor);
    }

    /**
     * commit writes synchronously, so the value is on disk when putString returns.
     */
    private void commit(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
