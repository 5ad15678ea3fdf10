/*
 * Copies the app id, device id and deft id list from the DotAnalytics result into the AnalyticsOne
 * fields that its getters return. obj must be a DotAnalytics, or the cast throws.
 */
package com.lanvenor.analyticsone;

import com.lanvenor.analytics.DotAnalytics;

class DotAnalyticsCallback implements AnalyticsOne.ResultCallback {

    final AnalyticsOne analytics;

    @Override
    public void onResult(Object obj) {
        DotAnalytics dotAnalytics = (DotAnalytics) obj;
        analytics.appId = dotAnalytics.getAppId();
        analytics.deviceId = dotAnalytics.getDeviceId();
        analytics.deftIdList = dotAnalytics.getDeftIdList();
    }

    DotAnalyticsCallback(AnalyticsOne analytics) {
        this.analytics = analytics;
    }
}
