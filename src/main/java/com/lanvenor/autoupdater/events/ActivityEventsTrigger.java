/*
 * Replays cached analytics events whenever any activity resumes or pauses, using one shared
 * trigger per application context. getInstance maps the given context to its application context
 * and reuses the trigger stored for it. The callback passed on the first call for an application
 * is the one every later caller gets. The other lifecycle callbacks do nothing.
 */
package com.lanvenor.autoupdater.events;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.lanvenor.autoupdater.AutoUpdater;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityEventsTrigger implements Application.ActivityLifecycleCallbacks {

    /**
     * Keyed by application context, so all activities of one app share a single entry.
     */
    private static final Map<Context, ActivityEventsTrigger> instances = new HashMap<Context, ActivityEventsTrigger>();

    private Context context;
    private AutoUpdater.AnalyticsCallback callback;

    ActivityEventsTrigger(Context context, AutoUpdater.AnalyticsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static synchronized ActivityEventsTrigger getInstance(Context context, AutoUpdater.AnalyticsCallback callback) {
        // A null context yields null rather than a trigger.
        if (context == null)
            return null;
        synchronized (instances) {
            Context app = context.getApplicationContext();
            ActivityEventsTrigger trigger = instances.get(app);
            if (trigger == null) {
                trigger = new ActivityEventsTrigger(app, callback);
                instances.put(app, trigger);
            }
            return trigger;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Resume and pause both replay, so events saved between transitions are delivered and cleared
     * at the next one. With a null callback the replay only logs a warning.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // raise cached events on current activity resumed
        EventsCache.replayEvents(context, callback);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // raise cached events on current activity paused
        EventsCache.replayEvents(context, callback);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
