/*
 * Builds the JSON body of a version check request. The constructor keeps the locale, package,
 * channel and version code as fields and also puts each under its own key, so toString() yields
 * the object the checker posts.
 */
package com.lanvenor.autoupdater.checker;

import org.json.JSONException;
import org.json.JSONObject;

class CheckRequestJson extends JSONObject {
    /**
     * The checker that created this request.
     */
    final UpdateChecker updater;
    final String language;
    final String country;
    final String packageName;
    final String channelName;
    final int versionCode;
    CheckRequestJson(UpdateChecker updater, String language, String country, String packageName, String channelName, int versionCode) throws JSONException {
        super();
        this.updater = updater;
        this.language = language;
        this.country = country;
        this.packageName = packageName;
        this.channelName = channelName;
        this.versionCode = versionCode;

        put("language", this.language);
        put("country", this.country);
        put("packageName", this.packageName);
        put("channelName", this.channelName);
        put("versionCode", this.versionCode);
    }
}
