/*
 * Queues a save-instance-state callback with the outgoing bundle and replays both on each
 * integration it is dispatched to; the bundle is held by reference until dispatch.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;
import android.os.Bundle;

final class ActivitySaveInstanceStateAction extends IntegrationAction {
    final Activity activity;
    final Bundle outState;

    ActivitySaveInstanceStateAction(Activity activity, Bundle outState) {
        this.activity = activity;
        this.outState = outState;
    }

    @Override public void dispatch(Integration integration) {
        integration.onActivitySaveInstanceState(activity, outState);
    }

    @Override public String toString() {
        return "Activity Save Instance";
    }
}
