/*
 * Stores the cached event list as one JSON string under a single key in the private preferences
 * file "icon_build_events". Saving overwrites the whole string, reading returns null when nothing
 * is stored, and clearing removes the key.
 */
package com.lanvenor.autoupdater.events;

import android.content.Context;
import android.content.SharedPreferences;

public class EventsPreferences {

    public static void saveEvents(Context context, String data) {
        SharedPreferences preferences = context.getSharedPreferences("icon_build_events", Context.MODE_PRIVATE);
        // Written asynchronously where apply is available, and synchronously otherwise.
        SharedPreferencesCompat.applyOrCommit(preferences.edit()
                .putString("ICON_EVENTS_KEY", data));
    }

    public static String readEvents(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("icon_build_events", Context.MODE_PRIVATE);
        return preferences.getString("ICON_EVENTS_KEY", null);
    }


    public static void clearEvents(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("icon_build_events", Context.MODE_PRIVATE);
        SharedPreferencesCompat.applyOrCommit(preferences.edit()
                .remove("ICON_EVENTS_KEY"));
    }
}
