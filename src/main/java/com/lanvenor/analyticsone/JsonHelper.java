/*
 * Two helpers for org.json objects that accept a null object and print a JSONException instead of
 * throwing it.
 */
package com.lanvenor.analyticsone;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * 有效的取 json中key对应的值
     */
    public static int optInt(JSONObject json, String key, int defaultValue) {
        int ret = defaultValue;
        try {
            // Returns defaultValue for a null object, a missing key or a value getInt cannot
            // convert: {"n":"x"} gives the default, {"n":"7"} gives 7.
            if (json != null && json.has(key)) {
                ret = json.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * put 键值对到json, json 为 null 时新建
     */
    public static JSONObject putValue(JSONObject json, String key, Object value) {
        // Callers must use the returned object, since a new one replaces a null json.
        if (json == null) {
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
