/*
 * enableSystemProxy returns a string map of the same type that disableSystemProxy takes as saved
 * settings.
 */
package ch.hin.hinac2.systemproxy;

import java.util.Map;

public interface SystemProxyManager {
    void disableSystemProxy(Map<String, String> savedProxySettings) throws SystemProxyException;

    Map<String, String> enableSystemProxy(String newHost, int newPort) throws SystemProxyException;
}
