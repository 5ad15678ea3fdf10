/*
 * One shared client that posts a text body over HttpURLConnection and reads the reply as text. The
 * body is encoded and the reply decoded with the same charset name, and the connection is
 * disconnected in finally whether the call returns or throws. A status other than 200 surfaces as
 * HttpStatusException carrying that status, so callers can tell it from other IOExceptions.
 */
package com.lanvenor.autoupdater.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

    private static final HttpClient sInstance = new HttpClient();

    public static HttpClient getInstance() {
        return sInstance;
    }

    /**
     * Posts the body and returns the response body on 200; any other status throws HttpStatusException.
     */
    public String post(Context context, String url, String body, String charset, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each limit is 10,000 ms; a connect or a read that stalls longer throws
            // SocketTimeoutException, which is an IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Headers must be set before getOutputStream connects, because setting a request
            // property after connecting throws IllegalStateException.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            // An unknown charset name throws UnsupportedEncodingException, an IOException, before
            // the body is written.
            out.write(body.getBytes(charset));
            out.close();
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int length;
            while ((length = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, length);
            }
            in.close();
            return buffer.toString(charset);
        } finally {
            conn.disconnect();
        }
    }

    public static class HttpStatusException extends HttpUtils.HttpException {
        private final int statusCode;

        public HttpStatusException(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
