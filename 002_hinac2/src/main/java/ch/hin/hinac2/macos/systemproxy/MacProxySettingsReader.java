package ch.hin.hinac2.macos.systemproxy;

import ch.hin.hinac2.macos.systemproxy.parser.DictionaryParser;
import ch.hin.hinac2.macos.systemproxy.parser.NetworkServiceParser;
import ch.hin.hinac2.macos.systemproxy.script.ProxySettingsHelperScript;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the primary network service and its proxy settings through the helper script. Any missing
 * required value is reported as an IOException.
 */
class MacProxySettingsReader {
    private ProxySettingsHelperScript helperScript;

    public MacProxySettingsReader(ProxySettingsHelperScript helperScript) {
        this.helperScript = helperScript;
    }

    /**
     * The service name is resolved before the proxy settings are read. Any lookup failure aborts
     * the whole read.
     */
    public MacProxySettings getProxySettings() throws IOException {
        String serviceName = getPrimaryServiceName();
        MacProxySettings proxySettings = getProxySettingsInternal();
        proxySettings.setServiceName(serviceName);
        return proxySettings;
    }

    /**
     * Maps the primary interface from the network state to its service name. Example:
     * PrimaryInterface "en0" looks up the service listed for en0.
     */
    private String getPrimaryServiceName() throws IOException {
        Map<String, String> state = DictionaryParser.parseDictionary(helperScript.getNetworkState());
        String primaryInterface = state.get("PrimaryInterface");
        if (primaryInterface == null) {
            throw new IOException("Primary network interface not found");
        }

        Map<String, String> networkServices = NetworkServiceParser
                .parseNetworkServices(helperScript.getNetworkServices());
        String primaryServiceName = networkServices.get(primaryInterface);
        if (primaryServiceName == null) {
            throw new IOException(
                    "Service name for the primary network interface \"" + primaryInterface + "\" not found");
        }

        return primaryServiceName;
    }

    private MacProxySettings getProxySettingsInternal() throws IOException {
        Map<String, String> proxySettingsDict = DictionaryParser.parseDictionary(helperScript.getProxySettings());

        MacProxySettings proxySettings = new MacProxySettings();

        // PAD
        if (isEnabled(proxySettingsDict, "ProxyAutoDiscoveryEnable")) {
            proxySettings.setProxyAutoDiscoveryEnabled(true);
        }

        // PAC
        if (isEnabled(proxySettingsDict, "ProxyAutoConfigEnable")) {
            proxySettings.setProxyAutoConfigEnabled(true);
        }

        // HTTP Proxy: Enabled, Server, Port
        boolean httpProxyEnabled = isEnabled(proxySettingsDict, "HTTPEnable");
        proxySettings.setHttpProxyEnabled(httpProxyEnabled);
        String httpProxyServer = proxySettingsDict.get("HTTPProxy");
        String httpProxyPort = proxySettingsDict.get("HTTPPort");
        // Server and port are required only while the proxy is enabled. When it is disabled they
        // are kept as the dictionary has them (or null), so that a restore writes them back.
        if (httpProxyEnabled) {
            if (httpProxyServer == null || httpProxyPort == null) {
                throw new IOException("HTTP Proxy server or port not found");
            }
        }
        proxySettings.setHttpProxyServer(httpProxyServer);
        proxySettings.setHttpProxyPort(httpProxyPort);

        // HTTP Proxy Authentication
        if (proxySettingsDict.containsKey("HTTPUser")) {
            proxySettings.setHttpProxyAuthenticationEnabled(true);
        }

        return proxySettings;
    }

    /**
     * Only the exact value "1" counts as enabled. A missing key, "0" or any other text means
     * disabled.
     */
    private static boolean isEnabled(Map<String, String> map, String key) {
        return "1".equals(map.get(key));
    }

}
