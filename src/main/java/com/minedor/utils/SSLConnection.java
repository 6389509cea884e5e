/*
 * Installs process-wide defaults for HttpsURLConnection. The socket factory comes from an "SSL"
 * context initialised with the platform's default trust managers, and the hostname verifier is the
 * default captured when this class loaded. Both values are held in static fields, so each
 * allowAllSSL call reinstates the same snapshot.
 */
package com.minedor.utils;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLConnection {
    private static final TrustManager[] trustAllCerts = defaultTrustManagers();

    private static final HostnameVerifier allHostsValid = HttpsURLConnection.getDefaultHostnameVerifier();

    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system default trust store.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            e.printStackTrace();
            // If this returns null, SSLContext.init falls back to the installed default trust
            // managers.
            return null;
        }
    }

    public static void allowAllSSL() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Reinstates the verifier captured at class load, replacing any default set since
            // then.
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
