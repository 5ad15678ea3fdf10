/*
 * When SessionManager reports an expired session, sends a SESSION_EVENT at priority 2. It carries
 * the package name and the session's id, start time, end time and expired period. The event
 * tracker is read straight from the DotAnalytics field, and the event is skipped if that field is
 * null. A JSON error is logged rather than thrown.
 */
package com.lanvenor.analytics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class SessionEventListener implements SessionManager.SessionListener {
    SessionEventListener(DotAnalytics dotAnalytics, Context context) {
        this.analytics = dotAnalytics;
        this.context = context;
    }

    @Override
    public void onSessionExpired(SessionManager.Session session) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("packageName", context.getPackageName());
            properties.put("sessionId", session.getSessionId());
            properties.put("startTime", session.getStartTime());
            properties.put("endTime", session.getEndTime());
            properties.put("expiredPeriod", session.getExpiredPeriod());
            if (analytics.mEventTracker != null) {
                analytics.mEventTracker.track("SESSION_EVENT", properties, 2);
            }
        } catch (JSONException err) {
            Logger.logException(context, "DotAnalytics.Api", "Exception tracking ssesion", err);
        }
    }

    final DotAnalytics analytics;
    final Context context;
}
