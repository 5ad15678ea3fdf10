/*
 * Forwards the library's activity, screen, session and event calls to a DotAnalytics instance that
 * initialize fetches and every other method uses, so initialize has to run first. Starting or
 * stopping an activity both resumes or pauses that activity and opens or closes a session, while
 * screen and session payloads drive those two halves separately. Before an event is sent, its
 * "mask" and "prior" keys are removed, and a non-blank "prior" is passed as a separate integer
 * argument.
 */
package com.lanvenor.analyticsone.integrations;

import android.app.Activity;

import com.lanvenor.analytics.DotAnalytics;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.Integration;
import com.lanvenor.analyticsone.AnalyticsUtils;
import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;

import java.util.Map;

import org.json.JSONObject;

public class DotAnalyticsIntegration extends Integration<DotAnalytics> {
    static final String DOT_ANALYTICS_KEY = "Dot Analytics";
    /**
     * Null until initialize runs; every other method here except key and mask dereferences it.
     */
    DotAnalytics dotAnalyticsInstance;

    @Override
    public void initialize(AnalyticsOne analyticsOne) {
        dotAnalyticsInstance = DotAnalytics.getInstance(analyticsOne.getApplication());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dotAnalyticsInstance.activityResume(activity);
        dotAnalyticsInstance.sessionStart();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dotAnalyticsInstance.activityPause(activity);
        dotAnalyticsInstance.sessionEnd();
    }

    @Override
    public void screen(ScreenPayload payload) {
        Activity activity = payload.getActivity();
        String pageName = payload.getPageName();
        // Only resume counts as a resume here; pause and a null state both take the pause branch.
        if (payload.getState() == ScreenPayload.ScreenState.resume) {
            dotAnalyticsInstance.activityResume(activity, pageName);
        } else {
            dotAnalyticsInstance.activityPause(activity, pageName);
        }
    }

    @Override
    public void identify(IdentifyPayload identifyInfoPayload) {
        super.identify(identifyInfoPayload);
    }

    @Override
    public void event(EventPayload payload) {
        String eventName = payload.getEventName();
        Map<String, String> properties = payload.getProperties();
        JSONObject json = payload.getJson();
        // A properties map wins over the JSON: when a payload holds both, the JSON is replaced
        // rather than merged with it.
        if (properties != null) {
            json = new JSONObject(properties);
        }
        if (json != null) {
            // Both keys are removed, so neither one is sent as an event attribute.
            json.remove("mask");
            // A number in "prior" is read as its text, like a string.
            String prior = json.has("prior") ? String.valueOf(json.remove("prior")) : null;
            // If AnalyticsUtils.isBlank judges prior blank, the two-argument trackEvent is used
            // and no priority is passed.
            if (AnalyticsUtils.isBlank(prior)) {
                dotAnalyticsInstance.trackEvent(eventName, json);
            } else {
                // Example: properties {"prior":"3","k":"v"} become trackEvent(name, {"k":"v"}, 3);
                // the text must be a decimal int, or Integer.valueOf throws NumberFormatException.
                dotAnalyticsInstance.trackEvent(eventName, json, Integer.valueOf(prior));
            }
        } else {
            // Reached only when the payload has neither a properties map nor a JSON object.
            dotAnalyticsInstance.trackEvent(eventName);
        }
    }

    @Override
    public void session(SessionPayload payload) {
        if (payload.getState() == SessionPayload.SessionState.resume) {
            dotAnalyticsInstance.sessionStart();
        } else {
            dotAnalyticsInstance.sessionEnd();
        }
    }

    @Override
    public void flush() {
        super.flush();
    }

    @Override
    public DotAnalytics getUnderlyingInstance() {
        return dotAnalyticsInstance;
    }

    @Override
    public String key() {
        return DOT_ANALYTICS_KEY;
    }

    @Override
    public int mask() {
        // The three integrations each return a different power of two: 1 here, 2 for Umeng and 4
        // for Google Analytics.
        return 1;
    }

}
