/*
 * Builds client-mode TLS engines for the connection to the mail entry server. The key manager is
 * loaded from the identity's client certificate keystore, unlocked with its HIN id, and the caller
 * supplies the trust managers. Given a peer host, the engine also checks that the server
 * certificate matches that host; the shorter overload passes no host and skips that check.
 */
package ch.hin.hinac2.legacy.proxy.mail;

import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.utils.X509Util;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailEntrySSLUtil {

    private final static Logger LOGGER = LoggerFactory.getLogger(MailEntrySSLUtil.class);

    static SSLEngine createSSLEngine(final Identity inIdentity, TrustManager[] trustManagers) {
        // A null host and port -1 produce an engine without peer information and without hostname
        // checking.
        return createSSLEngine(inIdentity, trustManagers, null, -1);
    }

    static SSLEngine createSSLEngine(final Identity inIdentity, TrustManager[] trustManagers,
                                     String peerHost, int peerPort) {
        try {
            // setup key managers
            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keystore = inIdentity.getCredentials().getClientCertKeystore();
            // The HIN id serves as the key password when the key manager reads the keystore.
            keyManagerFactory.init(keystore, inIdentity.getHinId().toCharArray());

            // setup SSL context
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(),
                    trustManagers, null);
            SSLEngine sslEngine = peerHost != null
                    ? sslContext.createSSLEngine(peerHost, peerPort)
                    : sslContext.createSSLEngine();
            sslEngine.setUseClientMode(true);
            if (peerHost != null) {
                // verify that the server certificate matches the mail entry host
                SSLParameters sslParameters = sslEngine.getSSLParameters();
                // The HTTPS algorithm makes the handshake fail when the server certificate does
                // not name peerHost.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslEngine.setSSLParameters(sslParameters);
            }

            // log configured client certificates
            Set<X509Certificate> x509Certificates = X509Util.getX509Certificates(keystore);
            x509Certificates.forEach(
                    x509Certificate -> LOGGER.debug("Found certificate for subject: " + x509Certificate.getSubjectDN()));
            // A keystore without an X509 certificate is rejected; this exception is caught below
            // and wrapped in a further IllegalStateException.
            if (x509Certificates.isEmpty()) {
                throw new IllegalStateException("Keystore does not contain an X509 certificate");
            }
            // restrict cipher suites
            sslEngine.setEnabledCipherSuites(new String[]{
                    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",

                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",

                    "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256"
            });
            return sslEngine;
        } catch (Exception e) {
            // Every failure, checked or unchecked, reaches the caller as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
