/*
 * Wraps an identify payload so it can be queued and then handed to each integration's identify
 * method; its log text is the payload's own text.
 */
package com.lanvenor.analyticsone;

import com.lanvenor.analyticsone.payload.IdentifyPayload;

final class IdentifyAction extends IntegrationAction {
    final IdentifyPayload identifyEvent;

    IdentifyAction(IdentifyPayload identifyEvent) {
        this.identifyEvent = identifyEvent;
    }

    @Override
    public void dispatch(Integration integration) {
        integration.identify(identifyEvent);
    }

    @Override
    public String toString() {
        return identifyEvent.toString();
    }
}
