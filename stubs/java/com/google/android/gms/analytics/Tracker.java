// Stand-in for Google Play Services analytics' Tracker (not served on Maven Central): only the
// members GoogleAnalyticsIntegration calls. Hits are accepted and dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;
    private String appId;

    /**
     * No-op; real one tracks activities.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void send(Map<String, String> params) {
    }
}
