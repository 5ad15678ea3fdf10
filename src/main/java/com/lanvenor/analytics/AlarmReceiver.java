/*
 * Handles alarm broadcasts for this app's event tracker. It acts only on an ACTION_FLUSH_TRIGGER
 * intent whose packageName extra equals this app's package, and routes it by the requestCode extra
 * to a flush, a policy load, an alive event, or a dispatch of that code. Every other broadcast is
 * logged and otherwise ignored.
 */
package com.lanvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null)
            return;
        Context appContext = context.getApplicationContext();
        EventTracker eventTracker = EventTracker.createTracker(appContext);
        int requestCode = intent.getIntExtra("requestCode", -1);
        String packageName = intent.getStringExtra("packageName");
        Logger.logInfo(appContext, LOGTAG, "Got an alarm signal, Action: " + intent.getAction() + " requestCode: "
                + requestCode + " packageName: " + packageName);
        // The package check keeps an alarm addressed to another package from acting on this app's
        // tracker.
        if (intent.getAction().equals("ACTION_FLUSH_TRIGGER") && packageName != null
            && packageName.equals(appContext.getPackageName())) {
            if (requestCode == 3) {
                Logger.logInfo(appContext, LOGTAG, "Got an alarm signal given to REQUEST_CODE_FIXED");
                eventTracker.scheduleFlush(0L);
            } else if (requestCode == 4) {
                Logger.logInfo(appContext, LOGTAG, "Got an alarm signal given to REQUEST_CODE_POLICY");
                eventTracker.scheduleLoadPolicy(0L);
            } else if (requestCode == 5) {
                Logger.logInfo(appContext, LOGTAG, "Got an alarm signal given to REQUEST_CODE_ALIVE");
                eventTracker.trackAlive();
            } else if (requestCode != -1) {
                Logger.logInfo(appContext, LOGTAG, "Got an alarm signal given to REQUEST_CODE_VARIABLE_P" + requestCode);
                eventTracker.dispatch(requestCode, 0L);
            } else {
                Logger.logError(appContext, LOGTAG, "Got an alarm signal given to invalid requestCode.");
            }
        }
    }

    private static final String LOGTAG = "DotAnalytics.Alarm";
}
