/*
 * Turns each platform activity lifecycle callback into an action posted to an IntegrationManager,
 * so integrations receive it on the manager's handler thread instead of the main thread. One
 * observer is kept per application context in a static map. getInstance creates the observer on
 * first request and returns the same object afterwards, which is what lets a later unregister find
 * the observer that was registered. Each callback only builds the matching action and posts it.
 */
package com.lanvenor.analyticsone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Be notified of and track (lifecycle method triggered) {@link Activity Activities} in your app.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public class ActivityLifecycleObserver
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Keyed by the application context, not the context passed in, so an Activity and its
     * Application resolve to the same observer.
     */
    private static final Map<Context, ActivityLifecycleObserver> instances =
            new HashMap<Context, ActivityLifecycleObserver>();
    final IntegrationManager integrations;

    public static synchronized ActivityLifecycleObserver getInstance(Context context,
                                                                     IntegrationManager integrations) {
        // With no context there is no key to look up, so null is returned instead of an observer.
        if (context == null) return null;

        synchronized (instances) {
            Context appContext = context.getApplicationContext();
            ActivityLifecycleObserver instance = instances.get(appContext);
            // Once an observer exists for this application the integrations argument is ignored: a
            // later call with another manager still gets the observer bound to the first one.
            if (instance == null) {
                instance = new ActivityLifecycleObserver(integrations);
                instances.put(appContext, instance);
            }
            return instance;
        }
    }

    ActivityLifecycleObserver(IntegrationManager integrations) {
        this.integrations = integrations;
    }

    /**
     * The bundle is only referenced, not copied, until the handler thread reaches the action.
     */
    @Override public void onActivityCreated(Activity activity, Bundle savedInstance) {
        integrations.postAction(IntegrationAction.ofActivityCreated(activity, savedInstance));
    }

    @Override public void onActivityStarted(Activity activity) {
        integrations.postAction(IntegrationAction.ofActivityStarted(activity));
    }

    @Override public void onActivityResumed(Activity activity) {
        integrations.postAction(IntegrationAction.ofActivityResumed(activity));
    }

    @Override public void onActivityPaused(Activity activity) {
        integrations.postAction(IntegrationAction.ofActivityPaused(activity));
    }

    @Override public void onActivityStopped(Activity activity) {
        integrations.postAction(IntegrationAction.ofActivityStopped(activity));

    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        integrations.postAction(IntegrationAction.ofActivitySaveInstance(activity, outState));
    }

    @Override public void onActivityDestroyed(Activity activity) {
        integrations.postAction(IntegrationAction.ofActivityDestroyed(activity));
    }
}
