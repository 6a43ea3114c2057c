/*
 * Keeps proxy settings in memory only. storeSettings logs the map at debug level and keeps that
 * reference, and loadSettings returns the same reference, or null before any store.
 */
package ch.hin.hinac2.systemproxy;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemProxySettingsStorageImpl implements SystemProxySettingsStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemProxySettingsStorageImpl.class);

    private Map<String, String> settings;

    @Override
    public Map<String, String> loadSettings() {
        return settings;
    }

    @Override
    public void storeSettings(Map<String, String> proxySettings) {
        LOGGER.debug("Storing system proxy settings: {}", proxySettings);

        this.settings = proxySettings;
    }
}
