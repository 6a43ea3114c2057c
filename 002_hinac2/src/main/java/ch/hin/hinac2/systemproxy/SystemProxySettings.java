/*
 * Carries a single proxy server string, readable only through its getter.
 */
package ch.hin.hinac2.systemproxy;

public class SystemProxySettings {
    private String proxyServer;

    public String getProxyServer() {
        return proxyServer;
    }
}
