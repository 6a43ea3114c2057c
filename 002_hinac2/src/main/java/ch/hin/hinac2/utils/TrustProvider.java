package ch.hin.hinac2.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Supplies the trust managers for the client's TLS connections.
 */
public interface TrustProvider {

    TrustManager[] getTrustManagers();

    /**
     * Trusts every server certificate; only for environments whose TLS trust is disabled.
     */
    static TrustProvider trustAll() {
        // One shared manager whose checks never throw, so every chain passes.
        final TrustManager[] trustManagers = { new X509TrustManager() {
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
        } };
        // Each call returns this same array.
        return () -> trustManagers;
    }
}
