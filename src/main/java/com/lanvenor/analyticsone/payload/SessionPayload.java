/*
 * Pairs an activity with a resume or pause state; each integration treats resume as a session
 * start and any other state as a session end.
 */
package com.lanvenor.analyticsone.payload;

import android.app.Activity;

public class SessionPayload extends Payload {
    public SessionPayload(Activity activity, SessionState state) {
        super(PayloadType.session);
        putValue("activity", activity);
        putValue("state", state);
    }

    public Activity getActivity(){
        return (Activity)get("activity");
    }

    public SessionState getState(){
        return (SessionState)get("state");
    }

    @Override
    public String toString() {
        return "SessionPayload{"
                + "\"" + getState() + "}";
    }

    public static enum SessionState {resume, pause}
}
