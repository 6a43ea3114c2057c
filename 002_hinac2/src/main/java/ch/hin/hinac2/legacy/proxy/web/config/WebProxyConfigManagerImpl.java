/*
 * Serves the web proxy configuration and keeps the stored copies current. loadStoredConfig asks
 * the stored loader first and the bundled loader second. A single daemon thread runs refreshConfig
 * 10 seconds after start and then one hour after each run finishes. Each run downloads the PROD
 * and PREPROD configurations over HTTPS, writes changed bytes through the repository into the
 * runtime directory that the default stored loader reads, and notifies every listener if either
 * environment changed. If the configured environment does not support legacy proxies, the loaders
 * stay null, loading returns null and refreshes do nothing.
 */
package ch.hin.hinac2.legacy.proxy.web.config;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.backend.HINSSLSocketFactory;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.legacy.proxy.ProxyException;
import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebProxyConfigManagerImpl implements WebProxyConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebProxyConfigManagerImpl.class);
    private static final long INITIAL_UPDATE_CHECK_DELAY_SECS = 10;
    /**
     * With a fixed delay, the next check starts 3600 seconds after the previous one ends, so
     * checks never overlap.
     */
    private static final long PERIODIC_UPDATE_CHECK_DELAY_SECS = 60 * 60; // update check once an hour

    protected final WebProxyConfigLoader defaultLoader;
    protected final WebProxyConfigLoader fallbackLoader;
    /**
     * Copy-on-write, as refreshConfig iterates it on the background thread while callers add and
     * remove listeners.
     */
    private final List<Listener> listeners;
    /**
     * Read once from the environment at construction. It gates loadStoredConfig and refreshConfig,
     * which are the only users of the loaders and the socket factory.
     */
    private final boolean enabled;
    private final WebProxyConfigRepository repository;

    /**
     * Assigned only when enabled and left null otherwise, which is why it is not final.
     */
    private HINSSLSocketFactory socketFactory;

    /**
     * The daemon thread does not keep the JVM alive. Because there is only one thread, refreshes
     * never run at the same time as each other.
     */
    private final ScheduledExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.setName("bg-webproxyconfig-updater");
        return t;
    });

    public WebProxyConfigManagerImpl(Configuration aConfiguration) {
        this(aConfiguration, new StoredWebProxyConfigLoader(aConfiguration), new BundledWebProxyConfigLoader(aConfiguration));
    }

    /**
     * Takes both loaders as parameters instead of building them; the public constructor passes a
     * stored and a bundled loader. When disabled, the given loaders are not kept.
     */
    WebProxyConfigManagerImpl(Configuration aConfiguration, WebProxyConfigLoader storedConfigLoader, WebProxyConfigLoader bundledConfigLoader) {
        listeners = new CopyOnWriteArrayList<>();
        repository = new WebProxyConfigRepository();
        var env = aConfiguration.getConfig().getHINEnv();
        this.enabled = env.isLegacyProxiesSupported();
        if (this.enabled) {
            LOGGER.info("Initializing proxy config loaders with environment: {}", env);
            this.defaultLoader = storedConfigLoader;
            this.fallbackLoader = bundledConfigLoader;
            socketFactory = new HINSSLSocketFactory();
        } else {
            LOGGER.info("Legacy proxies not supported in environment {}, skipping initialization", env);
            this.defaultLoader = null;
            this.fallbackLoader = null;
        }
    }

    @Override
    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public WebProxyConfig loadStoredConfig(HINEnv env) {
        if (!enabled) {
            return null;
        }
        // A null here means no usable version-specific or default file, and it triggers the
        // fallback. With the default bundled loader, any environment other than PROD or PREPROD
        // then throws IllegalStateException.
        WebProxyConfig config = defaultLoader.loadConfiguration(env);
        String source = "STORED";
        if (config == null) {
            config = fallbackLoader.loadConfiguration(env);
            source = "BUNDLED";
        }
        LOGGER.info("Loaded web proxy config for environment {} from source: {}", env, source);
        return config;
    }

    private void refreshConfig() {
        if (!enabled) {
            LOGGER.info("Skipping proxy config refresh (not enabled)");
            return;
        }
        LOGGER.info("Started web proxy configuration update check");
        // Both environments are checked on every run, whatever the configured one is. Both results
        // are computed before the ||, so a PROD failure, which comes back as false, does not skip
        // PREPROD.
        boolean isNewProductionConfig = fetchLatestConfiguration(HINEnv.PROD);
        boolean isNewPreprodConfig = fetchLatestConfiguration(HINEnv.PREPROD);
        if (isNewProductionConfig || isNewPreprodConfig) {
            LOGGER.info("New web proxy config received (PROD: {}, PREPROD: {}), informing listeners", isNewProductionConfig, isNewPreprodConfig);
            // Listeners run on the background thread, and the copy-on-write list lets other
            // threads add or remove listeners during this loop. An exception thrown by a listener
            // leaves the task, and the scheduled executor then cancels all later runs.
            this.listeners.forEach(WebProxyConfigManager.Listener::onConfigUpdated);
        } else {
            LOGGER.info("Web proxy config is up-to-date");
        }
    }

    @Override
    public void startPeriodicConfigurationUpdate() {
        LOGGER.info("Starting web proxy configuration updater in background");
        // The first check runs 10 seconds after this call. Each call adds another independent
        // schedule on the same single thread.
        backgroundExecutor.scheduleWithFixedDelay(this::refreshConfig, INITIAL_UPDATE_CHECK_DELAY_SECS, PERIODIC_UPDATE_CHECK_DELAY_SECS, TimeUnit.SECONDS);
    }

    @Override
    public void stopPeriodicConfigurationUpdate() {
        LOGGER.info("Stopping web proxy configuration updater");
        // shutdownNow interrupts a running check and drops pending runs. The executor then rejects
        // new tasks, so calling start again on this instance throws RejectedExecutionException.
        backgroundExecutor.shutdownNow();
    }

    private boolean fetchLatestConfiguration(HINEnv env) {
        try {
            var currentVersion = Version.getDisplayVersion();
            // version-specific config...
            var url = env.getVersionSpecificProxyConfigurationURL(currentVersion);
            LOGGER.info("Attempting to fetch version-specific proxy config for {} from URL: {}", env, url);
            HttpsURLConnection secureConnection = (HttpsURLConnection) url.openConnection();
            // The factory must be set before getResponseCode, which opens the connection. The
            // logged method is the connection's default, GET.
            secureConnection.setSSLSocketFactory(socketFactory);
            LOGGER.info(">>> {} {}", secureConnection.getRequestMethod(), url);
            var responseCode = secureConnection.getResponseCode();
            LOGGER.info("<<< {} {} {}", secureConnection.getRequestMethod(), url, responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (var in = secureConnection.getInputStream()) {
                    // The result is true only when the repository wrote new bytes. Unparseable or
                    // unchanged content gives false, so listeners are not notified for an
                    // identical download.
                    return repository.createOrUpdateConfiguration(in.readAllBytes(), env, currentVersion);
                }
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                LOGGER.info("No version-specific proxy config for {} found, fetching default config", env);
                // delete a stale version-specific config file, it no longer exists on the server
                repository.deleteConfiguration(env, currentVersion);

                // ...fallback to generic config if there's no version-specific config
                url = env.getDefaultProxyConfigurationURL();
                // A second connection fetches the default URL. Its body is stored under a null
                // version, the default file, which the stored loader reads now that the version
                // file is deleted.
                secureConnection = (HttpsURLConnection) url.openConnection();
                secureConnection.setSSLSocketFactory(socketFactory);
                LOGGER.info(">>> {} {}", secureConnection.getRequestMethod(), url);
                responseCode = secureConnection.getResponseCode();
                LOGGER.info("<<< {} {} {}", secureConnection.getRequestMethod(), url, responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (var in = secureConnection.getInputStream()) {
                        return repository.createOrUpdateConfiguration(in.readAllBytes(), env, null);
                    }
                } else {
                    // Any non-200 status from the default URL, 404 included, becomes a
                    // ProxyException that is caught below. Apart from the version file already
                    // deleted, the files on disk stay unchanged.
                    throw new ProxyException("Proxy configuration fetch from URL " + url + " failed with unexpected HTTP response code " + responseCode);
                }
            } else {
                // Statuses other than 200 and 404, for example 500, leave the version-specific
                // file in place, while a 404 deletes it.
                throw new ProxyException("Proxy configuration fetch failed, unexpected HTTP response code: " + responseCode);
            }
        } catch (IOException | ProxyException e) {
            LOGGER.warn("Proxy configuration fetch failed, will retry later", e);
            return false;
        }
    }
}
