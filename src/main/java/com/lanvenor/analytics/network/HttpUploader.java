/*
 * Implements the transport with the Apache HttpClient. Each upload or download builds its own
 * client with timeouts read from IntegrationManager and sends a POST carrying SDK, policy and
 * package headers. It then reads the whole reply, logs any non-200 status as an error and returns
 * the status code. The connectivity checks read the active network from ConnectivityManager and
 * treat a missing permission as being online. Request and response bodies are logged whatever the
 * debug flag says.
 */
package com.lanvenor.analytics.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvenor.analytics.IntegrationManager;
import com.lanvenor.analytics.Logger;
import com.lanvenor.analytics.PrefsUtils;
import com.lanvenor.analytics.utils.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUploader implements HttpTransport {
    /**
     * Source of system services, the package name, preferences and the IntegrationManager
     * instance.
     */
    private final Context context;

    public HttpUploader(Context context) {
        this.context = context;
    }

    @Override
    public boolean isOnline() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as online, and no active network counts as
            // offline.
            boolean isOnline = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (IntegrationManager.getInstance(this.context).debug) {
                Logger.logInfo(this.context, "DotAnalytics.Https", "ConnectivityManager says we " + (isOnline ? "are" : "are not") + " online");
            }
            return isOnline;
        } catch (SecurityException ex) {
            if (IntegrationManager.getInstance(this.context).debug) {
                Logger.logInfo(this.context, "DotAnalytics.Https", "Don't have permission to check connectivity, will assume we are online");
            }
            // Without the network state permission the check cannot run, so it returns true and
            // lets the request try anyway.
            return true;
        }
    }

    @Override
    public boolean isWifiOnline() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only the network type is compared here, and a SecurityException again yields true.
            boolean isWifiOnline = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (IntegrationManager.getInstance(this.context).debug) {
                Logger.logInfo(this.context, "DotAnalytics.Https", "ConnectivityManager says wifi " + (isWifiOnline ? "is" : "is not") + " online");
            }
            return isWifiOnline;
        } catch (SecurityException ex) {
            if (IntegrationManager.getInstance(this.context).debug) {
                Logger.logInfo(this.context, "DotAnalytics.Https", "Don't have permission to check connectivity, will assume we are online");
            }
            return true;
        }
    }

    @Override
    @SneakyThrows
    public int postJson(final String url, final String json, final SSLSocketFactory sslSocketFactory) {
        if (IntegrationManager.getInstance(this.context).debug) {
            Logger.logInfo(this.context, "DotAnalytics.Https", "Attempting request to " + url);
        }
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // Both timeouts are in milliseconds and are read from IntegrationManager on every call, so
        // a change there applies to the next request.
        HttpConnectionParams.setConnectionTimeout(params, IntegrationManager.getInstance(this.context).connectTimeout);
        HttpConnectionParams.setSoTimeout(params, IntegrationManager.getInstance(this.context).socketTimeout);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // A registration failure is only logged, and the request still proceeds with whatever
        // schemes did register.
        try {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        } catch (Exception e) {
            Logger.logException(this.context, "DotAnalytics.Https", "Register scheme error: ", e);
        }

        // A new connection manager and client are built for each call and shut down once the reply
        // is read; the close header stops the connection from being kept alive.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient client = new DefaultHttpClient(manager, params);
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
        post.setHeader("Connection", "close");
        // The SDK version is fixed in code, while the policy version comes from a static field of
        // IntegrationManager.
        post.setHeader("SDK-Version", "1.6.1");
        post.setHeader("Policy-Version", IntegrationManager.policyVersion);
        post.setHeader("Package-Name", this.context.getPackageName());
        // The body is encoded as UTF-8, matching the content charset set in the params.
        StringEntity entity = new StringEntity(json, "UTF-8");

        post.setEntity(entity);
        Logger.logInfo(this.context, "DotAnalytics.Https", "calling endpoint url " + url + " with POST data [" + json + "]");
        HttpResponse response = client.execute(post);

        // The value stays 204 only if execute returns no response. Otherwise it becomes the
        // server's status.
        int statusCode = HttpStatus.SC_NO_CONTENT;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
            // The body, if any, is read in full before the status is checked, which also consumes
            // the entity so the connection can be released.
            String responseString = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;

            Logger.logInfo(this.context, "DotAnalytics.Https", "got result [" + statusCode + "] with data [" + responseString + "] for fixed data transmition.");
            // Any status other than 200, including other 2xx codes, is logged as an error but is
            // still returned to the caller.
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Joined as phrase:body[code], so a 404 with no body reads "Not
                    // Found:null[404]".
                    jsonObject.put("ErrorText(JSON)", response.getStatusLine().getReasonPhrase() + ":" + responseString + "[" + statusCode + "]");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.logError(this.context, "DotAnalytics.Https", jsonObject.toString());
            }
        } else {
            Logger.logInfo(this.context, "DotAnalytics.Https", "Empty Response: " + statusCode);
        }
        // Releases this call's connection pool before the status is returned.
        manager.shutdown();
        return statusCode;
    }

    @Override
    @SneakyThrows
    public int postGzip(final String url, File log, SSLSocketFactory sslSocketFactory) {
        if (IntegrationManager.getInstance(this.context).debug) {
            Logger.logInfo(this.context, "DotAnalytics.Https", "Attempting request to " + url);
        }
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(params, IntegrationManager.getInstance(this.context).connectTimeout);
        HttpConnectionParams.setSoTimeout(params, IntegrationManager.getInstance(this.context).socketTimeout);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        } catch (Exception e) {
            Logger.logException(this.context, "DotAnalytics.Https", "Register scheme error: ", e);
        }

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient client = new DefaultHttpClient(manager, params);
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/gzip");
        post.setHeader("Connection", "close");
        post.setHeader("SDK-Version", "1.6.1");
        post.setHeader("Policy-Version", IntegrationManager.policyVersion);
        post.setHeader("Package-Name", this.context.getPackageName());
        // AppId is read from the appId field of the userInfo JSON kept in preferences.
        post.setHeader("AppId", JsonUtils.optString(PrefsUtils.getJson(this.context, "userInfo"), "appId"));
        // FileEntity reads the file while the request is sent, so the file must exist and stay
        // unchanged until execute returns.
        post.setEntity(new FileEntity(log, "application/gzip"));
        Logger.logInfo(this.context, "DotAnalytics.Https", "calling endpoint url " + url + " with POST data [" + log.toString() + "]");
        HttpResponse response = client.execute(post);

        int statusCode = HttpStatus.SC_NO_CONTENT;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
            String responseString = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;

            Logger.logInfo(this.context, "DotAnalytics.Https", "got result [" + statusCode + "] with data [" + responseString + "] for variable data transmition.");
            // The status handling matches postJson, but the error entry is keyed ErrorText(GZIP).
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ErrorText(GZIP)", response.getStatusLine().getReasonPhrase() + ":" + responseString + "[" + statusCode + "]");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.logError(this.context, "DotAnalytics.Https", jsonObject.toString());
            }
        } else {
            Logger.logInfo(this.context, "DotAnalytics.Https", "Empty Response: " + statusCode);
        }
        manager.shutdown();
        return statusCode;
    }

    @Override
    @SneakyThrows
    public int downloadPolicy(String url, String policyPath, String policyName, SSLSocketFactory sslSocketFactory) {
        if (IntegrationManager.getInstance(this.context).debug) {
            Logger.logInfo(this.context, "DotAnalytics.Https", "Attempting request to " + url);
        }
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(params, IntegrationManager.getInstance(this.context).connectTimeout);
        HttpConnectionParams.setSoTimeout(params, IntegrationManager.getInstance(this.context).socketTimeout);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        } catch (Exception e) {
            Logger.logException(this.context, "DotAnalytics.Https", "Register scheme error: ", e);
        }

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient client = new DefaultHttpClient(manager, params);
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/xml");
        post.setHeader("Connection", "close");
        post.setHeader("SDK-Version", "1.6.1");
        post.setHeader("Policy-Version", IntegrationManager.policyVersion);
        post.setHeader("Package-Name", this.context.getPackageName());

        // The POST carries no body, so only the headers, such as Policy-Version, reach the server.
        post.setEntity(null);
        Logger.logInfo(this.context, "DotAnalytics.Https", "calling endpoint url " + url + " with policy loading request.");
        HttpResponse response = client.execute(post);
        int statusCode = HttpStatus.SC_NO_CONTENT;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
            String responseString = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;

            if (statusCode == HttpStatus.SC_OK) {
                // The policy file is overwritten only on a 200 reply, so the old copy stays in
                // place after any failure. The stream is closed even if writing throws.
                FileOutputStream os = new FileOutputStream(policyPath + "/" + policyName);
                try {
                    // getBytes uses the platform default charset, which is UTF-8 on Android,
                    // matching how the reply was decoded.
                    os.write(responseString.getBytes());
                    os.flush();
                } finally {
                    os.close();
                }
            }

            Logger.logInfo(this.context, "DotAnalytics.Https", "got result [" + statusCode + "] with data [" + responseString + "] for fixed data transmition.");
            // A non-200 reply leaves the file untouched and is logged with the key ErrorText(XML).
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ErrorText(XML)", response.getStatusLine().getReasonPhrase() + ":" + responseString + "[" + statusCode + "]");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.logError(this.context, "DotAnalytics.Https", jsonObject.toString());
            }
        } else {
            Logger.logInfo(this.context, "DotAnalytics.Https", "Empty Response: " + statusCode);
        }
        manager.shutdown();
        return statusCode;
    }
}
