/*
 * Records an analytics event for each package install, removal or replacement it receives. The
 * event name is the last segment of the broadcast's action.
 */
package com.lanvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each package added, removed or replaced broadcast into an event named after its action,
 * e.g. PACKAGE_ADDED, with the package name.
 */
public class PackageMonitor extends BroadcastReceiver {
    public static final IntentFilter INTENT_FILTER = new IntentFilter();

    static {
        INTENT_FILTER.addAction(Intent.ACTION_PACKAGE_ADDED);
        INTENT_FILTER.addAction(Intent.ACTION_PACKAGE_REMOVED);
        INTENT_FILTER.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // These broadcasts carry a package: URI, and a filter without a data scheme would match
        // none of them.
        INTENT_FILTER.addDataScheme("package");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        try {
            JSONObject properties = new JSONObject();
            // For data package:com.example.app, the scheme-specific part is com.example.app.
            properties.put("packageName", intent.getData() == null ? null : intent.getData().getSchemeSpecificPart());
            // For example, android.intent.action.PACKAGE_ADDED becomes PACKAGE_ADDED.
            EventTracker.createTracker(context).track(action.substring(action.lastIndexOf('.') + 1), properties, 2);
        } catch (JSONException e) {
            Logger.logException(context, "DotAnalytics.PkgMonitor", "Exception tracking " + action, e);
        }
    }
}
