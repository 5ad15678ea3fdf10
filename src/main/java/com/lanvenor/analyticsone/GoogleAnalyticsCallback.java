/*
 * Receives the result posted under GOOGLE_ANALYTICS_KEY and leaves the AnalyticsOne instance
 * unchanged.
 */
package com.lanvenor.analyticsone;

class GoogleAnalyticsCallback implements AnalyticsOne.ResultCallback {

    final AnalyticsOne analytics;

    @Override
    public void onResult(Object obj) {

    }

    GoogleAnalyticsCallback(AnalyticsOne analytics) {
        this.analytics = analytics;
    }
}
