/*
 * Static logging helpers, each synchronized on the class, that check the policy from
 * IntegrationManager.getPolicy for every message. With logEnabled, they write to logcat with the
 * package name as a prefix. With infoTrackEnabled for logInfo, or errorTrackEnabled for logError
 * and logException, they also record the message as an INTERNAL_ERROR event with priority 2
 * through the app's EventTracker. Any exception thrown inside is caught and, if logging is on,
 * logged under "DotAnalytics.InterLog".
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.util.Log;

public class Logger {

    public synchronized static void logInfo(Context context, String logTag, String message) {
        try {
            if (IntegrationManager.getPolicy(context).logEnabled) {
                Log.d(logTag, "[" + context.getPackageName() + "] - " + message);
            }

            if (IntegrationManager.getPolicy(context).infoTrackEnabled) {
                // No throwable is passed, so the event's stack-trace field is an empty string.
                EventTracker.createTracker(context).trackError("INTERNAL_ERROR", message, null, 2);
            }
        } catch (Exception e) {
            if (IntegrationManager.getPolicy(context).logEnabled) {
                Log.e("DotAnalytics.InterLog", "SYSTEM_ERROR", e);
            }
        }
    }

    public synchronized static void logError(Context context, String logTag, String message) {
        try {
            if (IntegrationManager.getPolicy(context).logEnabled) {
                Log.e(logTag, "[" + context.getPackageName() + "] - " + message);
            }

            if (IntegrationManager.getPolicy(context).errorTrackEnabled) {
                EventTracker.createTracker(context).trackError("INTERNAL_ERROR", message, null, 2);
            }
        } catch (Exception e) {
            if (IntegrationManager.getPolicy(context).logEnabled) {
                Log.e("DotAnalytics.InterLog", "SYSTEM_ERROR", e);
            }
        }
    }

    public synchronized static void logException(Context context, String logTag, String message, Exception e) {
        try {
            if (IntegrationManager.getPolicy(context).logEnabled) {
                Log.e(logTag, "[" + context.getPackageName() + "] - " + message, e);
            }

            if (IntegrationManager.getPolicy(context).errorTrackEnabled) {
                // The caught exception is passed on, so the event carries its stack trace.
                EventTracker.createTracker(context).trackError("INTERNAL_ERROR", message, e, 2);
            }
        } catch (Exception ee) {
            if (IntegrationManager.getPolicy(context).logEnabled) {
                Log.e("DotAnalytics.InterLog", "SYSTEM_ERROR", ee);
            }
        }
    }
}
