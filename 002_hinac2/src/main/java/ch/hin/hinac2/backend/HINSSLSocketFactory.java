/*
 * Wraps a TLS socket factory built from an SSLContext that uses either the given trust provider or
 * the bundled one, and restricts every SSLSocket it creates to TLSv1.2 and two AES-256-GCM SHA-384
 * cipher suites. Each createSocket overload delegates to the wrapped factory and passes the result
 * through hardenSSLSocket, so callers never get an SSL socket with the platform's wider defaults.
 * The same cipher list is reported as both the default and the supported suites.
 */
package ch.hin.hinac2.backend;

import ch.hin.hinac2.utils.BundledTrustProvider;
import ch.hin.hinac2.utils.TrustProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HINSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory wrapped;

    /**
     * Enabled on each socket in hardenSSLSocket; the context name below only selects the
     * SSLContext, so this array is what pins the handshake version.
     */
    private final static String[] supportedProtocolVersions = {"TLSv1.2"};
    private final static String[] supportedCipherSuites = {
            // Component "ECDHE": Ephemeral Elliptic Curve Diffie-Hellman key exchange ensures forward secrecy (and is fast)
            // Component "RSA": We use RSA for authentication
            // Component "GCM": Galois/Counter Mode is an authenticated encryption algorithm
            // Component "SHA384": Use SHA-384 as part of the key exchange protocol
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    };

    private final static String sslContextName = "TLSv1.2";

    /**
     * Trust decisions come from the given provider's trust managers; checked setup failures are
     * rethrown as IllegalStateException, so construction either yields a usable factory or fails
     * unchecked.
     */
    public HINSSLSocketFactory(TrustProvider trustProvider) {
        try {
            SSLContext sslContext = SSLContext.getInstance(sslContextName);
            sslContext.init(null, trustProvider.getTrustManagers(), new SecureRandom());
            wrapped = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same setup as the other constructor, but trusting only what BundledTrustProvider supplies.
     */
    public HINSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance(sslContextName);
            sslContext.init(null, new BundledTrustProvider().getTrustManagers(), new SecureRandom());
            wrapped = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return supportedCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return supportedCipherSuites;
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return hardenSSLSocket(wrapped.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return hardenSSLSocket(wrapped.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException, UnknownHostException {
        return hardenSSLSocket(wrapped.createSocket(host, port, localAddr, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return hardenSSLSocket(wrapped.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return hardenSSLSocket(wrapped.createSocket(host, port, localHost, localPort));
    }

    /**
     * Non-SSL sockets are returned unchanged; for SSL sockets the suites and protocols are set
     * right after creation, before the caller can start a handshake.
     */
    private Socket hardenSSLSocket(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledCipherSuites(supportedCipherSuites);
            ((SSLSocket) socket).setEnabledProtocols(supportedProtocolVersions);
        }
        return socket;
    }

}
