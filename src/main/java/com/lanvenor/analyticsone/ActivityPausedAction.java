/*
 * Queues an activity-paused callback and replays it on each integration it is dispatched to,
 * keeping the activity until then.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;

final class ActivityPausedAction extends IntegrationAction {
    final Activity activity;

    ActivityPausedAction(Activity activity) {
        this.activity = activity;
    }

    @Override public void dispatch(Integration integration) {
        integration.onActivityPaused(activity);
    }

    @Override public String toString() {
        return "Activity Paused";
    }
}
