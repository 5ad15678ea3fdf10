/*
 * Wraps a screen payload so it can be queued and then handed to each integration's screen method;
 * its log text is the payload's own text.
 */
package com.lanvenor.analyticsone;

import com.lanvenor.analyticsone.payload.ScreenPayload;

final class ScreenAction extends IntegrationAction {

    final ScreenPayload screen;

    ScreenAction(ScreenPayload screen) {
        this.screen = screen;
    }

    @Override
    public void dispatch(Integration integration) {
        integration.screen(screen);
    }

    @Override
    public String toString() {
        return screen.toString();
    }
}
