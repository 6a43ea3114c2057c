package ch.hin.hinac2.macos.systemproxy;

import ch.hin.hinac2.macos.systemproxy.script.ProxySettingsHelperScript;
import ch.hin.hinac2.macos.systemproxy.script.ProxySettingsHelperScriptImpl;
import ch.hin.hinac2.systemproxy.SystemProxyException;
import ch.hin.hinac2.systemproxy.SystemProxyManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Points the primary network service's HTTP proxy at a given server, and later undoes this from a
 * string map the caller keeps between the enable and disable calls.
 */
public class MacProxySettingsManager implements SystemProxyManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MacProxySettingsManager.class);

    private static final String SERVICE_NAME = "serviceName";
    private static final String OLD_PROXY_AUTO_CONFIG_ENABLED = "oldProxyAutoConfigEnabled";
    private static final String OLD_HTTP_PROXY_ENABLED = "oldHttpProxyEnabled";
    private static final String OLD_HTTP_PROXY_SERVER = "oldHttpProxyServer";
    private static final String OLD_HTTP_PROXY_PORT = "oldHttpProxyPort";
    private static final String NEW_HTTP_PROXY_SERVER = "newHttpProxyServer";
    private static final String NEW_HTTP_PROXY_PORT = "newHttpProxyPort";

    private static final String TRUE = Boolean.TRUE.toString();
    private static final String FALSE = Boolean.FALSE.toString();

    private MacProxySettingsReader proxySettingsReader;
    private MacProxySettingsWriter proxySettingsWriter;

    public MacProxySettingsManager(String helperPath) {
        this(new ProxySettingsHelperScriptImpl(helperPath));
    }

    public MacProxySettingsManager(ProxySettingsHelperScript script) {
        this.proxySettingsReader = new MacProxySettingsReader(script);
        this.proxySettingsWriter = new MacProxySettingsWriter(script);
    }

    @Override
    public Map<String, String> enableSystemProxy(String proxyServer, int proxyPort) throws SystemProxyException {
        // Example: 3128 becomes "3128", the same text form the reader gets from the system, so the
        // port can be compared as a string on disable.
        String proxyPortStr = Integer.toString(proxyPort);

        MacProxySettings proxySettings;
        try {
            proxySettings = proxySettingsReader.getProxySettings();
        } catch (IOException e) {
            LOGGER.warn("Could not read the proxy settings while enabling proxy", e);
            throw new SystemProxyException("Could not read the proxy settings while enabling proxy", e);
        }
        LOGGER.debug("Read system proxy settings: {}", proxySettings);

        try {
            proxySettingsWriter.setProxySettings(proxySettings, proxyServer, proxyPortStr);
        } catch (IOException e) {
            LOGGER.warn("Could not write the proxy settings", e);
            throw new SystemProxyException("Could not write the proxy settings", e);
        }

        // The map is built only after the write succeeds, so a failed enable returns nothing that
        // could later be restored.
        Map<String, String> systemProxySettings = saveOldProxySettings(proxySettings);

        systemProxySettings.put(NEW_HTTP_PROXY_SERVER, proxyServer);
        systemProxySettings.put(NEW_HTTP_PROXY_PORT, proxyPortStr);

        return systemProxySettings;
    }

    @Override
    public void disableSystemProxy(Map<String, String> systemProxySettings) throws SystemProxyException {
        MacProxySettings proxySettings;
        try {
            proxySettings = proxySettingsReader.getProxySettings();
        } catch (IOException e) {
            LOGGER.error("Could not read the proxy settings while disabling proxy", e);
            throw new SystemProxyException("Could not read the proxy settings while disabling proxy", e);
        }

        // Runs before the new server and port are checked, so a map without a service name fails
        // with the service-name message first.
        MacProxySettings oldProxySettings = loadOldProxySettings(systemProxySettings);

        String newProxyServer = systemProxySettings.get(NEW_HTTP_PROXY_SERVER);
        String newProxyPort = systemProxySettings.get(NEW_HTTP_PROXY_PORT);
        if (newProxyServer == null || newProxyPort == null) {
            throw new SystemProxyException("The new HTTP proxy server and port are missing in the saved settings");
        }

        try {
            proxySettingsWriter.restoreProxySettings(proxySettings, oldProxySettings, newProxyServer, newProxyPort);
        } catch (IOException e) {
            LOGGER.error("Could not restore the proxy settings", e);
            throw new SystemProxyException("Could not restore the proxy settings", e);
        }
    }

    /**
     * Turns the read settings into the string map. The asserts repeat rules the writer has already
     * enforced before this is called. Server and port are left out when null, and loading then
     * restores them as null.
     */
    private Map<String, String> saveOldProxySettings(MacProxySettings proxySettings) {
        assert !proxySettings.isProxyAutoDiscoveryEnabled();
        assert !proxySettings.isHttpProxyEnabled() || !proxySettings.isHttpProxyAuthenticationEnabled();

        Map<String, String> map = new HashMap<>();

        map.put(SERVICE_NAME, proxySettings.getServiceName());

        // oldProxyAutoConfigEnabled
        map.put(OLD_PROXY_AUTO_CONFIG_ENABLED, getBoolean(proxySettings.isProxyAutoConfigEnabled()));

        // oldHttpProxyEnabled
        map.put(OLD_HTTP_PROXY_ENABLED, getBoolean(proxySettings.isHttpProxyEnabled()));

        // oldHttpProxyServer
        String oldHttpProxyServer = proxySettings.getHttpProxyServer();
        if (oldHttpProxyServer != null) {
            map.put(OLD_HTTP_PROXY_SERVER, oldHttpProxyServer);
        }

        // oldHttpProxyPort
        String oldHttpProxyPort = proxySettings.getHttpProxyPort();
        if (oldHttpProxyPort != null) {
            map.put(OLD_HTTP_PROXY_PORT, oldHttpProxyPort);
        }

        // Writes the same value as the entry above, so the key ends up "true" or "false" either
        // way.
        if (proxySettings.isHttpProxyEnabled()) {
            map.put(OLD_HTTP_PROXY_ENABLED, TRUE);
        } else {
            map.put(OLD_HTTP_PROXY_ENABLED, FALSE);
        }

        return map;
    }

    /**
     * Fails when a required key is missing. A present key that is not exactly "true" reads as
     * false, so "TRUE" or "yes" disables the setting.
     */
    private MacProxySettings loadOldProxySettings(Map<String, String> map) throws SystemProxyException {
        MacProxySettings proxySettings = new MacProxySettings();

        // Service Name
        String serviceName = map.get(SERVICE_NAME);
        if (serviceName == null) {
            throw new SystemProxyException("The service name is missing in the saved settings");
        }
        proxySettings.setServiceName(serviceName);

        // PAC
        String proxyAutoConfigEnabled = map.get(OLD_PROXY_AUTO_CONFIG_ENABLED);
        if (proxyAutoConfigEnabled == null) {
            throw new SystemProxyException("The state of the proxy auto-config is missing in the saved settings");
        }
        proxySettings.setProxyAutoConfigEnabled(getBoolean(proxyAutoConfigEnabled));

        // HTTP Proxy
        String httpProxyEnabled = map.get(OLD_HTTP_PROXY_ENABLED);
        if (httpProxyEnabled == null) {
            throw new SystemProxyException("The state of the HTTP proxy is missing in the saved settings");
        }
        proxySettings.setHttpProxyEnabled(getBoolean(httpProxyEnabled));
        proxySettings.setHttpProxyServer(map.get(OLD_HTTP_PROXY_SERVER));
        proxySettings.setHttpProxyPort(map.get(OLD_HTTP_PROXY_PORT));

        return proxySettings;
    }

    private static String getBoolean(boolean b) {
        return b ? TRUE : FALSE;
    }

    private static boolean getBoolean(String b) {
        return TRUE.equals(b);
    }

}
