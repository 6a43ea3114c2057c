package ch.hin.hinac2.macos.systemproxy;

/**
 * Snapshot of one network service's proxy state as read from the system, or rebuilt from a saved
 * map. It is mutable and holds no checks; the reader and writer enforce the rules.
 */
final class MacProxySettings {
    private String serviceName;
    private boolean proxyAutoDiscoveryEnabled;
    private boolean proxyAutoConfigEnabled;
    private boolean httpProxyEnabled;
    /**
     * Null when the HTTP proxy was disabled at read time, because the reader only fills server and
     * port while it is enabled.
     */
    private String httpProxyServer;
    /**
     * Kept as a string exactly as the system reports it, so it can be saved and compared as text
     * without parsing.
     */
    private String httpProxyPort;
    /**
     * True whenever the read proxy dictionary has an HTTPUser key, even if that value is empty.
     */
    private boolean httpProxyAuthenticationEnabled;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isProxyAutoDiscoveryEnabled() {
        return proxyAutoDiscoveryEnabled;
    }

    public void setProxyAutoDiscoveryEnabled(boolean proxyAutoDiscoveryEnabled) {
        this.proxyAutoDiscoveryEnabled = proxyAutoDiscoveryEnabled;
    }

    public boolean isProxyAutoConfigEnabled() {
        return proxyAutoConfigEnabled;
    }

    public void setProxyAutoConfigEnabled(boolean proxyAutoConfigEnabled) {
        this.proxyAutoConfigEnabled = proxyAutoConfigEnabled;
    }

    public boolean isHttpProxyEnabled() {
        return httpProxyEnabled;
    }

    public void setHttpProxyEnabled(boolean httpProxyEnabled) {
        this.httpProxyEnabled = httpProxyEnabled;
    }

    public String getHttpProxyServer() {
        return httpProxyServer;
    }

    public void setHttpProxyServer(String httpProxyServer) {
        this.httpProxyServer = httpProxyServer;
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(String httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public boolean isHttpProxyAuthenticationEnabled() {
        return httpProxyAuthenticationEnabled;
    }

    public void setHttpProxyAuthenticationEnabled(boolean httpProxyAuthenticationEnabled) {
        this.httpProxyAuthenticationEnabled = httpProxyAuthenticationEnabled;
    }

    @Override
    public String toString() {
        return "MacProxySettings [serviceName=" + serviceName + ", proxyAutoDiscoveryEnabled="
                + proxyAutoDiscoveryEnabled + ", proxyAutoConfigEnabled=" + proxyAutoConfigEnabled
                + ", httpProxyEnabled=" + httpProxyEnabled + ", httpProxyServer=" + httpProxyServer
                + ", httpProxyPort=" + httpProxyPort + ", httpProxyAuthenticationEnabled="
                + httpProxyAuthenticationEnabled + "]";
    }

}
