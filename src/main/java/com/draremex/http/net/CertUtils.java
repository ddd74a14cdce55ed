/*
 * Applies SSLSettings to an OkHttp builder, either by installing a socket factory built from a
 * single trust manager or by leaving the builder unchanged.
 */
package com.draremex.http.net;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CertUtils {

    // Sets the client's TLS as the settings say; without certificate checks any certificate and host pass.
    protected static void applySslSettings(OkHttpClient.Builder builder, SSLSettings settings)
            throws GeneralSecurityException {
        // With checking on and no trust manager given, this returns without changes, so the
        // builder keeps its default TLS setup.
        if (settings.checkCertificates && settings.trustManager == null) return;
        // With checking off, the manager accepts every chain and lists no issuers. With checking
        // on, the supplied manager is used. Either way the same manager goes to the SSL context
        // and to the builder.
        X509TrustManager trustManager = settings.checkCertificates ? settings.trustManager : new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        builder.sslSocketFactory(context.getSocketFactory(), trustManager);
        if (!settings.checkCertificates) {
            // The host check is replaced only when certificate checks are off. With a supplied
            // trust manager, OkHttp's own hostname verification stays in place.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
    }
}
