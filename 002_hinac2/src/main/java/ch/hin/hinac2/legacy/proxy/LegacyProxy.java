/*
 * Lifecycle of a legacy proxy; only start can fail, and it fails with a ProxyException.
 */
package ch.hin.hinac2.legacy.proxy;

public interface LegacyProxy {

    void start() throws ProxyException;

    void stop();

    boolean isStarted();
}
