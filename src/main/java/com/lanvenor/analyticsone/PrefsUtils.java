/*
 * Stores JSON objects as strings in one shared preferences file, reached through a single static
 * Identity. getJson and putJson both go through getStorage; when no preferences are available,
 * they log an error and do nothing else. AnalyticsOne uses them to keep values such as its
 * per-event day record across runs.
 */
package com.lanvenor.analyticsone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanvenor.analytics.Identity;
import com.lanvenor.analytics.Logger;

@SuppressWarnings("WeakerAccess")
public class PrefsUtils {
    private static Identity storage = null;

    public static Identity getStorage(Context context) {
        Future<SharedPreferences> storedPreferences = preferencesLoader
                .load(
                        context,
                        "com.lanvenor.analyticsone.AnalyticsOne_storedPreferences",
                        null);
        // The Identity is built from the first caller's context and load result. Later calls
        // request a load again but reuse this Identity.
        if (storage == null) {
            storage = new Identity(
                    context,
                    storedPreferences
            );
        }
        return storage;
    }

    private static final PreferencesLoader preferencesLoader = new PreferencesLoader();

    public static JSONObject getJson(Context context, String key) {
        JSONObject jsonObject = null;

        SharedPreferences storedPreferences = PrefsUtils.getStorage(context).getPreferences();
        if (storedPreferences == null) {
            Logger.logError(context, "AnalyticsOne.PrefsUtils", key + " stored preferences is null!");
        }else{
            try {
                String value = storedPreferences.getString(key, null);
                // A missing key yields null. Stored text that is not a JSON object is logged and
                // also yields null.
                jsonObject = value != null ? new JSONObject(value) : null;
            } catch (JSONException e) {
                Logger.logException(context, "AnalyticsOne.PrefsUtils", "Get " + key + " error", e);
            }
        }

        return jsonObject;
    }

    public static void putJson(Context context, String key, JSONObject value) {
        SharedPreferences storedPreferences = PrefsUtils.getStorage(context).getPreferences();
        if (storedPreferences == null) {
            Logger.logError(context, "AnalyticsOne.PrefsUtils", key + " stored preferences is null!");
        }else{
            // value must not be null, since its toString() result is what gets stored.
            PrefsUtils.getStorage(context).putString(storedPreferences, key, value.toString());
        }
    }
}
