package com.lanvenor.autoupdater.events;

import android.content.Context;

import com.lanvenor.autoupdater.AutoUpdater;
import com.lanvenor.autoupdater.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events are kept as one JSON array string in preferences, each entry a single-key object mapping
 * title to params or null.
 */
public class EventsCache {

    /**
     * Parses JSONObject to string map
     *
     * @param json - map encoded as JSONObject
     * @return parsed map or null if passed object is null
     */
    public static HashMap<String, String> toStringMap(JSONObject json) {
        // A key whose value cannot be read is skipped; other values are stored by their string
        // form, so numbers or nested objects become text.
        if(json == null)
            return null;
        // LinkedHashMap keeps the iteration order the JSONObject yields.
        HashMap<String, String> map = new LinkedHashMap<String, String>();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            try {
                map.put(key, String.valueOf(json.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Parses JSONObject to nested map
     *
     * @param json - map encoded as nested JSONObject
     * @return parsed map or null if passed object is null
     */
    public static HashMap<String, HashMap<String, String>> toNestedMap(JSONObject json) {
        if(json == null)
            return null;
        HashMap<String, HashMap<String, String>> map = new LinkedHashMap<String, HashMap<String, String>>();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            try {
                Object obj = json.get(key);
                // Any non-object value, including JSONObject.NULL, maps to null, which replay
                // treats as an event without params.
                if(obj instanceof JSONObject) {
                    map.put(key, toStringMap(json.getJSONObject(key)));
                } else {
                    map.put(key, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Restores events from preferences, passes them to the analytics callback and clears the cache
     *
     * @param context context used to read preferences
     * @param analyticsCallback attached analytics implementation
     */
    public static void replayEvents(Context context, AutoUpdater.AnalyticsCallback analyticsCallback) {
        // Without a callback the cache is left untouched, so events wait for a later replay.
        if(analyticsCallback == null) {
            Logger.warn("EventsCache", "analyticsCallback is not registered, ignored!");
            return;
        }
        JSONArray cache = loadEvents(context);
        Logger.debug("EventsCache", "restored events(" + cache.length() + "): " + cache.toString());
        // A malformed entry is logged and skipped; the rest still replay.
        for (int i = 0; i < cache.length(); ++i) {
            try {
                HashMap<String, HashMap<String, String>> nestedMap = toNestedMap(cache.getJSONObject(i));
                for (String key : nestedMap.keySet()) {
                    HashMap<String, String> params = nestedMap.get(key);
                    if(params == null) {
                        analyticsCallback.capture(context, key);
                    } else {
                        analyticsCallback.capture(context, key, params);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // clear cache
        EventsPreferences.clearEvents(context);
    }

    /**
     * Loads events from preferences
     *
     * @param context activity context
     * @return cached events to replay
     */
    public static JSONArray loadEvents(Context context) {
        String events = EventsPreferences.readEvents(context);
        JSONArray array;
        try {
            // Missing or unparsable stored data yields an empty array rather than an error.
            array = (events == null) ?
                    new JSONArray() :
                    new JSONArray(events);
        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Saves event to be replayed
     *
     * @param context activity context
     * @param title event title
     * @param params event params
     */
    public static void saveEvent(Context context, String title, HashMap<String, String> params) {
        // Read-modify-write with no locking: concurrent saves or a replay in between can drop
        // events.
        JSONArray array = loadEvents(context);
        EventEntry eventEntry = new EventEntry(title, params);
        // The JSONObject is built from the entry as a map, giving {title: {params}}.
        array.put(new JSONObject(eventEntry));
        EventsPreferences.saveEvents(context, array.toString());
    }

}
