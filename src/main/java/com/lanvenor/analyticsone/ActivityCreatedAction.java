/*
 * Queues an activity-created callback together with its saved-state bundle and replays both on
 * each integration it is dispatched to; the bundle is null when the activity starts fresh rather
 * than being recreated.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;
import android.os.Bundle;

final class ActivityCreatedAction extends IntegrationAction {
    final Activity activity;
    final Bundle savedInstanceState;

    ActivityCreatedAction(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void dispatch(Integration integration) {
        integration.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public String toString() {
        return "Activity Created";
    }
}
