package ch.hin.hinac2.macos.systemproxy;

import ch.hin.hinac2.macos.systemproxy.script.ProxySettingsHelperScript;
import ch.hin.hinac2.utils.StringUtils;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies and reverts the HTTP proxy through the helper script. It refuses to act when
 * auto-discovery or an authenticated proxy is in use.
 */
final class MacProxySettingsWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MacProxySettingsWriter.class);

    private ProxySettingsHelperScript helperScript;

    public MacProxySettingsWriter(ProxySettingsHelperScript helperScript) {
        this.helperScript = helperScript;
    }

    /**
     * The checks come before any change, so a refused call leaves the system untouched. If
     * disabling PAC succeeds but setting the proxy fails, PAC stays off.
     */
    public void setProxySettings(MacProxySettings settings, String proxyServer, String proxyPort) throws IOException {
        if (settings.isProxyAutoDiscoveryEnabled()) {
            throw new IOException("Cannot change proxy settings: Proxy auto-discovery is enabled");
        }

        if (settings.isHttpProxyEnabled() && settings.isHttpProxyAuthenticationEnabled()) {
            throw new IOException("Cannot change proxy settings: HTTP proxy authentication is enabled");
        }

        // Temporarily disable the proxy auto-configuration
        if (settings.isProxyAutoConfigEnabled()) {
            try {
                helperScript.disableAutoProxy(settings.getServiceName());
            } catch (IOException e) {
                throw new IOException("Could not disable the proxy auto-configuration, please disable it manually", e);
            }
        }

        helperScript.setHttpProxy(settings.getServiceName(), proxyServer, proxyPort, true);
    }

    /**
     * Restores only if the current proxy still matches what was set. Otherwise it leaves the
     * settings alone and returns normally.
     */
    public void restoreProxySettings(MacProxySettings currentSettings, MacProxySettings oldSettings,
            String newProxyServer, String newProxyPort) throws IOException {
        boolean servicesChanged = false;
        if (!StringUtils.equals(currentSettings.getServiceName(), oldSettings.getServiceName())) {
            servicesChanged = true;
            LOGGER.warn(
                    "The primary interface has changed. The proxy settings for the former primary interface will be restored, but it will not be checked whether they have been modified by other applications.");
        }

        boolean modified = false;
        // After a primary-service change, the current settings belong to another service, so
        // comparing them would say nothing about the old one.
        if (servicesChanged) {
            // The former interface's settings are restored without checking for modifications
        } else if (currentSettings.isProxyAutoDiscoveryEnabled()) {
            modified = true;
            LOGGER.info("Cannot restore proxy settings: Proxy auto-discovery is enabled");
        } else if (currentSettings.isHttpProxyEnabled() && currentSettings.isHttpProxyAuthenticationEnabled()) {
            modified = true;
            LOGGER.info("Cannot restore proxy settings: HTTP proxy authentication is enabled");
        } else if (!currentSettings.isHttpProxyEnabled()) {
            modified = true;
            LOGGER.info("Cannot restore proxy settings: The HTTP proxy is disabled");
        } else if (!StringUtils.equals(newProxyServer, currentSettings.getHttpProxyServer())) {
            modified = true;
            LOGGER.info("Cannot restore proxy settings: The HTTP proxy server has changed");
        } else if (!StringUtils.equals(newProxyPort, currentSettings.getHttpProxyPort())) {
            modified = true;
            LOGGER.info("Cannot restore proxy settings: The HTTP proxy port has changed");
        }

        if (modified) {
            LOGGER.warn("The proxy settings have been modified by another application, they will not be restored");
            return;
        }

        // The HTTP proxy is restored before PAC is re-enabled, mirroring the order used in
        // setProxySettings.
        helperScript.setHttpProxy(oldSettings.getServiceName(), getHttpProxyServer(oldSettings.getHttpProxyServer()),
                getHttpProxyPort(oldSettings.getHttpProxyPort()), oldSettings.isHttpProxyEnabled());

        if (oldSettings.isProxyAutoConfigEnabled()) {
            helperScript.enableAutoProxy(oldSettings.getServiceName());
        }
    }

    private static String getHttpProxyServer(String server) {
        return Objects.requireNonNullElse(server, "");
    }

    /**
     * A port that was never saved falls back to "80". Together with an empty server, this lets
     * setHttpProxy run even when the old proxy had no values.
     */
    private static String getHttpProxyPort(String port) {
        return Objects.requireNonNullElse(port, "80");
    }

}
