/*
 * Base type for work sent to integrations: each subclass holds the arguments of one lifecycle
 * callback or one payload, and dispatch replays them on a single Integration. IntegrationManager
 * calls dispatch once per integration, so one action object serves them all. The static factories
 * are how the lifecycle observer and the manager build actions, keeping the concrete classes out
 * of their code.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;
import android.os.Bundle;

import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;

abstract class IntegrationAction {
    /**
     * Called on the manager's handler thread, once for each integration, in list order.
     */
    abstract void dispatch(Integration integration);

    /* ------------- Static Factory Methods to Construct Actions -------------*/

    static IntegrationAction ofActivityCreated(Activity activity,
                                               Bundle savedInstance) {
        return new ActivityCreatedAction(activity, savedInstance);
    }

    static IntegrationAction ofActivityStarted(Activity activity) {
        return new ActivityStartedAction(activity);
    }

    static IntegrationAction ofActivityResumed(Activity activity) {
        return new ActivityResumedAction(activity);
    }

    static IntegrationAction ofActivityPaused(Activity activity) {
        return new ActivityPausedAction(activity);
    }

    static IntegrationAction ofActivityStopped(Activity activity) {
        return new ActivityStoppedAction(activity);
    }

    static IntegrationAction ofActivitySaveInstance(Activity activity,
                                                    Bundle outState) {
        return new ActivitySaveInstanceStateAction(activity, outState);
    }

    static IntegrationAction ofActivityDestroyed(Activity activity) {
        return new ActivityDestroyedAction(activity);
    }

    /**
     * These four payload factories are picked by IntegrationManager.dispatchTrackingEvent from the
     * payload's type.
     */
    static IntegrationAction ofIdentify(IdentifyPayload identifyEvent) {
        return new IdentifyAction(identifyEvent);
    }

    static IntegrationAction ofEvent(EventPayload trackEvent) {
        return new EventAction(trackEvent);
    }

    static IntegrationAction ofScreen(ScreenPayload screenEvent) {
        return new ScreenAction(screenEvent);
    }

    static IntegrationAction ofSession(SessionPayload session) {
        return new SessionAction(session);
    }
}
