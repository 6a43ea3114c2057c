/*
 * Keeps a string map of proxy settings and hands it back later.
 */
package ch.hin.hinac2.systemproxy;

import java.util.Map;

public interface SystemProxySettingsStorage {
    Map<String, String> loadSettings();
    void storeSettings(Map<String, String> proxySettings);
}
