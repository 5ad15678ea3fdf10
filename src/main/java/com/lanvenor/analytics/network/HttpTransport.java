package com.lanvenor.analytics.network;

import java.io.File;

import org.apache.http.conn.ssl.SSLSocketFactory;

public abstract interface HttpTransport {
    public abstract boolean isOnline();

    public abstract boolean isWifiOnline();

    /**
     * Each post returns the HTTP status code; 204 signals that no response object came back.
     */
    public abstract int postJson(String urlStr, String json,
                                 SSLSocketFactory sslSocketFactory) ;

    public abstract int postGzip(String urlStr, File log, SSLSocketFactory sslSocketFactory);

    public abstract int downloadPolicy(String urlStr, String policyPath, String policyName, SSLSocketFactory sslSocketFactory);

    /**
     * The code is never set in the code shown, so getCode returns 0.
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
