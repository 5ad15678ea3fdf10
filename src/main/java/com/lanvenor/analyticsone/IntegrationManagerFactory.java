/*
 * Builds the IntegrationManager through IntegrationManager.create, using the AnalyticsOne passed
 * to the call rather than the one stored here.
 */
package com.lanvenor.analyticsone;

class IntegrationManagerFactory implements IntegrationManager.IntegrationFactory {

    final AnalyticsOne analytics;

    @Override
    public IntegrationManager createIntegrationManager(AnalyticsOne analytics) {
        return IntegrationManager.create(analytics);
    }

    IntegrationManagerFactory(AnalyticsOne analytics) {
        this.analytics = analytics;
    }
}
