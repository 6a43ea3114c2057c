/*
 * Shared base for legacy proxies: it keeps the configuration and identity manager given at
 * construction, plus a started flag that subclasses set through setStarted and callers read
 * through isStarted.
 */
package ch.hin.hinac2.legacy.proxy;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;

public abstract class BaseLegacyProxy implements LegacyProxy {

    private final Configuration configuration;

    private final IdentityManager identityManager;

    /**
     * Stays false until a subclass marks a successful start.
     */
    private boolean started;

    public BaseLegacyProxy(Configuration configuration, IdentityManager identityManager) {
        this.configuration = configuration;
        this.identityManager = identityManager;
    }

    protected Configuration getConfiguration() {
        return configuration;
    }

    protected IdentityManager getIdentityManager() {
        return identityManager;
    }

    public boolean isStarted() {
        return started;
    }

    protected void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Evaluated from the configuration on every call rather than cached at construction.
     */
    protected boolean isEnabled() {
        return this.configuration.getConfig().getHINEnv().isLegacyProxiesSupported();
    }
}
