package ch.hin.hinac2.legacy.proxy.web;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.backend.HINSSLSocketFactory;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.proxy.BaseLegacyProxy;
import ch.hin.hinac2.legacy.proxy.ProxyException;
import ch.hin.hinac2.legacy.proxy.web.config.WebProxyConfigManager;
import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;
import ch.hin.hinac2.utils.BundledTrustProvider;
import ch.hin.hinac2.utils.TrustProvider;

import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local HTTP web proxy used for accessing HIN 1-way SSL web resources
 * transparently.
 */
public class WebProxy extends BaseLegacyProxy
		implements IdentityManager.AuthenticationListener, ClientCertificateAuthenticationProvider, WebProxyConfigManager.Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger(WebProxy.class);
	private final WebProxyConfigManager webProxyConfigManager;

	static {
		// Routes Netty's internal logging through SLF4J; done in a static block so it is set
		// before any LittleProxy or Netty class logs.
		InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
	}

	private final LittleProxyFiltersAdapter filtersAdapter;
	private DecisionGraph decisionGraph;
	private final String errorTemplateHtml;
	private final Executor delayedBarrierUnlockExecutor = Executors.newSingleThreadExecutor();
	private final Executor asyncExecutor = Executors.newSingleThreadExecutor();
	private final Executor logoutExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "proxy-logout-worker"));
	private LittleProxyServer proxyServer;
	private ResourceBundle i18nBundle;
	private TrustProvider trustProvider;

	public WebProxy(Configuration configuration, IdentityManager identityManager, WebProxyConfigManager webProxyConfigManager) {
		super(configuration, identityManager);

		// When the environment does not support the proxy, the final fields are set to null and
		// nothing else is built, so every other method must check isEnabled() before using them.
		if (!isEnabled()) {
			this.webProxyConfigManager = null;
			this.filtersAdapter = null;
			this.errorTemplateHtml = null;
			LOGGER.info("WebProxy is not enabled in this environment");
			return;
		}

		this.webProxyConfigManager = webProxyConfigManager;
		// initialize ResourceBundle for i18n strings
		if (Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage())) {
			this.i18nBundle = ResourceBundle.getBundle("LangStrings", new Locale("fr", "CH"));
			this.errorTemplateHtml = initErrorPageTemplate("/errorpage_template_fr.html");
		} else { // default locale de-CH
			this.i18nBundle = ResourceBundle.getBundle("LangStrings", new Locale("de", "CH"));
			this.errorTemplateHtml = initErrorPageTemplate("/errorpage_template_de.html");
		}

		trustProvider = new BundledTrustProvider();

		// load configuration for the globally configured environment
		final WebProxyConfig webProxyConfig = webProxyConfigManager.loadStoredConfig(configuration.getConfig().getHINEnv());
		final WebProxyConfigUtil configUtil = new WebProxyConfigUtil(webProxyConfig);
		this.decisionGraph = new DecisionGraph(configUtil);

		this.filtersAdapter = new LittleProxyFiltersAdapter(null, decisionGraph, this, identityManager, this.i18nBundle,
				this.errorTemplateHtml);
	}

	/**
	 * Initialize error page template HTML that is later served to user agents in
	 * case of exceptional conditions.
	 */
	private String initErrorPageTemplate(String templateFilename) {
		try {
			// getResourceAsStream returns null for a missing resource, which fails here with a
			// NullPointerException rather than the IllegalStateException below. The bytes are
			// decoded with the platform default charset.
			try (InputStream templateStream = LittleProxyFiltersAdapter.class.getResourceAsStream(templateFilename)) {
				byte[] bytes = templateStream.readAllBytes();
				return new String(bytes);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Failed to initialize error page template from resource: " + templateFilename, e);
		}
	}

	@Override
	public void start() throws ProxyException {
		if (!isEnabled()) {
			LOGGER.info("Web proxy disabled (not supported by environment)");
			return;
		}

		Config config = getConfiguration().getConfig();

		if (!config.getLegacy().isHttpProxyEnabled()) {
			LOGGER.info("Web proxy disabled by configuration");
			return;
		}

		int httpProxyPort = config.getLegacy().getHttpProxyPort();
		LOGGER.info("Starting web proxy on port {}", httpProxyPort);
		// The server is created anew on each start, so the decision graph passed here is whichever
		// applyProxyConfig set most recently.
		this.proxyServer = new LittleProxyServer(httpProxyPort, config.getLegacy().getHttpProxyMaxRequestSize(), this.filtersAdapter,
				decisionGraph);
		try {
			this.proxyServer.run();
			setStarted(true);
		} catch (RuntimeException e) {
			setStarted(false);

			// Only a bind failure is turned into a ProxyException with the port number; any other
			// runtime failure is rethrown unchanged. Either way, the listeners below are not
			// registered.
			if (e.getCause() instanceof BindException) {
				throw new ProxyException("Failed to start HTTP web proxy, port is already in use: " + httpProxyPort);
			} else {
				throw e;
			}
		}

		// register callback for listening on identity/authentication status changes
		getIdentityManager().addAuthenticationListener(this);
		// Listeners are registered only after a successful run, so stop() removes exactly what
		// start() added.
		this.webProxyConfigManager.addListener(this);
		// A restart (network settings saved) keeps the gateway of the identity that is logged in.
		getIdentityManager().getActiveIdentity().ifPresent(this::onIdentityActivated);

		LOGGER.info("Web proxy started");
	}

	@Override
	public synchronized void stop() {
		LOGGER.info("Stopping web proxy");

		// A proxy that is disabled or failed to start never set started, so this also keeps
		// proxyServer from being dereferenced while null.
		if (!isStarted()) {
			LOGGER.info("Web proxy already stopped");
			return;
		}

		// callback no longer needed
		getIdentityManager().removeAuthenticationListener(this);
		this.webProxyConfigManager.removeListener(this);

		this.proxyServer.stop(false);
		this.proxyServer = null;
		LOGGER.info("Web proxy stopped");
	}

	@Override
	public void onIdentityActivationPromptCancelled() {
		LOGGER.info("user cancelled identity activation prompt, disabling HIN GW chained proxy");

		// The gateway is disabled before the barrier is released, so waiting requests continue
		// without the 2-way SSL gateway instead of using a stale one.
		this.filtersAdapter.clearSessionCookie();
		this.filtersAdapter.setHinGwEnabled(false);
		this.proxyServer.disableHin2WaySslGateway();
		this.filtersAdapter.releaseAuthenticationBarrier();
	}

	@Override
	public void onIdentityLoggedOut(Identity identity) {
		LOGGER.info("identity logged out, disabling HIN GW chained proxy");

		this.filtersAdapter.setHinGwEnabled(false);

		// The cookie value is taken and cleared at once; it is only present if a session existed,
		// and only then is a server-side logout worth sending.
		final Optional<String> sessionCookieValueOpt = this.filtersAdapter.clearSessionCookie();
		if (sessionCookieValueOpt.isPresent()) {
			// server-side logout via HTTP user SSO cookie
			this.logoutExecutor.execute(() -> invalidateServerSession(sessionCookieValueOpt.get(), identity.getEnvironment()));
		}

		// Releasing the barrier after disabling the gateway keeps queued requests from being
		// routed through the logged-out identity.
		this.proxyServer.disableHin2WaySslGateway();
		this.filtersAdapter.releaseAuthenticationBarrier();

		// restart LittleProxy to clear connections that are still kept alive
		this.asyncExecutor.execute(() -> {
			// Apart from stop(); a proxy stopped in the meantime is not started again.
			synchronized (this) {
				if (this.proxyServer == null) {
					return;
				}
				LOGGER.debug("Restarting LittleProxy server to clear pooled connections");
				this.proxyServer.stop(false);
				this.proxyServer.run();
			}
		});
	}

	@Override
	public void onIdentityActivated(Identity identity) {
		// clear cached cookie
		this.filtersAdapter.clearSessionCookie();
		setupHinClientCertificateAuth(identity);
		// The new identity's environment can differ from the global one used in the constructor,
		// so the matching config is reloaded here.
		applyProxyConfig(identity.getEnvironment());
	}

	@Override
	public void onIdentityRenewed(Identity identity) {
		setupHinClientCertificateAuth(identity);
	}

	private void setupHinClientCertificateAuth(Identity identity) {
		final String hinGatewayHost = identity.getEnvironment().getHinGatewayHost();
		// The gateway host is "host" or "host:port"; without a port 443 is used, e.g.
		// "gw.example:8443" gives port 8443. A non-numeric port throws NumberFormatException.
		final String[] hostAndPort = hinGatewayHost.split(":");
		int port = 443;
		if (hostAndPort.length > 1) {
			port = Integer.parseInt(hostAndPort[1]);
		}

		LOGGER.info("Activating HIN gateway for identity {}: {}", hinGatewayHost, identity.getHinId());
		// add new HIN gateway chained proxy with the new identity
		this.proxyServer
				.setHin2WaySslGateway(new HinGatewayChainedProxyAdapter(new InetSocketAddress(hostAndPort[0], port), identity, trustProvider));

		// enable HIN GW in local filters adapter
		filtersAdapter.setHinGwEnabled(true);

		LOGGER.info("HIN GW adapter setup completed, releasing HIN GW semaphore");
		// release the barrier asynchronously on a separate worker thread
		delayedBarrierUnlockExecutor.execute(() -> filtersAdapter.releaseAuthenticationBarrier());
	}

	/**
	 * In case a client certificate was requested by the
	 * {@link HinGatewayChainedProxyAdapter} - e.g. because of a pending client
	 * request - check if we can set it in {@link HinGatewayChainedProxyAdapter}
	 * (asap) and if the client application can be asked for a password.
	 *
	 * @return If true, the setup is running or will continue as soon as the
	 *         password dialog has been answered. If false, the client certificate
	 *         setup call should be ignored.
	 */
	@Override
	public boolean requestClientCertificate() {
		final Optional<Identity> activeIdentity = getIdentityManager().getActiveIdentity();

		if (activeIdentity.isEmpty()) {
			LOGGER.info("pending requests for HIN GW adapter, no identity available, triggering password prompt");
			// With no active identity, the result of the prompt is returned as is; a false result
			// tells the caller to ignore the certificate request.
			return getIdentityManager().promptForActivation(AuthenticationSource.WEB_PROXY);
		} else {
			LOGGER.debug("pending requests for HIN GW adapter, starting setup");
			setupHinClientCertificateAuth(activeIdentity.get());
		}

		return true;
	}

	/**
	 * Loads the proxy configuration for the given environment from the
	 * {@link WebProxyConfigManager} and makes it the active one.
	 *
	 * @param environment
	 *            the environment to load the configuration for
	 */
	private void applyProxyConfig(HINEnv environment) {
		WebProxyConfig webProxyConfig = webProxyConfigManager.loadStoredConfig(environment);
		WebProxyConfigUtil configUtil = new WebProxyConfigUtil(webProxyConfig);
		// The field is replaced, not mutated, so a server still holding the old graph keeps a
		// consistent one until setDecisionGraph runs.
		this.decisionGraph = new DecisionGraph(configUtil);
		LOGGER.info("Using web proxy configuration for env: {}", environment);

		// update graph in server
		if (this.proxyServer != null) {
			this.proxyServer.setDecisionGraph(this.decisionGraph);
		}
	}

	/**
	 * Implementation of the observer from {@link WebProxyConfigManager}
	 */
	@Override
	public void onConfigUpdated() {
		final Optional<Identity> activeIdentity = getIdentityManager().getActiveIdentity();
		HINEnv environment;
		// The active identity's environment takes precedence over the global one, matching
		// onIdentityActivated.
		if (activeIdentity.isPresent()) {
			environment = activeIdentity.get().getEnvironment();
		} else {
			// currently no identity active/available: fall back to current global
			// environment config
			environment = getConfiguration().getConfig().getHINEnv();
		}

		LOGGER.info("Web proxy config update notification received, activating new config for environment: {}", environment);
		applyProxyConfig(environment);
	}

	/**
	 * Invalidates a (webproxy) server-side session.
	 */
	private void invalidateServerSession(String sessionCookieValue, HINEnv env) {
		try {
			URL proxyLogoutUrl = env.getProxyLogoutUrl();

			// check if this environment supports server session logout
			if (proxyLogoutUrl == null) {
				LOGGER.debug("Skipping server-side logout (no logout URL defined for environment: {})", env);
				return;
			}

			HttpsURLConnection connection = (HttpsURLConnection) proxyLogoutUrl.openConnection();
			// Uses the HIN socket factory instead of the JVM default, so the HIN trust settings
			// apply to this connection.
			connection.setSSLSocketFactory(new HINSSLSocketFactory());
			connection.setRequestProperty("User-Agent", Version.getUserAgent());
			connection.setConnectTimeout(WebProxyConfigUtil.LOGOUT_CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(WebProxyConfigUtil.LOGOUT_READ_TIMEOUT_MILLIS);
			// set session cookie
			connection.setRequestProperty(WebProxyConfigUtil.HTTP_HEADER_NAME_COOKIE,
					String.format("%s=%s", WebProxyConfigUtil.SECURE_HTTP_SESSION_COOKIE_NAME, sessionCookieValue));

			LOGGER.info(">>> {} {}", connection.getRequestMethod(), connection.getURL());
			// getResponseCode sends the request; the status is only logged, and I/O failures are
			// only warned about, so logout never throws.
			int statusCode = connection.getResponseCode();
			LOGGER.info("<<< {} {} {}", connection.getRequestMethod(), connection.getURL(), statusCode);
			connection.disconnect();
			// TODO check statusCode
		} catch (IOException e) {
			LOGGER.warn("Failed to log out server session", e);
		}
	}

}
