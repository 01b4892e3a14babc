/*
 * Trust strategy for Apache HttpClient's SSL setup whose isTrusted returns true for every
 * certificate chain and auth type, shared through one instance.
 */
package de.welvenor.enactment.system;

import java.security.cert.X509Certificate;

import org.apache.http.ssl.TrustStrategy;

public final class TrustAllStrategy implements TrustStrategy {
    public static final TrustStrategy INSTANCE = new TrustAllStrategy();

    private TrustAllStrategy() {
        super();
    }

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) {
        return true;
    }
}
