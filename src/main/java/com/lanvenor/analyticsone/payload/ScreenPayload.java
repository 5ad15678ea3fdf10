/*
 * Carries an activity, an optional page name and whether the screen resumed or paused; the
 * integrations fall back to the activity's component name when the page name is blank.
 */
package com.lanvenor.analyticsone.payload;

import android.app.Activity;

public class ScreenPayload extends Payload {
    public ScreenPayload(Activity activity, String pageName, ScreenState state) {
        super(PayloadType.screen);
        putValue("activity", activity);
        // Stored under the lowercase key "pagename", which getPageName reads back.
        putValue("pagename", pageName);
        putValue("state", state);
    }

    public Activity getActivity(){
        return (Activity)get("activity");
    }

    public String getPageName(){
        return (String) get("pagename");
    }

    public ScreenState getState(){
        return (ScreenState)get("state");
    }

    @Override
    public String toString() {
        return "ScreenPayload{"
                + "\"" + getPageName() + "}";
    }

    public static enum ScreenState {resume, pause}
}
