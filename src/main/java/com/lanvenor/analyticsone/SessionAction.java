/*
 * Wraps a session payload so it can be queued and then handed to each integration's session
 * method; its log text is the payload's own text.
 */
package com.lanvenor.analyticsone;

import com.lanvenor.analyticsone.payload.SessionPayload;

final class SessionAction extends IntegrationAction {

    final SessionPayload session;

    SessionAction(SessionPayload session) {
        this.session = session;
    }

    @Override
    public void dispatch(Integration integration) {
        integration.session(session);
    }

    @Override
    public String toString() {
        return session.toString();
    }
}
