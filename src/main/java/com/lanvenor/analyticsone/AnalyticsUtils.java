/*
 * Holds static helpers for blank checks, JSON-to-map conversion and logging under one tag.
 */
package com.lanvenor.analyticsone;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsUtils {

    public static boolean isBlank(CharSequence value) {
        // Text made only of spaces or control characters counts as blank, as does null.
        return value == null || TextUtils.getTrimmedLength(value) == 0;
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmptyMap(Map map) {
        return map == null || map.size() == 0;
    }

    /**
     * Returns null for null input. Each value is turned into text with String.valueOf, so nested
     * objects become their JSON text and numbers their decimal form.
     */
    public static HashMap<String, String> toMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            String value = null;
            try {
                value = String.valueOf(json.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * The message is a String.format pattern, so a literal percent sign in it must be written as
     * %%.
     */
    public static void logDebug(String format, Object... args) {
        Log.d("AnalyticsOne.Utils", String.format(format, args));
    }

    public static void logError(Throwable ex, String message, Object... args) {
        Log.e("AnalyticsOne.Utils", String.format(message, args), ex);
    }

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
}
