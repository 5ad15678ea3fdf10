/*
 * Delivers a tracked event only to integrations whose bit mask shares at least one bit with the
 * mask stored in the event.
 */
package com.lanvenor.analyticsone;

import com.lanvenor.analyticsone.payload.EventPayload;

final class EventAction extends IntegrationAction {

    final EventPayload trackEvent;

    EventAction(EventPayload trackEvent) {
        this.trackEvent = trackEvent;
    }

    @Override
    public void dispatch(Integration integration) {
        int mask = (Integer) trackEvent.get("mask");
        // Bitwise test: event mask 5 (0101) with integration mask 4 (0100) gives 4, so it is
        // delivered; with integration mask 2 (0010) it gives 0 and is skipped.
        if ((mask & integration.mask()) != 0) {
            AnalyticsUtils.logDebug("capture event %s on %s.", trackEvent.getEventName(),
                    integration.key());
            integration.event(trackEvent);
        }
    }

    @Override
    public String toString() {
        return trackEvent.toString();
    }

}
