/*
 * Declares the network operations the analytics code relies on: two connectivity checks, a JSON
 * post, a gzip file upload and a policy download.
 */
package com.lanvenor.analytics.network;

import java.io.File;
import java.io.IOException;

import org.apache.http.conn.ssl.SSLSocketFactory;

public abstract interface HttpTransport {
    public abstract boolean isOnline();

    public abstract boolean isWifiOnline();

    /**
     * Each transfer method takes the SSL socket factory used for https URLs and returns the HTTP
     * status code of the reply.
     */
    public abstract int postJson(String urlStr, String json,
                                 SSLSocketFactory sslSocketFactory) throws IOException;

    public abstract int postGzip(String urlStr, File log, SSLSocketFactory sslSocketFactory) throws IOException;

    public abstract int downloadPolicy(String urlStr, String policyPath, String policyName, SSLSocketFactory sslSocketFactory) throws IOException;

    /**
     * The code is never set, so getCode returns 0.
     */
    public static class TransportException
            extends Exception {
        private int code;

        public int getCode()
        {
            return this.code;
        }
    }
}
