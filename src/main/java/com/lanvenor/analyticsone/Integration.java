package com.lanvenor.analyticsone;

import android.app.Activity;
import android.os.Bundle;

import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;

/**
 * Base of every analytics back end IntegrationManager loads. The activity hooks and payload
 * methods do nothing unless an integration overrides them.
 *
 * @param <T> the type of the back end's own instance.
 */
public abstract class Integration<T> {

    /**
     * The one hook every integration must supply; it is given the AnalyticsOne instance.
     */
    public abstract void initialize(AnalyticsOne analyticsOne);

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void identify(IdentifyPayload identifyInfoPayload) {
    }

    public void event(EventPayload payload) {
    }

    public void screen(ScreenPayload payload) {
    }

    public void session(SessionPayload payload) {
    }

    /**
     * Does nothing by default; an integration that holds back data overrides it.
     */
    public void flush() {
    }

    /**
     * Null unless an integration exposes its back end's own object, so callers must check.
     */
    public T getUnderlyingInstance() {
        return null;
    }

    public abstract String key();

    public abstract int mask();
}
