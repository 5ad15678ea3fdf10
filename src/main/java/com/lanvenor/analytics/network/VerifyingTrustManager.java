/*
 * Adapts the platform X509 trust manager for a trust store into the trust manager that
 * VerifyingSocketFactory installs in its TLS context.
 */
package com.lanvenor.analytics.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates certificate checks to the platform trust manager built from the given trust store
 * (the system default when the store is null).
 */
class VerifyingTrustManager implements X509TrustManager {
    final VerifyingSocketFactory socketFactory;
    private final X509TrustManager defaultTrustManager;

    VerifyingTrustManager(VerifyingSocketFactory socketFactory, KeyStore truststore)
            throws NoSuchAlgorithmException, KeyStoreException {
        this.socketFactory = socketFactory;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(truststore);
        // The first X509TrustManager the factory offers is kept. If none is offered, construction
        // fails with KeyStoreException, which the VerifyingSocketFactory constructor passes on.
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        if (found == null) {
            throw new KeyStoreException("No X509TrustManager available");
        }
        this.defaultTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // A CertificateException from the platform manager propagates and aborts the TLS
        // handshake, so only chains the trust store accepts get through.
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports the accepted issuers exactly as the platform manager lists them.
        return defaultTrustManager.getAcceptedIssuers();
    }
}
