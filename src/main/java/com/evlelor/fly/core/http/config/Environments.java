/*
 * Builds the TLS setup for the HTTP clients from the platform's default trust store. config()
 * takes the first X509 trust manager the default factory offers, puts it into a TLS SSLContext,
 * and returns that manager together with the context's socket factory.
 */
package com.evlelor.fly.core.http.config;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings of the HTTP clients: the platform's default trust store.
 */
public class Environments {

    public static class Config {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    public static Config config() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            factory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            // No socket factory can be built without an X509 manager, so this fails at once.
            if (trustManager == null) {
                throw new IllegalStateException("no X509TrustManager");
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            Config config = new Config();
            config.trustManager = trustManager;
            config.sslSocketFactory = sslContext.getSocketFactory();
            return config;
        } catch (Exception e) {
            // Every checked failure is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
