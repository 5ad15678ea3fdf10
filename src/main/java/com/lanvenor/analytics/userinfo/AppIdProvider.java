package com.lanvenor.analytics.userinfo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id of this install: the package name and a random UUID, made once and kept in preferences.
 */
public class AppIdProvider {

    private Context context = null;
    private String cachedAppId = null;

    public AppIdProvider(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two first calls on one instance cannot store two different ids.
     */
    public synchronized String getAppId() {
        if (cachedAppId == null) {
            SharedPreferences prefs = context.getSharedPreferences("com.lanvenor.analytics.AppId", Context.MODE_PRIVATE);
            String appId = prefs.getString("appId", null);
            if (appId == null) {
                // The UUID is 32 hex digits once its four dashes are removed, e.g.
                // com.example.app_ followed by those digits.
                appId = context.getPackageName() + "_" + UUID.randomUUID().toString().replace("-", "");
                // commit writes synchronously, so the id is stored before it is returned.
                prefs.edit().putString("appId", appId).commit();
            }
            cachedAppId = appId;
        }
        return cachedAppId;
    }
}
