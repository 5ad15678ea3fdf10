/*
 * Queues an activity-started callback and replays it on each integration it is dispatched to,
 * keeping the activity until then.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;

final class ActivityStartedAction extends IntegrationAction {
    final Activity activity;

    ActivityStartedAction(Activity activity) {
        this.activity = activity;
    }

    @Override public void dispatch(Integration integration) {
        integration.onActivityStarted(activity);
    }

    @Override public String toString() {
        return "Activity Started";
    }
}
