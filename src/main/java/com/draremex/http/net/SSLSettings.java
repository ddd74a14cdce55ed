package com.draremex.http.net;

import javax.net.ssl.X509TrustManager;

/**
 * How a client checks the server's certificate: with checkCertificates false every certificate
 * is accepted; otherwise the given trust manager (null: the system's) decides.
 */
public class SSLSettings {

    final boolean checkCertificates;
    final X509TrustManager trustManager;

    public SSLSettings(boolean checkCertificates, X509TrustManager trustManager) {
        this.checkCertificates = checkCertificates;
        this.trustManager = trustManager;
    }
}
