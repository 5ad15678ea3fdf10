/*
 * Wraps a JSON version description and exposes typed getters for version, size, notes, download
 * URL, market settings and flags. The constructor parses the whole string once and copies the
 * market list. Each getter returns a default when its key is absent: 0, "", false, or null for
 * release notes. The parsed data lives in a separate inner JSONObject, and toString serializes
 * that object rather than the inherited one.
 */
package com.lanvenor.autoupdater.version;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionProfile extends JSONObject {
    public static final String VERSION_CODE = "VersionCode";
    public static final String VERSION_NAME = "VersionName";
    public static final String PACKAGE_SIZE = "PackageSize";
    public static final String RELEASE_NOTES = "ReleaseNotes";
    public static final String DOWNLOAD_URL = "DownloadUrl";
    public static final String MARKET_RELAY = "MarketRelay";
    public static final String MARKET_ARRAY = "MarketArray";
    public static final String NOTIFICATION = "Notification";
    public static final String BREAKPOINT_SUPPORT = "BreakPointSupport";
    private final ArrayList<String> mMarketArray;
    private final JSONObject mVersionInfo;

    public VersionProfile(String versionProfile) throws JSONException {
        mMarketArray = new ArrayList<String>();
        // A malformed string throws JSONException out of the constructor, so no partially built
        // profile exists.
        mVersionInfo = new JSONObject(versionProfile);
        // Without the key, the market list stays empty, not null, so callers can iterate it
        // directly.
        if (mVersionInfo.has(MARKET_ARRAY)) {
            JSONArray jsonArray = mVersionInfo.getJSONArray(MARKET_ARRAY);
            for (int i = 0; i < jsonArray.length(); i++) {
                mMarketArray.add(i, jsonArray.getString(i));
            }
        }
    }

    public int versionCode() {
        try {
            if (mVersionInfo.has(VERSION_CODE)){
                // Number and string values both work because the value passes through its text
                // form, so 42 and "42" both give 42. A value such as "4.2" throws
                // NumberFormatException to the caller.
                return Integer.valueOf(String.valueOf(mVersionInfo.get(VERSION_CODE)));
            }
        }catch (JSONException e) {
        }
        return 0;
    }

    public String versionName() {
        try {
            if (mVersionInfo.has(VERSION_NAME)){
                return String.valueOf(mVersionInfo.get(VERSION_NAME));
            }
        }catch (JSONException e) {
        }
        return "";
    }

    public long packageSize() {
        try {
            if (mVersionInfo.has(PACKAGE_SIZE)){
                // The same text round trip as versionCode, but parsed as a long so sizes beyond
                // the int range fit.
                return Long.valueOf(String.valueOf(mVersionInfo.get(PACKAGE_SIZE)));
            }
        }catch (JSONException e) {
        }
        return 0;
    }

    public String releaseNotes() {
        try {
            if (mVersionInfo.has(RELEASE_NOTES)){
                return String.valueOf(mVersionInfo.get(RELEASE_NOTES));
            }
        }catch (JSONException e) {
        }
        // Unlike the other string getters, a missing value yields null rather than "".
        return null;
    }

    public String downloadUrl() {
        try {
            if (mVersionInfo.has(DOWNLOAD_URL)){
                return String.valueOf(mVersionInfo.get(DOWNLOAD_URL));
            }
        }catch (JSONException e) {
        }
        return "";
    }

    public boolean marketRelay() {
        try {
            if (mVersionInfo.has(MARKET_RELAY)){
                // The value must be a JSON boolean; a string such as "true" fails the cast with
                // ClassCastException.
                return (boolean) mVersionInfo.get(MARKET_RELAY);
            }
        }catch (JSONException e) {
        }
        return false;
    }

    public ArrayList<String> marketArray() {
        // The list itself is returned, so changes a caller makes are visible to later calls.
        return mMarketArray;
    }

    public boolean notification(){
        try {
            if (mVersionInfo.has(NOTIFICATION)){
                return (boolean) mVersionInfo.get(NOTIFICATION);
            }
        }catch (JSONException e) {
        }
        return false;
    }

    public boolean breakpointSupport(){
        try {
            if (mVersionInfo.has(BREAKPOINT_SUPPORT)){
                return (boolean) mVersionInfo.get(BREAKPOINT_SUPPORT);
            }
        }catch (JSONException e) {
        }
        return false;
    }

    @Override
    public String toString() {
        // Serializes the parsed input, because the inherited JSONObject part is never filled.
        return mVersionInfo.toString();
    }
}
