/*
 * Counts down the latch that AnalyticsOne's constructor waits on for up to 3000 ms, so
 * construction returns as soon as the ALL_ANALYTICS_KEY result arrives.
 */
package com.lanvenor.analyticsone;

class AllAnalyticsCallback implements AnalyticsOne.ResultCallback {

    final AnalyticsOne analytics;

    @Override
    public void onResult(Object obj) {
        analytics.latch.countDown();
        if (analytics.logLevel.isEnabled()) {
            AnalyticsUtils.logDebug("All analytics system initialized complete, sdk version: 1.2.0");
        }
    }

    AllAnalyticsCallback(AnalyticsOne analytics) {
        this.analytics = analytics;
    }
}
