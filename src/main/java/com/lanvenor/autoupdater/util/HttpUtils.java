/*
 * Sends POST requests through the shared HttpClient instance. post goes through postWithParams,
 * which builds the request URL with buildUrl and appendQuery, logs the body, and posts it as UTF-8
 * with the given headers.
 */
package com.lanvenor.autoupdater.util;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

public class HttpUtils {


    public static String post(Context context, String url, String postData, HashMap<String, String> header) throws IOException {
        return postWithParams(context, url, postData, null, header);
    }

    public static String postWithParams(Context context, String url, String postData, String params, HashMap<String, String> header) throws IOException {
        HttpClient httpClient = HttpClient.getInstance();

        String requestUrl = buildUrl(context, url, params);
        Logger.debug("IHttpUtils", "request: " + requestUrl
            + ", content size: " + postData.length() + ", content: " + postData);

        return httpClient.post(context, requestUrl, postData, "utf-8", header);
    }


    public static String buildUrl(Context context, String url, String params) {
        return appendQuery(context, url, null, true);
    }

    public static String appendQuery(Context context, String url, String params, boolean ifFirstParam) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);

        // Example: "a/b" becomes "a/b?", "a/b?x=1" becomes "a/b?x=1&", and "a/b?" stays as it is.
        if (!url.contains("?")) {
            builder.append('?');
        } else {
            if (!url.endsWith("?"))
                builder.append("&");
        }

        if (params != null) {
            // With ifFirstParam true, an extra "&" goes before params, so "a/b" with "k=v" gives
            // "a/b?&k=v".
            if (ifFirstParam)
                builder.append("&");
            builder.append(params);
        }
        return builder.toString();
    }



    public static class HttpException extends IOException {
    }
}
