/*
 * Queues an activity-stopped callback and replays it on each integration it is dispatched to,
 * keeping the activity until then.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;

final class ActivityStoppedAction extends IntegrationAction {
    final Activity activity;

    ActivityStoppedAction(Activity activity) {
        this.activity = activity;
    }

    @Override public void dispatch(Integration integration) {
        integration.onActivityStopped(activity);
    }

    @Override public String toString() {
        return "Activity Stopped";
    }
}
