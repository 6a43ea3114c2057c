package ch.hin.hinac2.legacy.proxy.web;

import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.utils.TrustProvider;

import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.littleshoot.proxy.ChainedProxyAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ChainedProxyAdapter and uses provided config to create an SSL engine.
 */
public class HinGatewayChainedProxyAdapter extends ChainedProxyAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(HinGatewayChainedProxyAdapter.class);
  private final InetSocketAddress socketAddress;
  private final Identity identity;
  private final TrustProvider trustProvider;

  /**
   * Creates a new instance with given address, configuration and trust provider
   * 
   * @param socketAddress
   *          the socket address of the proxy, must not be null
   * @param identity
   *          hin identity configuration
   * @param trustProvider
   *          trust provider implementation to select which trust managers to use, must not be null.
   */
  HinGatewayChainedProxyAdapter(final InetSocketAddress socketAddress, final Identity identity,
      final TrustProvider trustProvider) {
    this.socketAddress = socketAddress;
    this.identity = identity;
    this.trustProvider = trustProvider;
  }

  /**
   * Return the socket address
   */
  @Override
  public InetSocketAddress getChainedProxyAddress() {
    return this.socketAddress;
  }

  /**
   * Returns true
   */
  @Override
  public boolean requiresEncryption() {
    // The gateway connection is always wrapped in TLS through newSslEngine.
    return true;
  }

  /**
   * Create a new client mode {@link SSLEngine} for this proxy using the identity's client certificate.
   * 
   * @return the newly created ssl engine
   */
  @Override
  public SSLEngine newSslEngine() {

    try {
      LOGGER.debug( "Creating new SSL engine for identity: {}", this.identity.getHinId());
      // Checked exceptions become IllegalStateException because the overridden method cannot
      // declare them.
      return createHINAuthSSLEngine(this.identity);

    } catch (Exception e) {
        LOGGER.error( "Failed to create SSL engine" , e);
      throw new IllegalStateException(
          "SSL Engine creation failed, " + "msg: " + e.getLocalizedMessage(), e);
    }
  }

    /**
     * Create a new client mode {@link SSLEngine} for this proxy using the identity's client certificate.
     * 
     * @return the newly created ssl engine
     */
    @Override
    public SSLEngine newSslEngine(final String remoteAddress, final int remotePort) {

        try {
          LOGGER.debug( "Creating new SSL engine for identity: {}, peerHost {}, peerPort: {}", this.identity.getHinId(), remoteAddress, remotePort);
          // The peer host and port are only logged, so the engine is created without peer
          // information and no hostname-based session reuse happens.
          return createHINAuthSSLEngine(this.identity);

        } catch (Exception e) {
            LOGGER.error( "Failed to create SSL engine" , e);
            throw new IllegalStateException( "creating ssl engine failed", e);
        }
    }

    @Override
  public void connectionSucceeded() {
    LOGGER.debug( "HIN GW Connection succeeded" );
  }

  @Override
  public void connectionFailed(final Throwable cause) {
    LOGGER.warn( "HIN GW Connection failed" , cause );
  }

  @Override
  public void disconnected() {
    LOGGER.debug( "HIN GW Connection disconnected" );
  }

  /**
   * Creates the SSLEngine Based on config
   * 
   * @return the SSL engine
   */
  SSLEngine createHINAuthSSLEngine(final Identity identity) throws NoSuchAlgorithmException, KeyManagementException,
  UnrecoverableKeyException, KeyStoreException {

    // A fresh key manager and context are built on every call, so each connection reads the
    // identity's current keystore.
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    //Load the key
    KeyStore clientCertKeystore = identity.getCredentials().getClientCertKeystore();
    // The HIN id is used as the key password, so the keystore key must be protected with that id.
    kmf.init(clientCertKeystore, identity.getHinId().toCharArray());
      // The certificate is looked up only for logging under the alias "default"; the key manager
      // can still choose a different alias.
      Certificate certificate = clientCertKeystore.getCertificate("default");
      if ( certificate instanceof  X509Certificate) {
          LOGGER.debug( "Using client certificate: {}", ((X509Certificate)certificate).getSubjectDN());
      }

    //Create SSLContext
    final SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(
            //KeyManagers
            kmf.getKeyManagers(),
            //TrustManagers from provider implementation
            this.trustProvider.getTrustManagers(),
            //SecureRandom
            null);

    final SSLEngine engine = sslContext.createSSLEngine();
    // Client mode is needed because this side opens the connection to the gateway and presents the
    // client certificate.
    engine.setUseClientMode(true);

    return engine;
  }
  
}
