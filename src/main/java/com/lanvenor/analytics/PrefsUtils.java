/*
 * Stores JSONObjects as strings in one private SharedPreferences file, which is reached through a
 * single cached Identity whose preferences load in the background. getJson and putJson both get
 * the preferences through getIdentity and stop with a logged error when they are unavailable.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsUtils
{
	private static final SharedPreferencesLoader loader = new SharedPreferencesLoader();
	private static Identity identity = null;

	/**
	 * A load is submitted on every call, but only the first call's future and context go into the
	 * cached Identity; later calls return that same instance.
	 */
	public static Identity getIdentity(Context context) {
		Future<SharedPreferences> storedPreferences = loader.load(context, "com.lanvenor.analytics.DotAnalytics_storedPreferences", null);

		if (identity == null) {
			identity = new Identity(context, storedPreferences);

		}
		return identity;
	}

	/**
	 * Returns null when the preferences are unavailable, the key is absent, or the stored text
	 * does not parse as JSON.
	 */
	public static JSONObject getJson(Context context, String key)
	{
		JSONObject result = null;
		
		SharedPreferences storedPreferences = getIdentity(context).getPreferences();
		if (storedPreferences == null) {
			Logger.logError(context, "DotAnalytics.PrefsUtils", key+" stored preferences is null!");
			return result;
		}
		final String productString = storedPreferences.getString(key, null);
		if (productString != null) {
			try {
				result = new JSONObject(productString);
			}
			catch(JSONException je) {
				Logger.logException(context, "DotAnalytics.PrefsUtils", "Get "+key+" error", je);
			}
		}
		
		return result;
	}
	
		
	public static void putJson(Context context, String key, JSONObject json)
	{
		SharedPreferences storedPreferences = getIdentity(context).getPreferences();
		if (storedPreferences == null) {
			Logger.logError(context,"DotAnalytics.PrefsUtils", key+" stored preferences is null!");
			return;
		}
		getIdentity(context).putString(storedPreferences, key, json.toString());
	}
	
}
