package ch.hin.hinac2.macos.systemproxy.script;

import java.io.IOException;
import java.util.List;

/**
 * Invokes the proxy settings helper script.<br>
 * <br>
 *
 */
public interface ProxySettingsHelperScript {

    /**
     * Returns the network state.
     * @return the output lines describing the network state.
     * @throws IOException if invoking the proxy settings script fails.
     */
    List<String> getNetworkState() throws IOException;

    /**
     * Returns the list of network services.
     * @return the names of the network services.
     * @throws IOException if invoking the proxy settings script fails.
     */
    List<String> getNetworkServices() throws IOException;

    /**
     * Returns the proxy settings. For each network service, two entries
     * are returned separated by '=':<br>
     * <br>
     * {Network service name}={host connection string}"<br>
     * <br>
     * Example:<br>
     * "Ethernet=enp0s25:192.168.1.94:255.255.255.0:*none;enp0s25s=none:192.168.1.94:255.255.255:none:ftp:none:gopher:none:socks:none"
     * <br>
     * @return the proxy settings.
     * @throws IOException if invoking the proxy settings script fails.
     */
    List<String> getProxySettings() throws IOException;

    /**
     * Configures an HTTP proxy.
     * @param networkService the network service.
     * @param host the host name of the proxy host.
     * @param port the port of the proxy host.
     * @param enabled <code>true</code> to enable the proxy, <code>false</code>
     * to disable it.
     * @throws IOException if invoking the proxy settings script fails.
     */
    void setHttpProxy(String networkService, String host, String port, boolean enabled) throws IOException;

    /**
     * Enables automatic proxy configuration (PAC).
     * @param networkService the network service to configure.
     * @throws IOException if invoking the proxy settings script fails.
     */
    void enableAutoProxy(String networkService) throws IOException;

    /**
     * Disables automatic proxy configuration (PAC).
     * @param networkService the network service to configure.
     * @throws IOException if invoking the proxy settings script fails.
     */
    void disableAutoProxy(String networkService) throws IOException;
}
