/*
 * A ProxySelector that sends every URI through the one HTTP proxy set in the configuration,
 * reading host and port afresh on each call. select wraps getCorporateProxy in a one-element list.
 * A missing host or a port outside 1 to 65535 gives a direct connection, and connectFailed only
 * logs.
 */
package ch.hin.hinac2.config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorporateProxySelector extends ProxySelector {
	private static final Logger LOGGER = LoggerFactory.getLogger(CorporateProxySelector.class);
	private final Configuration configuration;

	/**
	 * Gives back the installed default only when it is an instance of this class, so callers get
	 * null both when no default is set and when another selector is installed.
	 */
	public static CorporateProxySelector defaultProxySelector() {
		ProxySelector proxySelector = ProxySelector.getDefault();
		if (proxySelector == null) {
			return null;
		}
		return (proxySelector instanceof CorporateProxySelector) ? (CorporateProxySelector) proxySelector : null;
	}

	public CorporateProxySelector(Configuration configuration) {
		this.configuration = configuration;
		LOGGER.info(".CorporateProxySelector() corporate-proxy config, host: '{}' port: '{}'", configuration.getConfig().getCorporateProxyHost(),
				configuration.getConfig().getCorporateProxyPort());
	}

	@Override
	public List<Proxy> select(URI uri) {
		Proxy proxy = getCorporateProxy();
		LOGGER.debug(".select({}) proxy-type: '{}', proxy-address: '{}'", uri, proxy.type(), proxy.address());
		return List.of(proxy);
	}

	public Proxy getCorporateProxy() {
		Proxy proxy = Proxy.NO_PROXY;
		try {
			String host = configuration.getConfig().getCorporateProxyHost();
			int port = configuration.getConfig().getCorporateProxyPort();

			// An empty or null host and a port such as 0 (turned into -1) both make the
			// InetSocketAddress constructor throw IllegalArgumentException, which the catch turns
			// into Proxy.NO_PROXY. A non-empty host is resolved when the address is built.
			host = "".equals(host) ? null : host;
			port = ( port > 0 && port <= 65535 ) ? port : -1;

			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		} catch (IllegalArgumentException ex) {
			// missing host or invalid port: fall back to no proxy
		}
		return proxy;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		LOGGER.error(".connectFailed() connection failed to uri: '{}' over socket: '{}', error-msg: '{}'", uri, sa, ioe.getMessage());
	}

}
