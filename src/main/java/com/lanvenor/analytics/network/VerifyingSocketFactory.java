/*
 * Gives the Apache https scheme sockets made from its own TLS context, whose certificate checks go
 * to a VerifyingTrustManager built over the given trust store.
 */
package com.lanvenor.analytics.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class VerifyingSocketFactory extends SSLSocketFactory {
    /**
     * Set once in the constructor, and both createSocket overloads draw their sockets from it.
     */
    SSLContext sslContext = null;

    public VerifyingSocketFactory(KeyStore truststore)
            throws KeyManagementException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableKeyException {
        super(truststore);

        VerifyingTrustManager tm = new VerifyingTrustManager(this, truststore);

        sslContext = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered. A null random source lets the
        // platform pick its default.
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // The host is checked against the certificate, as the parent does for a layered socket.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context, so its certificate checks match
        // those of the layered overload.
        return sslContext.getSocketFactory().createSocket();
    }
}
