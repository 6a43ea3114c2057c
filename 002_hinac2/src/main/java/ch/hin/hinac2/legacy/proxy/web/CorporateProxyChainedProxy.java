package ch.hin.hinac2.legacy.proxy.web;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.littleshoot.proxy.ChainedProxyAdapter;

/**
 * This wraps a corporate proxy (in --> out) by implementing ChainedProxy, meaning: this is a proxy which is housed further upstream (=deeper) In the
 * pipeline than the default / normal proxies like http filters etc.
 */
public class CorporateProxyChainedProxy extends ChainedProxyAdapter {

  private final InetSocketAddress address;

  /**
   * Create a new proxy instance to the given corporate proxy instance
   */
  public CorporateProxyChainedProxy(final Proxy proxy) {
    // The cast requires the corporate proxy to have an InetSocketAddress. Proxy.NO_PROXY has a
    // null address and would leave the chained address null.
    this.address = (InetSocketAddress) proxy.address();
  }

  /**
   * Return the corporate proxy address
   */
  @Override
  public InetSocketAddress getChainedProxyAddress() {
    return this.address;
  }
}
