/*
 * Queues an activity-destroyed callback and replays it on each integration it is dispatched to,
 * holding the activity until then.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;

final class ActivityDestroyedAction extends IntegrationAction {
    final Activity activity;

    ActivityDestroyedAction(Activity activity) {
        this.activity = activity;
    }

    @Override public void dispatch(Integration integration) {
        integration.onActivityDestroyed(activity);
    }

    @Override public String toString() {
        return "Activity Destroyed";
    }
}
