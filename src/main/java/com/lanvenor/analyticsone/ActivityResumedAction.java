/*
 * Queues an activity-resumed callback and replays it on each integration it is dispatched to,
 * keeping the activity until then.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;

final class ActivityResumedAction extends IntegrationAction {
    final Activity activity;

    ActivityResumedAction(Activity activity) {
        this.activity = activity;
    }

    @Override public void dispatch(Integration integration) {
        integration.onActivityResumed(activity);
    }

    @Override public String toString() {
        return "Activity Resumed";
    }
}
