/*
 * Builds the runtime's default trust managers for TLS connections and turns the checked setup
 * exceptions into an IllegalStateException.
 */
package ch.hin.hinac2.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trusts the certificate authorities that ship with the bundled Java runtime.
 */
public class BundledTrustProvider implements TrustProvider {

    @Override
    public TrustManager[] getTrustManagers() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the JSSE factory load its default trust store: the
            // javax.net.ssl.trustStore property if set, otherwise the runtime's own CA file.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        }
        catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("Failed to load the bundled trust anchors", e);
        }
    }
}
