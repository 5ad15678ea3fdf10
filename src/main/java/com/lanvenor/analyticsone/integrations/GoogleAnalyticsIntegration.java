/*
 * Sends screens, events, sessions and the app id to a Google Analytics Tracker, which initialize
 * builds from the app's "tracker_config" XML resource and every other method needs. Automatic
 * activity tracking is turned off, so screen views come only from onActivityStarted and screen;
 * each sets the screen name for a single hit and then clears it. Event properties are mapped onto
 * category, action, label and value, and the remaining entries go out as extra hit fields. flush
 * asks the SDK to send the hits it has queued locally.
 */
package com.lanvenor.analyticsone.integrations;

import android.app.Activity;
import android.content.Context;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.Integration;
import com.lanvenor.analyticsone.AnalyticsUtils;
import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsIntegration extends Integration<Tracker> {
    static final String DEFAULT_CATEGORY = "All";
    static final String GOOGLE_ANALYTICS_KEY = "Google Analytics";
    GoogleAnalytics googleAnalyticsInstance;
    Tracker tracker;

    @Override
    public void initialize(AnalyticsOne analyticsOne) {
        Context context = analyticsOne.getApplication();
        googleAnalyticsInstance = GoogleAnalytics.getInstance(context);
        // getIdentifier returns 0 when the package has no XML resource with this name.
        int resourceId = context.getResources().getIdentifier("tracker_config", "xml", context.getPackageName());
        tracker = googleAnalyticsInstance.newTracker(resourceId);
        // With this off, the SDK does not report activities by itself, so an activity is not
        // counted twice, once automatically and once by onActivityStarted.
        tracker.enableAutoActivityTracking(false);
        AnalyticsOne.LogLevel logLevel = analyticsOne.getLogLevel();
        // Only INFO and VERBOSE are mapped; any other level leaves the SDK logger at its existing
        // level.
        if (logLevel == AnalyticsOne.LogLevel.INFO) googleAnalyticsInstance.getLogger().setLogLevel(Logger.LogLevel.INFO);
        else if (logLevel == AnalyticsOne.LogLevel.VERBOSE) googleAnalyticsInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.setScreenName(activity.getComponentName().toShortString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The screen name stays set on the tracker and would mark every later hit, so it is
        // cleared right after the single screen view.
        tracker.setScreenName(null);
        // Lets the SDK follow the activity lifecycle for its session handling, separate from the
        // screen view sent above.
        googleAnalyticsInstance.reportActivityStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        googleAnalyticsInstance.reportActivityStop(activity);
    }

    @Override
    public void screen(ScreenPayload payload) {
        // Only an explicit pause returns early; resume or a null state sends a screen view.
        if (payload.getState() == ScreenPayload.ScreenState.pause) return;
        Activity activity = payload.getActivity();
        String pageName = payload.getPageName();
        // A blank page name falls back to the activity's short component string, the same name
        // onActivityStarted reports.
        pageName = AnalyticsUtils.isBlank(pageName) ? activity.getComponentName().toShortString() : pageName;
        tracker.setScreenName(pageName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.setScreenName(null);
    }

    @Override
    public void identify(IdentifyPayload identifyInfoPayload) {
        // getAppId uses String.valueOf, so a null id reaches the tracker as the text "null".
        tracker.setAppId(identifyInfoPayload.getAppId());
    }

    @Override
    public void event(EventPayload payload) {
        String eventName = payload.getEventName();
        Map<String, String> properties = payload.getProperties();
        // With no map, the payload's JSON is turned into a string map, and only that result is
        // checked for null below.
        if (properties == null) properties = AnalyticsUtils.toMap(payload.getJson());
        else properties = new HashMap<String, String>(properties);
        if (properties != null) {
            // A map given with the payload is copied first, so these removals leave it whole for
            // any integration run later.
            properties.remove("mask");
            properties.remove("prior");
            String category = properties.remove("category");
            // Example: {"category":"","label":"x","value":"12","k":"v"} sends category "All",
            // action eventName, label "x", value 12, and setAll adds {"k":"v"} as raw hit fields.
            category = AnalyticsUtils.isBlank(category) ? DEFAULT_CATEGORY : category;
            String label = properties.remove("label");
            String valueStr = properties.remove("value");
            // A missing "value", or one that is not a whole number, sends 0.
            long value;
            try {
                value = valueStr != null ? Long.parseLong(valueStr) : 0;
            } catch (NumberFormatException e) {
                value = 0;
            }
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(eventName).setLabel(label).setValue(value).setAll(properties).build());
        } else {
            // With no map and no usable JSON, only the default category and the action are sent.
            tracker.send(new HitBuilders.EventBuilder().setCategory("All").setAction(eventName).build());
        }
    }

    @Override
    public void session(SessionPayload payload) {
        // Session states use the activity-level start and stop reports, the same calls that
        // onActivityStarted and onActivityStopped make.
        Activity activity = payload.getActivity();
        if (payload.getState() == SessionPayload.SessionState.resume) {
            googleAnalyticsInstance.reportActivityStart(activity);
        } else {
            googleAnalyticsInstance.reportActivityStop(activity);
        }
    }

    @Override
    public void flush() {
        // Sends the hits the SDK has queued on the device now, rather than waiting for its next
        // scheduled dispatch.
        googleAnalyticsInstance.dispatchLocalHits();
    }

    @Override
    public Tracker getUnderlyingInstance() {
        return tracker;
    }

    @Override
    public String key() {
        return GOOGLE_ANALYTICS_KEY;
    }

    @Override
    public int mask() {
        return 4;
    }
}
