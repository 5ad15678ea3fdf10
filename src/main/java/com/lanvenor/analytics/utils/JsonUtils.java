/*
 * Wraps org.json reads and writes so callers get a fallback instead of a checked exception. The
 * opt methods return a default when the object is null, the key is absent or the value cannot be
 * read as the requested type, printing the exception in the last case. The put methods skip empty
 * values or create the object as needed.
 */
package com.lanvenor.analytics.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static void putPairs(JSONObject json, String... kvPairs){
        // A JSONException from any put ends the loop silently, so pairs after the failing one are
        // not added.
        try {
            // All pairs are ignored when the count is zero or odd: ("a","1","b") adds nothing,
            // while ("a","1","b","") adds only a.
            if (kvPairs.length > 0 && kvPairs.length % 2 == 0) {
                for (int i = 0; i < kvPairs.length; i += 2) {
                    String key = kvPairs[i];
                    String value = kvPairs[i + 1];

                    if (value != null && value.length() > 0) {// only put non-empty values
                        json.put(key, value);
                    }
                }
            }
        }catch (JSONException ignored){

        }
    }

    public static String toJsonString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    public static int optInt(JSONObject json, String key, int defValue) {
        int result = defValue;
        try {
            if (null != json && json.has(key)) {
                result = json.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long optLong(JSONObject json, String key, long defValue) {
        long result = defValue;
        try {
            if (null != json && json.has(key)) {
                result = json.getLong(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String optString(JSONObject json, String key) {
        // Unlike the other opt methods, this one takes no caller default and falls back to null.
        String result = null;
        try {
            if (null != json && json.has(key)) {
                result = json.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defValue) {
        boolean result = defValue;
        try {
            if (null != json && json.has(key)) {
                result = json.getBoolean(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject putValue(JSONObject json, String key, Object value) {
        // A null object is replaced by a new one, so callers must keep the returned reference.
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
